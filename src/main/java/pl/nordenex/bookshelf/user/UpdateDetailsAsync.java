/*
 * Sends the user's new name, gender and country to the server as a POST, using the email saved in
 * preferences as the account key. doInBackground only builds the request and adds it to the app's
 * shared request queue, so the task finishes at once and the reply arrives later in the listeners.
 * On a reply with errorDetails false it shows a success toast and saves the name and gender
 * locally; the country is not saved locally.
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

public class UpdateDetailsAsync extends AsyncTask<Void, Void, Void> {
    private static final String URL_FOR_UPDATE = "https://bookshelf-server.example/bookshelf_php/update_user_details.php";
    private String email, name, male, country;
    /**
     * Holds the context weakly so a pending request does not keep it alive; get() may return null
     * once it has been collected.
     */
    private WeakReference<Context> weakContext;

    UpdateDetailsAsync(Context context, String name, String male, String country) {
        weakContext = new WeakReference<>(context);
        // The email is read once, at construction, not when the request is sent.
        this.email = PreferenceManager.getDefaultSharedPreferences(weakContext.get()).getString("user_email", "jankowal@i.p");
        this.name = name;
        this.male = male;
        this.country = country;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        StringRequest strReq;
        // The reply must be JSON with a boolean errorDetails field; a missing field or bad JSON
        // ends in the JSONException catch with no toast.
        strReq = new StringRequest(Request.Method.POST, URL_FOR_UPDATE, response -> {
            Log.d("details", "Details Response: " + response);
            JSONObject jObj;
            try {
                jObj = new JSONObject(response);
                boolean error = jObj.getBoolean("errorDetails");
                if (!error) {
                    JSONObject user = jObj.getJSONObject("user");
                    String email = user.getString("email");
                    Toast.makeText(weakContext.get(), R.string.user_details_changes_succes, Toast.LENGTH_SHORT).show();
                    // Saves the values that were sent, not values read back from the server reply.
                    PreferenceManager.getDefaultSharedPreferences(weakContext.get()).edit().putString("user_name", name).apply();
                    PreferenceManager.getDefaultSharedPreferences(weakContext.get()).edit().putString("user_male", male).apply();
                }else {
                    System.out.println("BŁAD UPDATE PWD");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, e -> {
            Log.e("details", "Update details Error: " + e.getMessage());
            Toast.makeText(weakContext.get(), e.getMessage(), Toast.LENGTH_LONG).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Parameters posted with the request
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("name", name);
                params.put("male", male);
                params.put("country", country);
                return params;
            }
        };
        // The tag groups this request in the shared queue.
        AppSingleton.getInstance(weakContext.get()).addToRequestQueue(strReq, "update_details_online");
        return null;
    }

}
