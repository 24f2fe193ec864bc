/*
 * Asks the server, with a GET carrying the URL-encoded email, whether the account was registered
 * with a nickname. It then tells the callback whether to show the first-nickname dialog, together
 * with the nickname returned. The request runs in doInBackground, and the callback fires
 * afterwards in onPostExecute on the UI thread.
 */
package pl.nordenex.bookshelf.utils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class NickNameFirstDialogAsync extends AsyncTask<Void, Void, Void> {

    private String userEmail;
    private String nickname;
    private Boolean showDialog = false;


    private Functions.InterfaceAsyncNickName interfaceAsyncNickName;

    public NickNameFirstDialogAsync(Functions.InterfaceAsyncNickName interfac, String email) {
        this.interfaceAsyncNickName = interfac;
        this.userEmail = email;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        try {
            String url = "https://bookshelf.example/bookshelf_php/registration/first_nick_dialog.php?email="
                    + URLEncoder.encode(String.valueOf(userEmail), "UTF-8");

            URL urlToSend = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlToSend.openConnection();
            urlConnection.setRequestMethod("GET");

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String response = Functions.convertStreamToString(in);
            JSONObject reader = new JSONObject(response);
            // The registration flag arrives as a string, and a value of 0 is the only case that
            // asks for the dialog.
            int isRegistered = Integer.valueOf(reader.getString("registrated_with_nick"));
            nickname = reader.getString("nick_name");
            if (isRegistered == 0) {
                showDialog = true;
            }


        } catch (Exception e) {
            e.printStackTrace();
            // Any failure (network, JSON or number parsing) leaves the dialog off. nickname stays
            // null unless the failure came after it was read.
            showDialog = false;
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        interfaceAsyncNickName.processFinish(showDialog, nickname);
    }
}
