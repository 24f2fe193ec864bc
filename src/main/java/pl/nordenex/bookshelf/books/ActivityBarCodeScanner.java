/*
 * Takes an ISBN from the camera scanner or a manual-entry dialog, looks it up through a chain of
 * lookup tasks and returns the outcome to the calling activity as a result Intent. The decode
 * callback and the dialog both store the code in ISBN and start ServerBooksISBN, passing this
 * activity as the listener. Each task reports back through processFinish, which either finishes
 * with the book data or, depending on the which code, starts the next source. The fields ISBN,
 * bookTitle, bookAuthor, pagesCount and doesBooksExist carry state between these callbacks and the
 * final Intent. The camera preview runs only between onResume and onPause.
 */
package pl.nordenex.bookshelf.books;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.bookapi.DataBnISBN;
import pl.nordenex.bookshelf.utils.bookapi.GoogleBooksISBN;
import pl.nordenex.bookshelf.utils.bookapi.OpenLibraryISBN;
import pl.nordenex.bookshelf.utils.bookapi.ServerBooksISBN;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

/**
 * Activity class for Barcode Scanner
 */
public class ActivityBarCodeScanner extends AppCompatActivity implements Functions.AsyncBookExist {
    //region Declarations
    String ISBN;
    /**
     * Created in onCreate, started in onResume, released in onPause and restarted when the scanner
     * view is tapped.
     */
    private CodeScanner mCodeScanner;
    /**
     * Written by processFinish or by the background lookup and read when the result Intent is
     * built.
     */
    private String bookAuthor, bookTitle, pagesCount;
    /**
     * Starts false, so a result built before any lookup succeeds reports that no book was found.
     */
    private Boolean doesBooksExist = false;
    /**
     * Listener handed to every lookup task, so every answer comes back through processFinish on
     * this activity.
     */
    Functions.AsyncBookExist asyncBookExist;
    //endregion

    //region onCreate()
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Set theme and create base activity window
        if (ThemeHelper.isDarkThemeEnabled(ActivityBarCodeScanner.this))
            setTheme(R.style.AppThemeDark);
        // The theme is chosen before super.onCreate and setContentView so that the inflated layout
        // uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code_scanner);

        //Set toolbar back arrow visible
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        //Find views by id
        CodeScannerView scannerView = findViewById(R.id.scanner_view);

        //Instance of code scanner
        mCodeScanner = new CodeScanner(this, scannerView);

