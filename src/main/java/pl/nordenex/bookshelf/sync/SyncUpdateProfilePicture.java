/*
 * Uploads the user's profile picture to the server. The constructor reads the stored user email,
 * keeps the image bytes and starts an AsyncTask right away. That task only builds a Volley POST
 * request and adds it to the shared request queue from AppSingleton. The request sends the email
 * and the Base64 text of the image as form parameters. Its listeners only log the JSON reply or
 * show the error message as a toast.
 */
package pl.nordenex.bookshelf.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.nordenex.bookshelf.login.AppSingleton;

public class SyncUpdateProfilePicture {
    private static final String URL_FOR_UPDATE = "https://bookshelf-server.example/bookshelf_php/update_user_picture.php";

    private String TAG = " SYNC";
    private Context mContext;
    private String email;
    private byte[] arr;

    public SyncUpdateProfilePicture(Context context, byte[] arr){
        mContext = context;
        this.arr = arr;
        // When no "user_email" preference is stored, the email falls back to a fixed placeholder
        // string, and the upload is still sent with that value.
        this.email = PreferenceManager.getDefaultSharedPreferences(this.mContext).getString("user_email","brak email <->");

        new updateProfilePicture().execute();

    }

    public class updateProfilePicture extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // doInBackground does no network work itself. Volley performs the request after it is
            // queued, so this method returns as soon as the request has been added.
            StringRequest strReq = new StringRequest(Request.Method.POST, URL_FOR_UPDATE,
                    response -> {
                        Log.d(TAG, "Profile picture Response: " + response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // getBoolean throws JSONException when "error" is missing or is not a
                            // boolean. That case ends in the catch below, like any other malformed
                            // reply.
                            boolean error = jObj.getBoolean("error");

                            // Check for error node in json
                            if (error) {
                                System.out.println("BŁAD PROFILE PICTURE");
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                        }
                    }, error -> {
                Log.e(TAG, "QUOTE Error: " + error.getMessage());
                Toast.makeText(mContext,
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }


            ) {

                /**
                 * Passing the request parameters
                 * */
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("email", email);
                    // arr must not be null here, because Volley calls getParams while building the
                    // request body and encoding a null array would throw.
                    params.put("image", Base64.encodeToString(arr, Base64.DEFAULT));
                    return params;
                }

            };

            // Adding request to request queue
            AppSingleton.getInstance(mContext).addToRequestQueue(strReq, "update_profile_picture_online");

            return null;
        }
    }


}
