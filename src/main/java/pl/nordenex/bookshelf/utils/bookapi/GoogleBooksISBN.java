/*
 * Looks up a book by ISBN in a volumes search API on a background thread. It passes the title, the
 * joined authors and the page count to an AsyncBookExist callback on the UI thread. doInBackground
 * needs a positive "totalItems" and a non-empty "items" array. Each item overwrites the fields, so
 * the last item's data is reported.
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

public class GoogleBooksISBN extends AsyncTask<Void, Void, Void> {
    private String ISBN, bookTitle, bookAuthor, pagesCount;
    private Functions.AsyncBookExist asyncBookExist;
    private Boolean exist = false;

    public GoogleBooksISBN(String ISBN, Functions.AsyncBookExist asyncBookExist) {
        this.ISBN = ISBN;
        this.asyncBookExist = asyncBookExist;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String url = "https://www.googleapis.com/books/v1/volumes?q=isbn:" + this.ISBN;
        // Starts empty so it is assigned on every path; the loop always replaces it, because
        // "items" has at least one entry here.
        String[] authorsList = {};
        try {
            URL url1 = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String text = Functions.convertStreamToString(in);
            JSONObject dataObject = new JSONObject(text);
            int totalItems = dataObject.getInt("totalItems");
            if (totalItems > 0) {
                JSONArray itemsArray = dataObject.getJSONArray("items");
                if (itemsArray.length() > 0) {
                    for (int i = 0; i < itemsArray.length(); i++) {
                        JSONObject volumeInfo = itemsArray.getJSONObject(i);
                        JSONObject jsonObject = volumeInfo.getJSONObject("volumeInfo");
                        // getString turns a numeric pageCount into text, so 320 becomes "320". A
                        // missing pageCount, title or authors array throws, and the lookup reports
                        // not found.
                        pagesCount = jsonObject.getString("pageCount");
                        bookTitle = jsonObject.getString("title");
                        authorsList = new String[jsonObject.getJSONArray("authors").length()];
                        for (int j = 0; j < jsonObject.getJSONArray("authors").length(); j++) {
                            authorsList[j] = jsonObject.getJSONArray("authors").get(j).toString();
                        }
                    }
                    // Joins the authors with ", ", so ["A", "B", "C"] gives "A, B, C". An empty
                    // authors array makes index 0 fail, which the catch turns into not found.
                    bookAuthor = authorsList[0];
                    for (int k = 0; k < authorsList.length; k++) {
                        if (k > 0)
                            bookAuthor += ", " + authorsList[k];
                    }

                    exist = true;
                } else {
                    exist = false;
                }
            } else {
                exist = false;
            }
        } catch (Exception e) {
            // Any exception reports not found, but fields already set are still passed to the
            // callback.
            e.printStackTrace();
            exist = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        asyncBookExist.processFinish(exist, Variables.CLASS_DATA_BN, bookTitle, bookAuthor, pagesCount);
    }
}
