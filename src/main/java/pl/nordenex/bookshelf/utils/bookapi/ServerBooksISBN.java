/*
 * Looks up a book by ISBN on a server endpoint on a background thread and passes its title, author
 * and page count to an AsyncBookExist callback on the UI thread. The server answers with a
 * "result" array, and an empty array means not found.
 */
package pl.nordenex.bookshelf.utils.bookapi;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.Variables;

public class ServerBooksISBN extends AsyncTask<Void, Void, Void> {

    private String ISBN, bookTitle, bookAuthor, pagesCount;
    private Functions.AsyncBookExist asyncBookExist;
    private Boolean exist = false;

    public ServerBooksISBN(String ISBN, Functions.AsyncBookExist asyncBookExist) {
        this.ISBN = ISBN;
        this.asyncBookExist = asyncBookExist;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String url = "https://bookshelf-server.example/bookshelf_php/books/get_book_by_isbn.php?isbn=" + ISBN;
        try {
            URL url1 = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String text = Functions.convertStreamToString(in);
            JSONObject jsonObject = new JSONObject(text);
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            if (jsonArray.length() == 0) {
                exist = false;
            } else {
                // Each row overwrites the three fields, so with several rows the last one is
                // reported. get throws when a key is missing, and toString turns a number into its
                // digits and a JSON null into the text "null".
                for (int i = 0; i < jsonArray.length(); i++) {
                    bookTitle = jsonArray.getJSONObject(i).get("book_title").toString();
                    pagesCount = jsonArray.getJSONObject(i).get("pages_count").toString();
                    bookAuthor = jsonArray.getJSONObject(i).get("book_author").toString();
                }
                exist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, from the request to a missing key, reports not found; values set before
            // it are still passed on.
            exist = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread after doInBackground finishes.
        asyncBookExist.processFinish(exist, Variables.CLASS_OPEN_LIBRARY, bookTitle, bookAuthor, pagesCount);
    }
}
