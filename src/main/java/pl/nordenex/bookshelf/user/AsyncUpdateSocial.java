/*
 * Sends one social profile value for a user to the server as a GET request and saves it locally
 * only if the server accepts it. The constructor builds the full request URL and parses the
 * profile index. doInBackground makes the call and reduces the JSON reply to the error flag.
 * onPostExecute then runs on the UI thread, shows a toast, and on success writes the value into
 * the default shared preferences under a key picked by that index.
 */
package pl.nordenex.bookshelf.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.Functions;

public class AsyncUpdateSocial extends AsyncTask<Void, Void, Void> {

    private Boolean error = false;
    private int tableCase;
    private String URL, name;
    private WeakReference<Context> weakContext;
    private SharedPreferences preferences;

    /**
     * @param context current Activity
     * @param email   User email to identify a user.
     * @param i       required to find value to execute. 0= twitter, 1= instagram, 2= YouTube, 3= Web page
     * @param value   value will be saved in database
     */
    AsyncUpdateSocial(Context context, String email, String i, String value) {
        weakContext = new WeakReference<>(context);
        // Preferences are fetched here while the caller's context is still reachable. The later
        // save then works even if the weak reference has been cleared by the time the task
        // finishes.
        preferences = PreferenceManager.getDefaultSharedPreferences(weakContext.get());

        // Only the email and value are URI-encoded. The index string goes into the query as given.
        URL = "https://bookshelf-server.example/bookshelf_php/user_set_social.php?email=" + Uri.encode(email) + "&i=" + i + "&name=" + Uri.encode(value);
        // Throws NumberFormatException at construction if the index is not numeric.
        tableCase = Integer.valueOf(i);
        this.name = value;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            java.net.URL url = new URL(URL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String response = Functions.convertStreamToString(in);
            JSONObject jObj = new JSONObject(response);
            // getBoolean throws if "error" is missing or not a boolean, which the catch below
            // counts as a failure.
            error = jObj.getBoolean("error");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure (network, non-JSON reply, missing key) sets the flag, so onPostExecute
            // shows the error toast and saves nothing.
            error = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Context context = weakContext.get();
        if (!error) {
            if (context != null)
                Toast.makeText(context, context.getString(R.string.saved_successfully), Toast.LENGTH_LONG).show();

            // The default covers index 0 and any index outside 1 to 3. For example, an index of 5
            // is stored under "twitter_profile".
            String key = "twitter_profile";
            switch (tableCase) {
                case 1:
                    key = "instagram_profile";
                    break;
                case 2:
                    key = "yt_profile";
                    break;
                case 3:
                    key = "web_page";
                    break;
            }
            // The save happens even when the context is gone and no toast can be shown.
            preferences.edit().putString(key, name).apply();
        } else if (context != null)
            Toast.makeText(context, context.getString(R.string.data_save_error), Toast.LENGTH_LONG).show();
    }
}
