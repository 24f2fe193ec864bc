/*
 * Asks the server whether a nickname is free with a GET query, reads the JSON field available and
 * passes it to the callback in onPostExecute, on the main thread; an error of any kind yields
 * false, so the name reads as taken.
 */
package pl.nordenex.bookshelf.utils;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CheckNickNameAvailability extends AsyncTask<Void, Void, Void> {

    private String nickName;
    private Boolean isAvailable = false;

    private Functions.InterfaceAsyncNickNameAvailability interfaceAsyncNickNameAvailability;

    public CheckNickNameAvailability(Functions.InterfaceAsyncNickNameAvailability interfac, String nickName) {
        this.interfaceAsyncNickNameAvailability = interfac;
        this.nickName = nickName;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Uri.encode escapes spaces and reserved characters, so the nickname stays a single
            // query value.
            String url = "https://bookshelf.example/bookshelf_php/users/check_nickname.php?nickname=" + Uri.encode(nickName);

            URL urlToSend = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlToSend.openConnection();
            urlConnection.setRequestMethod("GET");

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String response = Functions.convertStreamToString(in);
            JSONObject reader = new JSONObject(response);
            isAvailable = reader.getBoolean("available");
        } catch (Exception e) {
            e.printStackTrace();
            isAvailable = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs after doInBackground has set isAvailable, so the callback sees the final value.
        interfaceAsyncNickNameAvailability.processFinish(isAvailable);
    }
}
