/*
 * Sends the email and new nickname as a form-encoded POST, reads the JSON reply's success field,
 * and hands that boolean to the callback on the main thread in onPostExecute. Any failure on the
 * way, from the connection to a missing field, is reported as false.
 */
package pl.nordenex.bookshelf.utils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Stores the new nickname on the server; the account then counts as having chosen its nickname.
 */
public class ChangeNikcNameAsync extends AsyncTask<Void, Void, Void> {

    private String userEmail, nickName;
    /**
     * Stays false unless the reply is read and parsed.
     */
    private Boolean success = false;

    private Functions.InterfaceSuccess interfaceSuccess;

    public ChangeNikcNameAsync(String email, String nickName, Functions.InterfaceSuccess interfaceSuccess) {
        this.userEmail = email;
        this.nickName = nickName;
        this.interfaceSuccess = interfaceSuccess;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Both values are URL-encoded, so characters such as & or = inside them cannot split
            // the form into extra fields.
            String params = "email=" + URLEncoder.encode(userEmail, "UTF-8")
                    + "&nickname=" + URLEncoder.encode(nickName, "UTF-8");

            URL urlToSend = new URL("https://bookshelf.example/bookshelf_php/users/change_nickname.php");
            HttpURLConnection urlConnection = (HttpURLConnection) urlToSend.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            urlConnection.setDoOutput(true);
            OutputStream out = urlConnection.getOutputStream();
            // Bytes are written as UTF-8 to match the charset declared in the Content-Type header.
            out.write(params.getBytes("UTF-8"));
            out.close();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String response = Functions.convertStreamToString(in);
            JSONObject reader = new JSONObject(response);
            // getBoolean throws when the key is missing or not a boolean, and the catch turns that
            // into false.
            success = reader.getBoolean("success");
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        interfaceSuccess.processSuccess(success);
    }
}
