/*
 * Pulls the signed-in user's books and quotes from the server and writes them into the local book
 * database. The constructor builds two GET URLs that carry the URL-encoded user_email preference,
 * then starts two tasks, one for books and one for quotes, so creating the object is what triggers
 * the download. Each task checks connectivity, reads the whole response into a string, expects a
 * JSON object with a result array, and inserts one local row per array element. Any exception,
 * whether from the network, JSON parsing or number conversion, ends that task's loop after
 * printing the stack trace, and rows inserted earlier stay in place.
 */
package pl.nordenex.bookshelf.sync;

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

public class SyncCheckStatus {

    private Context mContext;
    private String mUrl;
    private String mUrlQuote;
    private Cursor cursorGetBooks;
    /**
     * Holds only the outcome of the most recent book insert; each loop pass overwrites it.
     */
    private Boolean insertBookData;

    public SyncCheckStatus(Context context) {

        this.mContext = context;
        DataBaseHelperBooks mDatabaseHelper;
        mDatabaseHelper = new DataBaseHelperBooks(mContext);
        cursorGetBooks = mDatabaseHelper.getAllBooksData();
        // Uri.encode escapes characters such as @ and + so the address survives in the query
        // string. A missing preference yields an empty email parameter.
        mUrl = "https://bookshelf.example/bookshelf_php/getUserDataBooks.php?email="+ Uri.encode(PreferenceManager.getDefaultSharedPreferences(mContext).getString("user_email",""));
        mUrlQuote = "https://bookshelf.example/bookshelf_php/getUserDataBooksQuotes.php?email="+ Uri.encode(PreferenceManager.getDefaultSharedPreferences(mContext).getString("user_email",""));


        // Both tasks are started here, so callers need nothing beyond the constructor; no result
        // or completion is reported back to them.
        new SyncDataAsync().execute();
        new SyncDataQuotesAsync().execute();
    }
    @SuppressLint("StaticFieldLeak")
    private class SyncDataAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Without a network the task returns immediately and inserts nothing.
            if (Functions.isNetworkAvailable(mContext)) {
                try {
                    // Setup our Connection
                    URL url = new URL(mUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET"); // Set request Method

                    // Grab the Response
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    String data = Functions.convertStreamToString(in);

                    JSONObject jsonObject = new JSONObject(data);
                    // A reply without a result array throws JSONException, which is caught below,
                    // so nothing is inserted.
                    JSONArray jsonArray = jsonObject.getJSONArray("result");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        // Each field is read with get(...).toString(), so JSON numbers arrive as
                        // text and are parsed back with Integer.valueOf or Float.valueOf further
                        // down. A missing key or non-numeric value throws and skips every
                        // remaining row.
                        String id = jsonArray.getJSONObject(i).get("id").toString();
                        String title = jsonArray.getJSONObject(i).get("title").toString();
                        String author = jsonArray.getJSONObject(i).get("author").toString();
                        String pageCount = jsonArray.getJSONObject(i).get("page_count").toString();
                        String currentPage = jsonArray.getJSONObject(i).get("current_page").toString();
                        String isFullDate = jsonArray.getJSONObject(i).get("is_full_date").toString();
                        String readStart = jsonArray.getJSONObject(i).get("read_start").toString();
                        String readEnd = jsonArray.getJSONObject(i).get("read_end").toString();
                        // Reverses the Base64 encoding used when books are uploaded, turning the
                        // text back into the image bytes for the blob column.
                        byte[] image =  Base64.decode(jsonArray.getJSONObject(i).get("image").toString(), Base64.DEFAULT);
                        String isFinished = jsonArray.getJSONObject(i).get("is_finished").toString();
                        String rating = jsonArray.getJSONObject(i).get("rating").toString();
                        String creationDate = jsonArray.getJSONObject(i).get("create_date").toString();
                        String updateDate = jsonArray.getJSONObject(i).get("update_date").toString();

                        DataBaseHelperBooks datbase = new DataBaseHelperBooks(mContext);

                        // Server fields use snake_case names and are passed positionally, so the
                        // argument order must match the parameters of insertBookDataFromDataBase.
                        insertBookData = datbase.insertBookDataFromDataBase(
                                id,
                                title,
                                author,
                                Integer.valueOf(pageCount),
                                Integer.valueOf(currentPage),
                                Integer.valueOf(isFullDate),
                                readStart,
                                readEnd,
                                image,
                                Integer.valueOf(isFinished),
                                Float.valueOf(rating),
                                creationDate,
                                updateDate);

                        // A false result only prints a message; the loop carries on with the next
                        // book.
                        if (insertBookData) {}
                            else System.out.println("Upsss / syncCheck");

                    }
                } catch (Exception e) {
                    // The try wraps the whole loop: if row k fails, rows 0 to k-1 remain inserted
                    // and the rest are never read.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }
    /**
     * Follows the same fetch, parse and insert steps as the book task, but reads book_id, pages
     * and quote_text for each quote.
     */
    private class SyncDataQuotesAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            if (Functions.isNetworkAvailable(mContext)) {
                try {
                    // Setup our Connection
                    URL url = new URL(mUrlQuote);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET"); // Set request Method

                    // Grab the Response
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    String data = Functions.convertStreamToString(in);

                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray jsonArray = jsonObject.getJSONArray("result");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        String bookId = jsonArray.getJSONObject(i).get("book_id").toString();
                        String pages = jsonArray.getJSONObject(i).get("pages").toString();
                        String quoteText = jsonArray.getJSONObject(i).get("quote_text").toString();

                        DataBaseHelperBooks datbase = new DataBaseHelperBooks(mContext);

                        // book_id is parsed to an int, while pages is stored as the text the
                        // server sent.
                        long insertQuoteData = datbase.insertQuote(Integer.valueOf(bookId),
                                pages,
                                quoteText);
                        // A -1 result is only logged, and the next quote is still processed.
                        if (insertQuoteData == -1) {
                            System.out.println("Upsss / syncCheck");
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
