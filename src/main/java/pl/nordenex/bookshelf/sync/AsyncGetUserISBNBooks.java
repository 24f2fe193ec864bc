/*
 * Asks the server for the books registered under the current user's email. It reports how many
 * there are through OnTaskCompleted on the UI thread, keeping only the length of the "result"
 * array.
 */
package pl.nordenex.bookshelf.sync;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import pl.nordenex.bookshelf.utils.Functions;

public class AsyncGetUserISBNBooks extends AsyncTask<Void, Void, Void> {
    /**
     * Stays 0 if the request or JSON parsing fails, because the exception is only printed. The
     * listener therefore receives 0 both when there are no books and when the fetch failed.
     */
    private int count;
    private String URL;
    private OnTaskCompleted listener;
    private WeakReference<Context> weakContext;
    private Boolean error = false;


    public AsyncGetUserISBNBooks(Context context, OnTaskCompleted listener){
        weakContext = new WeakReference<>(context);
        this.listener = listener;
        this.URL = "https://bookshelf.example/bookshelf_php/books/get_books_by_user.php?email=" + Uri.encode(Functions.getUserEmail(weakContext.get()));
    }
    /**
     * Callback run from onPostExecute on the UI thread with the book count. The listener given to
     * the constructor must not be null.
     */
    public interface OnTaskCompleted{
        void onTaskCompleted(int count);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            URL url = new URL(URL);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
            String response = Functions.convertStreamToString(inputStream);
            JSONObject obj = new JSONObject(response);
            count = obj.getJSONArray("result").length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        listener.onTaskCompleted(count);
    }
}
