/*
 * Fetches a JSON object with an HTTPS GET on a background thread and compares its version_name
 * with the version name given to the constructor. It then passes the verdict to processSuccess on
 * the main thread. Any exception on the way ends as false: a refused connection, a body that is
 * not JSON, a missing key or a non-numeric part.
 */
package pl.nordenex.bookshelf.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the server for the latest published version name and reports whether it is newer than the
 * installed one.
 */
public class GetVersionCode extends AsyncTask<Void, Void, Void> {

    private String currentVersion;
    private Boolean newVersion = false;

    private Functions.InterfaceSuccess interfaceSuccess;

    public GetVersionCode(Context context, String currentVersion, Functions.InterfaceSuccess interfaceSuccess) {
        this.currentVersion = currentVersion;
        this.interfaceSuccess = interfaceSuccess;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            URL urlToSend = new URL("https://bookshelf.example/bookshelf_php/app/latest_version.php");
            HttpURLConnection urlConnection = (HttpURLConnection) urlToSend.openConnection();
            urlConnection.setRequestMethod("GET");

            // getInputStream throws for an error status, which lands in the catch just like a
            // network failure.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String response = Functions.convertStreamToString(in);
            JSONObject reader = new JSONObject(response);
            newVersion = isNewer(reader.getString("version_name"), currentVersion);
        } catch (Exception e) {
            e.printStackTrace();
            newVersion = false;
        }
        return null;
    }

    // Compares dotted version names part by part, "1.10" is newer than "1.9"
    private boolean isNewer(String latest, String current) {
        String[] latestParts = latest.split("\\.");
        String[] currentParts = current.split("\\.");
        // Missing trailing parts count as 0, so 1.1 against 1.1.0 runs out equal and is not newer.
        // The first differing part decides: 2.0 against 1.9 stops at 2 > 1.
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int l = i < latestParts.length ? Integer.valueOf(latestParts[i]) : 0;
            int c = i < currentParts.length ? Integer.valueOf(currentParts[i]) : 0;
            if (l != c)
                return l > c;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        interfaceSuccess.processSuccess(newVersion);
    }
}
