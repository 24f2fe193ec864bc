/*
 * Asks the server to delete one of the user's books and shows a toast when the server confirms.
 * The constructor stores the book id and the saved email, then starts a task whose doInBackground
 * only queues a Volley POST carrying those two values. The reply arrives later through the
 * callbacks, after the task has already returned.
 */
package pl.nordenex.bookshelf.sync;

import android.content.Context;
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

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.login.AppSingleton;

public class SyncDelete {

    private static final String URL_FOR_UPDATE = "https://bookshelf.example/bookshelf_php/delete_book.php";
    private Context mContext;
    private String TAG = " SyncDelete";
    private String email;
    private String title;
    private int id;

    /**
     * Constructing the object sends the delete request; there is no separate call to make and no
     * result is returned to the caller.
     */
    public SyncDelete(Context context, int id, String title) {
        this.mContext = context;
        this.id = id;
        this.title = title;
        // Without a stored user_email this fallback text is posted as the email.
        email = PreferenceManager.getDefaultSharedPreferences(mContext).getString("user_email", "brak email <->");
        new syncDeleteBook().execute();
    }

    public class syncDeleteBook extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            final StringRequest strReq = new StringRequest(Request.Method.POST,
                    URL_FOR_UPDATE, response -> {
                Log.d(TAG, "Register Response: " + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A reply without a boolean error field throws JSONException, which is
                    // printed, and no toast is shown.
                    boolean error = jObj.getBoolean("error");

                    if (!error) {
                        Toast.makeText(mContext, R.string.deleted, Toast.LENGTH_SHORT).show();
                    } else {
                        // A reply flagged as an error only prints to standard output; the user
                        // sees nothing.
                        System.out.println("BŁAD UPDATE");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                Log.e(TAG, "Registration Error: " + error.getMessage());

                // A network or server failure shows Volley's error message as a long toast.
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
            }) {

                @Override
                protected Map<String, String> getParams() {

                    // Only email and id make up the POST body.
                    Map<String, String> params = new HashMap<>();

                    params.put("email", email);
                    params.put("id", String.valueOf(id));

                    return params;
                }
            };
            // Returns right after queueing; doInBackground never waits for the reply.
            AppSingleton.getInstance(mContext).addToRequestQueue(strReq, "delete_book_online");
            return null;
        }
    }
}