        //Dialog for first usage
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to true, so the hint dialog appears on every launch until the user
        // taps the positive button.
        boolean first = sharedPreferences.getBoolean("barcode_first_dialog", true);
        // Assigned before the decode callback and the add button are wired up, because both pass
        // it to ServerBooksISBN.
        asyncBookExist = this;
        if (first) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.isbn_first_dialog)
                    .setMessage(R.string.isbn_first_dialog_msg)
                    .setPositiveButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button clears the flag; closing the dialog any
                            // other way shows it again next time.
                            sharedPreferences.edit().putBoolean("barcode_first_dialog", false).apply();
                        }
                    })
                    .show();
        }

        //Decode ISBN number with code scanner callback
        mCodeScanner.setDecodeCallback(result -> runOnUiThread(new Runnable() {
            // The decoder can call back off the main thread, so the ISBN is stored and the
            // AsyncTask is started on the UI thread, where AsyncTask.execute must be called.
            @Override
            public void run() {
                ISBN = result.getText();
                // Every decode starts a fresh lookup chain with the server source first, which
                // overwrites ISBN for the whole chain.
                new ServerBooksISBN(ISBN, asyncBookExist).execute();
            }
        }));
        final FloatingActionButton addBooks = findViewById(R.id.fabAdd);
        addBooks.setVisibility(View.VISIBLE);
        addBooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManuallyDialog();
            }
        });
        //Code scanner callback for restart scanning
        scannerView.setOnClickListener(view -> mCodeScanner.startPreview());
    }
    //endregion

    //region showManuallyDialog()
    @SuppressLint("InflateParams")
    private void showManuallyDialog() {
        // Builds a dialog for typing an ISBN when scanning is not possible, then starts the same
        // lookup chain as a scan.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater alertInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View alertLayout = alertInflater.inflate(R.layout.alert_dialog_isb_add_isbn_first, null);


        //Set dialog view
        alert.setView(alertLayout)
                .setTitle(getString(R.string.add_book_to_database));
        final TextInputEditText tietISBN = alertLayout.findViewById(R.id.tietISBN);

        //Set positive Button
        alert.setPositiveButton(getString(R.string.add), null);
        //Set negative Button
        alert.setNegativeButton(R.string.dismiss, null);

        final AlertDialog alertDialog = alert.create();
        alertDialog.show();


        // The click handler is replaced only after show(), because getButton returns the button
        // only once the dialog exists. Replacing it also stops the default auto-dismiss, so the
        // dialog stays open when the field is empty.
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty input is ignored. Non-empty text starts a lookup, and the dialog stays
                // open until the activity finishes.
                if (!Objects.equals(tietISBN.getText().toString(), "")) {
                    ISBN = tietISBN.getText().toString();
                    new ServerBooksISBN(ISBN, asyncBookExist).execute();
                }
            }
        });
    }
    //endregion

    //region onResume()
    @Override
    protected void onResume() {
        super.onResume();
        // The preview is started here rather than in onCreate so that it also resumes after the
        // activity returns from the background.
        mCodeScanner.startPreview();
    }
    //endregion

    //region onPause()
    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released while the activity is paused so that it does not hold the device.
        mCodeScanner.releaseResources();
    }
    //endregion

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow closes the scanner without calling setResult here.
                this.finish(); // close this activity and return to previous activity (if there is any)
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback from each lookup task. When output is true the book was found and the activity
     * finishes with its data. Otherwise which picks the next step: 0 finishes with a not-found
     * result, 1 tries OpenLibrary, 2 Google Books and 3 data.bn. Any other value does nothing. For
     * example, a task reporting (false, 2) starts GoogleBooksISBN, whose own report then decides
     * the following step.
     */
    @Override
    public void processFinish(boolean output, int which, String bookTitle, String bookAuth, String countPages) {

        //output - is book Exist
        doesBooksExist = output;
        bookAuthor = bookAuth;
        this.bookTitle = bookTitle;
        pagesCount = countPages;
        if (output) {
            System.out.println("Book exist: " + bookTitle + " " + bookAuth + " " + countPages);
            Intent bookDataIntent = new Intent();
            bookDataIntent.putExtra("doesBookExist", doesBooksExist);
            bookDataIntent.putExtra("isbn", ISBN);
            // In this branch doesBooksExist equals output, which is true, so the book extras are
            // always added.
            if (doesBooksExist) {
                bookDataIntent.putExtra("bookAuthor", bookAuthor);
                bookDataIntent.putExtra("bookTitle", this.bookTitle);
                bookDataIntent.putExtra("pagesCount", pagesCount);
            }
            System.out.println("doesBookExist = " + doesBooksExist);
            setResult(Activity.RESULT_OK, bookDataIntent);
            finish();
        } else {
            {
                switch (which) {
                    case 0:
                        // Reached only with output false, so the Intent carries just
                        // doesBookExist=false and the ISBN.
                        Intent bookDataIntent = new Intent();
                        bookDataIntent.putExtra("doesBookExist", doesBooksExist);
                        bookDataIntent.putExtra("isbn", ISBN);
                        if (doesBooksExist) {
                            bookDataIntent.putExtra("bookAuthor", bookAuthor);
                            bookDataIntent.putExtra("bookTitle", this.bookTitle);
                            bookDataIntent.putExtra("pagesCount", pagesCount);
                        }
                        setResult(Activity.RESULT_OK, bookDataIntent);
                        finish();
                        break;
                    case 1:
                        System.out.println("Book does not exist, checking OpenLibrary (1)");
                        new OpenLibraryISBN(ISBN, asyncBookExist).execute();
                        break;
                    case 2:
                        System.out.println("Book does not exist, checking GoogleBooks (2)");
                        new GoogleBooksISBN(ISBN, asyncBookExist).execute();
                        break;
                    case 3:
                        System.out.println("Book does not exist, checking data.bn (3)");
                        new DataBnISBN(ISBN, asyncBookExist).execute();
                        break;
                }
            }
        }
    }

    //region AsyncTask GetBookDataFromISBN
    @SuppressLint("StaticFieldLeak")
    private class GetBookDataFromISBN extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the activity's ISBN; the URLs and the result Intent use the value passed to the
         * constructor.
         */
        private String ISBN;
        private ProgressDialog progressDialog;

        GetBookDataFromISBN(String isbn) {
            ISBN = isbn;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground runs, and hidden again in
            // onPostExecute.
            progressDialog = new ProgressDialog(ActivityBarCodeScanner.this);
            progressDialog.setTitle(getString(R.string.loading));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The first attempt queries the Google Books volumes endpoint by ISBN.
            String apiURL = "https://www.googleapis.com/books/v1/volumes?q=isbn:" + ISBN;
            String[] book_Authors = {};
            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) (new URL(apiURL).openConnection());
                httpURLConnection.setRequestMethod("GET");

                String responseString = Functions.convertStreamToString(new BufferedInputStream(httpURLConnection.getInputStream()));
                JSONObject jsonObject = new JSONObject(responseString);
                JSONArray itemsArray = jsonObject.getJSONArray("items");
                // Each item overwrites the title, page count and authors, so the last item in the
                // array is the one kept.
                for (int i = 0; i < itemsArray.length(); i++) {
                    JSONObject itemObj = itemsArray.getJSONObject(i);
                    JSONObject volumeInfoObj = itemObj.getJSONObject("volumeInfo");
                    // getString throws when a field is missing, which sends control to the
                    // fallback server lookup.
                    pagesCount = volumeInfoObj.getString("pageCount");
                    bookTitle = volumeInfoObj.getString("title");
                    book_Authors = new String[volumeInfoObj.getJSONArray("authors").length()];
                    for (int j = 0; j < volumeInfoObj.getJSONArray("authors").length(); j++) {
                        book_Authors[j] = volumeInfoObj.getJSONArray("authors").get(j).toString();
                    }
                }
                // Joins the authors with ", ". For example, ["A", "B", "C"] gives "A, B, C". An
                // empty authors array makes index 0 throw, which also falls through to the catch.
                bookAuthor = book_Authors[0];
                for (int i = 0; i < book_Authors.length; i++) {
                    if (i > 0) {
                        bookAuthor = bookAuthor + ", " + book_Authors[i];
                    }
                }
                // Set only after every step above succeeds.
                doesBooksExist = true;
            } catch (Exception e) {
                try {
                    // The fallback queries the app's own server. An empty "result" array means the
                    // book is not found; otherwise the last row's fields are kept.
                    HttpURLConnection httpURLConnection = (HttpURLConnection) (new URL("https://bookshelf-server.example/bookshelf_php/books/get_book_by_isbn.php?isbn=" + ISBN).openConnection());
                    httpURLConnection.setRequestMethod("GET");
                    String responseString = Functions.convertStreamToString(new BufferedInputStream(httpURLConnection.getInputStream()));
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONArray result = jsonObject.getJSONArray("result");
                    if (result.length() == 0) {
                        doesBooksExist = false;
                    } else {
                        for (int i = 0; i < result.length(); i++) {
                            bookTitle = result.getJSONObject(i).get("book_title").toString();
                            pagesCount = result.getJSONObject(i).get("pages_count").toString();
                            bookAuthor = result.getJSONObject(i).get("book_author").toString();
                        }
                        doesBooksExist = true;
                    }
                } catch (Exception ex) {
                    // If the fallback also fails, doesBooksExist keeps its earlier value, and the
                    // result Intent carries no book data unless a previous lookup had set it to
                    // true.
                    ex.printStackTrace();
                }
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.hide();

            // Same Intent shape as in processFinish: doesBookExist and isbn always, and author,
            // title and page count only when a book was found.
            Intent bookDataIntent = new Intent();
            bookDataIntent.putExtra("doesBookExist", doesBooksExist);
            bookDataIntent.putExtra("isbn", ISBN);
            if (doesBooksExist) {
                bookDataIntent.putExtra("bookAuthor", bookAuthor);
                bookDataIntent.putExtra("bookTitle", bookTitle);
                bookDataIntent.putExtra("pagesCount", pagesCount);
            }
            setResult(Activity.RESULT_OK, bookDataIntent);
            finish();
        }
    }

    //endregion
}
