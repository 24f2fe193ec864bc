/*
 * Sends a password change for the signed-in user to the server as a Volley POST and reports the
 * outcome with a toast. The constructor reads the stored e-mail from the default shared
 * preferences. doInBackground only builds the request and hands it to the AppSingleton queue, so
 * the network call and both listeners run after the task itself has returned. The e-mail, current
 * password and new password go to the server as form parameters.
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

public class UpdatePwdAsync extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly so the pending task and request do not keep the context reachable on their own;
     * each use calls get() at that moment.
     */
    private WeakReference<Context> weakContext;
    private String email, password, newPassword;
    private static final String URL_FOR_UPDATE = "https://bookshelf-api.example/bookshelf_php/edit_user_details.php";

    UpdatePwdAsync(Context context, String password, String newPassword) {
        weakContext = new WeakReference<>(context);
        this.password = password;
        this.newPassword = newPassword;
        // When no user_email preference has been stored, the fixed placeholder address is sent
        // instead.
        email = PreferenceManager.getDefaultSharedPreferences(weakContext.get()).getString("user_email", "reader@mail.example");
    }

    @Override
    protected Void doInBackground(Void... voids) {

        StringRequest strReq = new StringRequest(Request.Method.POST,
                URL_FOR_UPDATE, response -> {
            Log.d("pwd", "Register Response: " + response);

            try {
                JSONObject jObj = new JSONObject(response);
                // getBoolean throws JSONException when the error key is missing or not a boolean,
                // and that exception lands in the catch below.
                boolean error = jObj.getBoolean("error");
                if (error) {
                    System.out.println("BŁAD UPDATE PWD");
                } else {

                    // a successful response must carry the user's e-mail
                    JSONObject user = jObj.getJSONObject("user");
                    // getJSONObject and getString throw JSONException if user or email is absent,
                    // so the success toast is skipped in that case.
                    String newEmail = user.getString("email");

                    Toast.makeText(weakContext.get(), R.string.user_password_changed_succes, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
            Log.e("pwd", "Update PWD Error: " + error.getMessage());
            Toast.makeText(weakContext.get(),
                    error.getMessage(), Toast.LENGTH_LONG).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", password);
                params.put("newPassword", newPassword);
                return params;
            }

        };

        // The request is tagged update_pwd_online and the task returns null right away; the result
        // arrives only through the two listeners above.
        AppSingleton.getInstance(weakContext.get()).addToRequestQueue(strReq, "update_pwd_online");
        return null;
    }
}
