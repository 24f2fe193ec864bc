/*
 * Uploads one quote, identified by its local row id, to the server. The constructor stores the id
 * and the saved email and starts a task. That task loads the quote's row into the outer fields id,
 * bookId, pages and quoteText, then queues a Volley POST whose getParams reads those fields.
 * Replies are only logged, and a transport error is shown as a toast.
 */
package pl.nordenex.bookshelf.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.login.AppSingleton;

public class SyncQuote {
    private static final String URL_FOR_UPDATE = "https://bookshelf.example/bookshelf_php/updateQuotes.php";
    private Context mContext;
    private String TAG = " SYNC";
    private String email;
    /**
     * Set by the constructor, then overwritten from column 0 of each row the task reads.
     */
    private long id;
    private int bookId;
    private String pages;
    private String quoteText;

    public SyncQuote(Context context, long id) {

        this.mContext = context;
        this.id = id;
        email = PreferenceManager.getDefaultSharedPreferences(mContext).getString("user_email", "brak email <->");

        // Construction starts the upload; no result is returned to the caller.
        new uploadQuotessData().execute();

    }

    public class uploadQuotessData extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

                DataBaseHelperBooks db = new DataBaseHelperBooks(mContext);
                // If no row matches, the fields keep their defaults: bookId is 0, and pages and
                // quoteText are null. The request is still queued with those values.
                Cursor cursor = db.getOneQuoteData(id);

                // When the cursor yields several rows, the values of the last row are the ones
                // sent.
                while (cursor.moveToNext()) {
                    id = cursor.getInt(0);
                    bookId = cursor.getInt(1);
                    pages = cursor.getString(2);
                    quoteText = cursor.getString(3);
                }
                cursor.close();

                // getParams reads the outer fields rather than locals, so the body reflects
                // whatever the loop above left in them.
                final StringRequest strReq = new StringRequest(Request.Method.POST,
                        URL_FOR_UPDATE, response -> {
                    Log.d(TAG, "Quote Response: " + response);
                    try {
                        JSONObject jObj = new JSONObject(response);
                        boolean error = jObj.getBoolean("error");

                        if (!error) {
                            // A success reply must contain a user object; if it does not,
                            // JSONException is thrown and printed.
                            JSONObject user = jObj.getJSONObject("user");
                            String email = user.getString("email");
                        } else {
                            System.out.println("BŁAD QUOTE");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    Log.e(TAG, "QUOTE Error: " + error.getMessage());
                    // Volley's error message is shown to the user as a long toast.
                    Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
                }) {

                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<>();

                        params.put("email", email);
                        params.put("id", String.valueOf(id));
                        params.put("book_id", String.valueOf(bookId));
                        params.put("pages", pages);
                        params.put("quote_text", quoteText);

                        return params;
                    }
                };
                // The task ends right after queueing; the upload's outcome arrives later through
                // the callbacks.
                AppSingleton.getInstance(mContext).addToRequestQueue(strReq, "update_quote_online");
            return null;
        }
    }
}
