/*
 * Downloads the user's books from the server and writes them into the local book database.
 * Constructing the class starts the work: the constructor builds the request URLs from the stored
 * user email and launches SyncDataAsync. The task fetches a JSON list of books, then converts each
 * row's fields and decoded image and inserts or updates that row locally. When it completes, it
 * reports a single boolean to the SyncFromServerInterface callback.
 */
package pl.nordenex.bookshelf.sync.check;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.utils.Functions;

public class SyncDownloadFromServer {
    private Context mContext;
    private Cursor cursorGetBooks;
    private SyncFromServerInterface syncFromServerInterface;
    private String mUrl;
    private String mUrlQuote;
    /**
     * Starts false and is overwritten by each row's insert result, so the reported value is the
     * last row's result. An empty list, no network or any exception all report false.
     */
    private Boolean insertedBookData = false;

    public SyncDownloadFromServer(Context context, SyncFromServerInterface syncFromServerInterface) {
        mContext = context;
        this.syncFromServerInterface = syncFromServerInterface;

        // cursor z wszystkimi książkami z urządzenia
        cursorGetBooks = new DataBaseHelperBooks(mContext).getAllBooksData();

        // Uri.encode escapes the stored email so that characters such as '@' are kept intact in
        // the query string.
        mUrl = "https://bookshelf-server.example/bookshelf_php/getUserDataBooks.php?email=" + Uri.encode(PreferenceManager.getDefaultSharedPreferences(mContext).getString("user_email", ""));
        mUrlQuote = "https://bookshelf-server.example/bookshelf_php/getUserDataBooksQuotes.php?email=" + Uri.encode(PreferenceManager.getDefaultSharedPreferences(mContext).getString("user_email", ""));
        new SyncDataAsync().execute();
    }

    @SuppressLint("StaticFieldLeak")
    private class SyncDataAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Without a connection the request is skipped entirely, and the callback receives the
            // initial false.
            if (Functions.isNetworkAvailable(mContext)) {
                try {
                    URL url = new URL(mUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String jsonData = Functions.convertStreamToString(in);

                    JSONObject jObject = new JSONObject(jsonData);
                    JSONArray jsonArray = jObject.getJSONArray("result");
                    // For example, with three rows where the first two inserts succeed and the
                    // third returns false, the callback gets false even though two books were
                    // written.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String id = jsonArray.getJSONObject(i).get("id").toString();
                        String title = jsonArray.getJSONObject(i).get("title").toString();
                        String author = jsonArray.getJSONObject(i).get("author").toString();
                        String page_count = jsonArray.getJSONObject(i).get("page_count").toString();
                        String current_page = jsonArray.getJSONObject(i).get("current_page").toString();
                        String is_full_date = jsonArray.getJSONObject(i).get("is_full_date").toString();
                        String read_start = jsonArray.getJSONObject(i).get("read_start").toString();
                        String read_end = jsonArray.getJSONObject(i).get("read_end").toString();
                        String imageStr = jsonArray.getJSONObject(i).get("image").toString();
                        // The image arrives as Base64 text and is decoded to bytes before storage.
                        // Malformed Base64 throws IllegalArgumentException, which ends the loop
                        // through the catch below.
                        byte[] data = Base64.decode(imageStr, Base64.DEFAULT);
                        String IS_FINISHED = jsonArray.getJSONObject(i).get("is_finished").toString();
                        String rating = jsonArray.getJSONObject(i).get("rating").toString();
                        String create_date = jsonArray.getJSONObject(i).get("create_date").toString();
                        String update_date = jsonArray.getJSONObject(i).get("update_date").toString();

                        DataBaseHelperBooks db = new DataBaseHelperBooks(mContext);

                        // Numeric fields are parsed from their string form. A non-numeric value
                        // such as "null" throws NumberFormatException and stops the loop, while
                        // rows already written stay in the database.
                        insertedBookData = db.insertOrUpdateBookDataFromDataBase(id, title, author, Integer.valueOf(page_count), Integer.valueOf(current_page)
                                , Integer.valueOf(is_full_date), read_start, read_end, data, Integer.valueOf(IS_FINISHED), Float.valueOf(rating), create_date, update_date);


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    insertedBookData = false;
                }

            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so the callback can update views directly.
            syncFromServerInterface.synchronizationSuccessful(insertedBookData);
        }
    }

    /**
     * Implemented by the caller to learn whether the download ended with a successful last insert.
     */
    public interface SyncFromServerInterface {
        void synchronizationSuccessful(boolean success);
    }


}
