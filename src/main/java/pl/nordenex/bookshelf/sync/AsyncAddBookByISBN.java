/*
 * Sends one book's ISBN, title, author and page count to the server's insert endpoint as GET query
 * parameters, tagged with the stored user email, then shows a toast with the result. The full URL
 * is built in the constructor. The request runs in doInBackground, and the error field carries the
 * outcome to onPostExecute on the UI thread.
 */
package pl.nordenex.bookshelf.sync;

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

public class AsyncAddBookByISBN extends AsyncTask<Void, Void, Void> {

    /**
     * Set from the server's "error" field, or set to true on any exception. False shows the saved
     * toast; true shows the already-exists toast.
     */
    private Boolean error = false;
    private String URL;
    private WeakReference<Context> weakContext;


    public AsyncAddBookByISBN(Context context, String isbn, String title, String author, String pagecount){
        this.weakContext = new WeakReference<>(context);

        this.URL = "https://bookshelf.example/bookshelf_php/books/insert_book.php?isbn="+Uri.encode(isbn)+"&book_title="+Uri.encode(title)+
                "&book_author="+Uri.encode(author)+"&pages_count="+Uri.encode(pagecount);
        this.URL += "&added_by=";

        //Pobieram email użytkownika
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(weakContext.get());
        // Without a stored email, the book is sent with "guest" as the adder.
        String user_email = mPrefs.getString("user_email", "guest");

        this.URL += Uri.encode(user_email);

        //zabezpieczenie przed spacjami
        this.URL = URL.replaceAll(" ", "%20");
    }



    @Override
    protected Void doInBackground(Void... voids) {
        try {
            URL url = new URL(URL);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
            String response = Functions.convertStreamToString(inputStream);
            JSONObject obj = new JSONObject(response);
            // getBoolean throws when the key is missing or not a boolean, and the catch turns that
            // into error = true. The server's error text is only printed and never shown to the
            // user.
            error = obj.getBoolean("error");
            if (error) {
                String err_msg = obj.getString("error_msg");
                System.out.println("error: " + err_msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!error)
            Toast.makeText(weakContext.get(), weakContext.get().getString(R.string.saved_successfully), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(weakContext.get(), weakContext.get().getString(R.string.book_already_exist), Toast.LENGTH_LONG).show();
    }
}
