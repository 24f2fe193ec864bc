/*
 * Looks up a book by ISBN in a book-details API on a background thread. It passes the title, the
 * first author and the page count to an AsyncBookExist callback on the UI thread. The response is
 * an object keyed by "ISBN:" followed by the number, and an empty object means not found.
 */
package pl.nordenex.bookshelf.utils.bookapi;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.Variables;

public class OpenLibraryISBN extends AsyncTask<Void, Void, Void> {

    private String ISBN, bookTitle, bookAuthor, pagesCount;
    private Functions.AsyncBookExist asyncBookExist;
    private Boolean exist = false;

    public OpenLibraryISBN(String ISBN, Functions.AsyncBookExist asyncBookExist) {
        this.ISBN = ISBN;
        this.asyncBookExist = asyncBookExist;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String url = "https://openlibrary.org/api/books?bibkeys=ISBN:" + this.ISBN + "&jscmd=details&format=json";
        try {
            URL url1 = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String text = Functions.convertStreamToString(in);
            JSONObject dataObject = new JSONObject(text);
            // Any non-empty response is read under this ISBN's key; if that key is absent,
            // getJSONObject throws and the lookup ends as not found.
            if (dataObject.length() > 0) {
                // The local variable hides the field, which is why the key is built from
                // this.ISBN.
                JSONObject ISBN = dataObject.getJSONObject("ISBN:" + this.ISBN);
                JSONObject bookDetails = ISBN.getJSONObject("details");
                // getInt needs a numeric number_of_pages, and the value goes back to text for the
                // callback. Only the first author's name is kept.
                pagesCount = String.valueOf(bookDetails.getInt("number_of_pages"));
                bookAuthor = bookDetails.getJSONArray("authors").getJSONObject(0).get("name").toString();
                bookTitle = bookDetails.getString("title");
                exist = true;
            } else {
                exist = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A missing key, such as a book without number_of_pages, lands here and reports not
            // found, even if some fields were already set.
            exist = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        asyncBookExist.processFinish(exist, Variables.CLASS_GOOGLE_BOOKS, bookTitle, bookAuthor, pagesCount);
    }
}
