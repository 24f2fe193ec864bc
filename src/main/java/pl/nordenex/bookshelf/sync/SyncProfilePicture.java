/*
 * Downloads the user's profile picture from the server and stores it in the local account-details
 * database. The constructor builds a GET URL with the URL-encoded user_email preference. When a
 * network is available, doInBackground reads the JSON result array, Base64-decodes each element's
 * profile_picture, passes the bytes to insertProfilePicture with 0 as the first argument, and then
 * closes the helper.
 */
package pl.nordenex.bookshelf.sync;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.databases.DataBaseAccountDetails;
import pl.nordenex.bookshelf.utils.Functions;

public class SyncProfilePicture extends AsyncTask<Void, Void, Void> {

    /**
     * Holds the activity endpoint URL assembled in the constructor; it does not change afterwards.
     */
    private String URL_FOR_MONTH_RANKING_PAGES;
    /**
     * Weakly held, so mContext.get() can return null if the context has been collected before the
     * task runs.
     */
    private WeakReference<Context> mContext;

    public SyncProfilePicture(Context context) {
        this.mContext = new WeakReference<Context>(context);
        URL_FOR_MONTH_RANKING_PAGES = "https://bookshelf.example/bookshelf_php/user_get_activity.php?email=" + Uri.encode(PreferenceManager.getDefaultSharedPreferences(mContext.get()).getString("user_email", ""));
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // With no network, the task returns without touching the database.
        if (Functions.isNetworkAvailable(mContext.get())) {
            try {
                // Setup our Connection
                URL url = new URL(URL_FOR_MONTH_RANKING_PAGES);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET"); // Set request Method

                // Grab the Response
                InputStream in = new BufferedInputStream(connection.getInputStream());
                String data = Functions.convertStreamToString(in);

                JSONObject jsonObject = new JSONObject(data);
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                DataBaseAccountDetails databasePhotoProfile = new DataBaseAccountDetails(mContext.get());

                for (int i = 0; i < jsonArray.length(); i++) {

                    byte[] profile_picture = Base64.decode(jsonArray.getJSONObject(i).get("profile_picture").toString(), Base64.DEFAULT);

                    // Every element is written with the same first argument, 0. A -1 result is
                    // only logged.
                    long insertActivity = databasePhotoProfile.insertProfilePicture(0, profile_picture);
                    if (insertActivity == -1) {
                        System.out.println("Upsss / syncCheck ProfilePicture");
                    }
                }
                databasePhotoProfile.close();
            } catch (Exception e) {
                // Any failure, network, JSON or decoding, is printed and not reported to the
                // caller.
                e.printStackTrace();
            }
        }
        return null;
    }
}
