/*
 * Sends a password-reset request for an email as a POST form through the shared Volley queue. It
 * maps the server's numeric code to a localized message and passes the error flag and message to
 * RecoveryPasswordResult. doInBackground only enqueues the request, so the task finishes before
 * the reply arrives, and the listeners run later on Volley's delivery thread. The Context is held
 * weakly, so get() may return null by the time a listener runs.
 */
package pl.nordenex.bookshelf.utils;

import android.content.Context;
import android.os.AsyncTask;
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

public class RecoveryPasswordAsync extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "RecoveryPasswordAsync";
    private static final String URL_FOR_REGISTRATION =
            "https://bookshelf.example/bookshelf_php/reset/reset.php";
    private WeakReference<Context> weakContext;
    private String userEmail;
    private String message;

    private RecoveryPasswordResult recoveryPasswordResult;

    public RecoveryPasswordAsync(Context context, String email, RecoveryPasswordResult recoveryPasswordResult) {
        this.weakContext = new WeakReference<>(context);
        this.userEmail = email;
        this.recoveryPasswordResult = recoveryPasswordResult;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        StringRequest strReq = new StringRequest(Request.Method.POST,
                URL_FOR_REGISTRATION, response -> {
            Log.d(TAG, "Register Response: " + response);

            try {
                JSONObject jObj = new JSONObject(response);
                boolean error = jObj.getBoolean("error");

                JSONObject user = jObj.getJSONObject("user");
                // The code arrives as a string under user.message: 0 means success, 1 means a
                // recovery error, and 2 means the email was not found. Any other code leaves
                // message as it was, which is null on a first response.
                int errorCode = Integer.valueOf(user.getString("message"));

                switch (errorCode) {
                    case 0:
                        message = weakContext.get().getString(R.string.result_success);
                        break;
                    case 1:
                        message = weakContext.get().getString(R.string.result_recovery_error);
                        break;
                    case 2:
                        message = weakContext.get().getString(R.string.result_recovery_no_email);
                        break;
                }
                // The callback is called only when the JSON parses. A parse failure just prints
                // the trace, and the caller hears nothing.
                recoveryPasswordResult.onTaskCompleted(error, message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // On a network error the callback is not called; the message is shown only as a toast.
            Log.e(TAG, "Recovery Error: " + error.getMessage());
            Toast.makeText(weakContext.get(),
                    error.getMessage(), Toast.LENGTH_LONG).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", userEmail);
                return params;
            }
        };
        AppSingleton.getInstance(weakContext.get()).addToRequestQueue(strReq, "recovery");
        return null;
    }

    public interface RecoveryPasswordResult {
        void onTaskCompleted(boolean error, String message);
    }
}
