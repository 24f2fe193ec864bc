/*
 * Looks up a book by ISBN in a bibliographic JSON API on a background thread and reports its
 * title, author and page count to an AsyncBookExist callback on the UI thread. doInBackground
 * reads the "bibs" array, takes the page count from MARC field 300 and the title and author from
 * each record, and trims them. onPostExecute passes these fields and the found flag with source
 * code 0. Later records overwrite earlier ones, so the last record's values are reported.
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

public class DataBnISBN extends AsyncTask<Void, Void, Void> {

    /**
     * Filled by doInBackground and read in onPostExecute; they stay null when nothing is found.
     */
    private String ISBN, bookTitle, bookAuthor, pagesCount;
    private Functions.AsyncBookExist asyncBookExist;
    private Boolean exist = false;

    public DataBnISBN(String ISBN, Functions.AsyncBookExist asyncBookExist) {
        this.ISBN = ISBN;
        this.asyncBookExist = asyncBookExist;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String url = "https://data.bn.org.pl/api/bibs.json?isbnIssn=" + this.ISBN;
        try {
            URL url1 = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String text = Functions.convertStreamToString(in);
            JSONObject jsonObject = new JSONObject(text);
            JSONArray bibs = jsonObject.getJSONArray("bibs");
            // An empty "bibs" array reports not found, with all fields null.
            if (bibs.length() > 0) {
                for (int i = 0; i < bibs.length(); i++) {
                    JSONArray varfieldarray = bibs.getJSONObject(i).getJSONArray("varFields");

                    // Finds the first field 300 whose first subfield is "a" and uses that content
                    // as the page count. break leaves only this inner loop. A field 300 whose
                    // first subfield has another tag is skipped and the search goes on.
                    for (int j = 0; j < varfieldarray.length(); j++) {
                        JSONObject varfields = varfieldarray.getJSONObject(j);
                        // getString throws when a field lacks "marcTag", which ends the whole
                        // lookup in the catch below.
                        if (varfields.getString("marcTag").equals("300")) {
                            JSONArray subfieldarray = varfields.getJSONArray("subfields");
                            if (subfieldarray.getJSONObject(0).getString("tag").equals("a")) {
                                pagesCount = subfieldarray.getJSONObject(0).getString("content");
                                break;
                            }
                        }
                    }
                    // A missing "title" or "author" also throws; values taken from earlier records
                    // are kept, but the result becomes not found.
                    JSONObject json = bibs.getJSONObject(i);
                    bookTitle = json.getString("title");
                    bookAuthor = json.getString("author");
                    int index = bookAuthor.indexOf("(");
                    // Turns "Surname, Name (dates)" into "Surname Name ", trailing space kept. An
                    // author without "(" is kept whole, only without its comma.
                    if (index >= 0)
                        bookAuthor = bookAuthor.substring(0, index);
                    bookAuthor = bookAuthor.replaceAll(",", "");
                    index = pagesCount == null ? -1 : pagesCount.indexOf(",");
                    // Keeps the text before the first comma, for example "320 s., il." becomes
                    // "320 s.". Text without a comma is kept whole, and a record with no field 300
                    // leaves pagesCount as it was (null for the first record).
                    if (index >= 0)
                        pagesCount = pagesCount.substring(0, index);
                }
                exist = true;
            } else {
                exist = false;
            }
        } catch (Exception e) {
            // Any failure, from the connection, JSON parsing or a missing key, reports not found.
            // Fields already filled are still passed on.
            e.printStackTrace();
            exist = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread after doInBackground, so the callback may update views.
        asyncBookExist.processFinish(exist, 0, bookTitle, bookAuthor, pagesCount);
    }
}
