/*
 * Deletes a user account by queueing a Volley POST with the email and password as form parameters
 * through the shared request queue. doInBackground only enqueues the request and returns at once.
 * The reply is handled later by the Volley listeners, which Volley delivers on the main thread by
 * default. On a reply whose "error" is false, the stored login preferences are reset to the
 * offline defaults.
 */
package pl.nordenex.bookshelf.user;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.login.AppSingleton;

public class DeleteAccountAsync extends AsyncTask<Void, Void, Void> {
    private WeakReference<Context> weakContext;
    private String mail, password;

    private static final String URL_FOR_UPDATE = "https://bookshelf-server.example/bookshelf_php/delete_user.php";

    DeleteAccountAsync(Context context, String mail, String password) {
        weakContext = new WeakReference<>(context);
        this.mail = mail;
        this.password = password;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The task completes before the server answers. Nothing here waits for the result.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                URL_FOR_UPDATE, reply -> {
            Log.d("delete", "Delete Response: " + reply);
            try {
                JSONObject jObj = new JSONObject(reply);
                // A missing or non-boolean "error" key throws JSONException. That lands in the
                // catch below, and the preferences are left unchanged.
                boolean error = jObj.getBoolean("error");
                if (!error) {
                    Toast.makeText(weakContext.get(), R.string.account_was_deleted, Toast.LENGTH_SHORT).show();
                    // Resets the stored identity to the offline title and subtitle strings, clears
                    // user_male, and marks the user logged out with offline mode off.
                    PreferenceManager.getDefaultSharedPreferences(weakContext.get()).edit()
                            .putBoolean("offline_mode", false)
                            .putString("user_name", weakContext.get().getString(R.string.offline_title))
                            .putString("user_email", weakContext.get().getString(R.string.offline_subtitle))
                            .putString("user_male", "")
                            .putBoolean("is_logged", false)
                            .apply();
                } else
                    System.out.println("ERROR DELETE");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, volleyError -> {
            // Runs for Volley-level failures such as no connection or an error HTTP status, and
            // shows the Volley message to the user.
            Log.e("delete", "Delete Account Error: "
                    + volleyError.getMessage());
            Toast.makeText(weakContext.get(), volleyError.getMessage(),
                    Toast.LENGTH_LONG).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", mail);
                params.put("password", password);
                return params;
            }
        };
        // The request is added to the queue under the "delete_user" tag.
        AppSingleton.getInstance(weakContext.get()).addToRequestQueue(stringRequest,
                "delete_user");
        return null;
    }
}
