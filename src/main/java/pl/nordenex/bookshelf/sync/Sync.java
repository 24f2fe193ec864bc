/*
 * Uploads one locally stored book to the server as soon as the object is constructed. The
 * constructor reads the user email from default shared preferences and starts uploadBooksData.
 * That task's background step copies the book's row into the outer fields and queues a Volley POST
 * through AppSingleton. Volley later calls getParams to send those fields as form parameters, and
 * its response or error listener shows a toast.
 */
package pl.nordenex.bookshelf.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.login.AppSingleton;

public class Sync {

    private Context mContext;

    private String email;
    private int id;
    private String TAG = " SYNC";
    /**
     * These defaults remain when the cursor returns no row for the id. Strings are then sent
     * empty, numbers as 0, and the image as the Base64 form of an empty array.
     */
    private String title="", author="", readStart="", readEnd="", creationDate="", updateDate="";

    private byte[] image = "".getBytes();
    private int pageCount, currentPage, isFullDate, isFinished;
    private float rating;

    private static final String URL_FOR_UPDATE = "https://bookshelf.example/bookshelf_php/updateBooks.php";


    public Sync(Context context, int cItemID) {

        mContext = context;
        id = cItemID;

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Without a stored email, this placeholder default is sent as the email parameter.
        email = mPrefs.getString("user_email", "brak email <->");

        //Uruchomienie syncronizacji
        new uploadBooksData().execute();

    }

    public class uploadBooksData extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            DataBaseHelperBooks dataBaseHelperBooks = new DataBaseHelperBooks(mContext);

            // Columns are read by index, so indexes 1 to 12 must follow the column order of the
            // getOneBooksData query. If several rows came back, the last one's values would be
            // kept.
            Cursor cursor = dataBaseHelperBooks.getOneBooksData(id);
            while (cursor.moveToNext()) {
                title = cursor.getString(1);
                author = cursor.getString(2);
                pageCount = cursor.getInt(3);
                currentPage = cursor.getInt(4);
                isFullDate = cursor.getInt(5);
                readStart = cursor.getString(6);
                readEnd = cursor.getString(7);
                image = cursor.getBlob(8);
                isFinished = cursor.getInt(9);
                rating = cursor.getFloat(10);
                creationDate = cursor.getString(11);
                updateDate = cursor.getString(12);
            }
            cursor.close();

            System.out.println("id = " + id);
            System.out.println("author = " + author);
            System.out.println("pageCount = " + pageCount);


            //ADD UPDATE - ONLINE
            StringRequest update = new StringRequest(com.android.volley.Request.Method.POST, URL_FOR_UPDATE,
                    response -> {

                        Log.d(TAG, "Update Response: " + response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            // A missing or non-boolean "error" field throws JSONException. That
                            // exception is only printed, so no toast appears.
                            if (!obj.getBoolean("error")) {
                                //Powodzenie
                                Toast.makeText(mContext, R.string.sync_succes, Toast.LENGTH_SHORT).show();

                            } else {
                                System.out.println("BŁAD UPDATE");
                            }

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }, error -> {

                Log.e(TAG, "Update Error: " + error.getMessage());
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
            }) {

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    params.put("email", email);
                    params.put("id", String.valueOf(id));
                    params.put("title", title);
                    params.put("author", author);
                    params.put("pageCount", String.valueOf(pageCount));
                    params.put("currentPage", String.valueOf(currentPage));
                    params.put("isFullDate", String.valueOf(isFullDate));
                    params.put("readStart", readStart);
                    params.put("readEnd", readEnd);
                    params.put("image", Base64.encodeToString(image, Base64.DEFAULT));
                    params.put("isFinished", String.valueOf(isFinished));
                    params.put("rating", String.valueOf(rating));
                    params.put("creationDate", creationDate);
                    params.put("updateDate", updateDate);

                    return params;

                }
            };

            AppSingleton.getInstance(mContext).addToRequestQueue(update, "update_book_online");

            return null;
        }
    }
}
