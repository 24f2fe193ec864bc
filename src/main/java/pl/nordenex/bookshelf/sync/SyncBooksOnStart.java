/*
 * Uploads every book row from the local database to the server, sending one POST per book, and
 * reports one success flag back to a listener. The constructor captures the user's email from the
 * default shared preferences. doInBackground then queues one Volley request per row and blocks on
 * a latch sized to the row count until each request's success or error callback counts it down.
 * Callbacks can only clear the shared SuccessSynchronize flag. The listener, called from
 * onPostExecute after the wait, therefore gets true only when no reply reported an error and no
 * request failed.
 */
package pl.nordenex.bookshelf.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.login.AppSingleton;

public class SyncBooksOnStart extends AsyncTask<Void, Void, Void> {

    private static final String URL_FOR_UPDATE = "https://bookshelf.example/bookshelf_php/updateBooks.php";
    /**
     * Held weakly so the task does not keep the context alive; each mContext.get() may return null
     * once the context has been collected.
     */
    private WeakReference<Context> mContext;//WEAK
    private String TAG = "SYNC";
    private String email;
    /**
     * Starts true and is only ever cleared. For example, with three books where the second reply
     * has error true, the flag ends false whatever the other two replies say.
     */
    private boolean SuccessSynchronize = true;

    // Listener
    private SyncBookInterface syncBookInterface;

    // Interfejs do nasłuchu
    public interface SyncBookInterface {
        void SyncBookDone(boolean result);
    }

    public SyncBooksOnStart(Context context, SyncBookInterface syncBookInterface) {
        this.mContext = new WeakReference<>(context);//WEAK
        // When no user_email preference is stored, this fallback text is what gets sent as the
        // email field.
        email = PreferenceManager.getDefaultSharedPreferences(mContext.get()).getString("user_email", "brak email <->");
        this.syncBookInterface = syncBookInterface;

    }

    @Override
    protected Void doInBackground(Void... voids) {

        DataBaseHelperBooks db = new DataBaseHelperBooks(mContext.get());//WEAK
        Cursor cursor = db.getAllBooksData();
        // The latch count equals the number of rows, so with zero books await returns at once and
        // the listener receives true without any request being made.
        CountDownLatch responses = new CountDownLatch(cursor.getCount());

        while (cursor.moveToNext()) {
            // Columns are read by position, so this order must match the column order of the
            // getAllBooksData query.
            int id = cursor.getInt(0);
            String title = cursor.getString(1);
            String author = cursor.getString(2);
            int pageCount = cursor.getInt(3);
            int currentPage = cursor.getInt(4);
            int isFullDate = cursor.getInt(5);
            String readStart = cursor.getString(6);
            String readEnd = cursor.getString(7);
            byte[] image = cursor.getBlob(8);
            int isFinished = cursor.getInt(9);
            float rating = cursor.getFloat(10);
            String creationDate = cursor.getString(11);
            String updateDate = cursor.getString(12);

            final StringRequest strReq = new StringRequest(Request.Method.POST,
                    URL_FOR_UPDATE, response -> {
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // AND-ing keeps a false once it is set. A reply that fails to parse as JSON
                    // leaves the flag as it was, but it is still counted down below.
                    SuccessSynchronize &= !error;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Counting down outside the try makes each response release its share of the latch
                // even when its body is malformed.
                responses.countDown();
            }, error -> {
                Log.e(TAG, "SyncBooksOnStart Error " + error.getMessage());
                // A transport or server failure counts as an unsuccessful sync and also releases
                // one latch count, so the wait cannot hang on that request.
                SuccessSynchronize = false;
                responses.countDown();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Every column travels as a form field: numbers become decimal strings and the
                    // cover image blob is Base64-encoded.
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
            // Adding request to request queue
            AppSingleton.getInstance(mContext.get()).addToRequestQueue(strReq, "update_book_online");//WEAK
        }
        try {
            responses.await(); // the listener is told once every book has its answer
        } catch (InterruptedException e) {
            // An interrupted wait is reported to the listener as a failed sync.
            SuccessSynchronize = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground has returned, so the listener sees the flag
        // as it stood when the latch opened.
        syncBookInterface.SyncBookDone(SuccessSynchronize);
    }
}
