/*
 * Screen where a logged-in user adds a book to the online ISBN database and sees the books they
 * have added before. On start it runs two background tasks. One reports the user's book count
 * through onTaskCompleted(int). The other downloads the user's list over HTTP and then lays out
 * the headline, the list and the add button. The add button opens an ISBN prompt that can either
 * check a typed ISBN or launch the barcode scanner. Both paths end in either an "already exists"
 * dialog or a form that posts the new book. The shared ISBN field carries the chosen ISBN from the
 * prompt or the scanner result into that form.
 */
package pl.nordenex.bookshelf.books.serverisbn;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.sync.AsyncAddBookByISBN;
import pl.nordenex.bookshelf.sync.AsyncGetUserISBNBooks;
import pl.nordenex.bookshelf.utils.CheckIfBookISBNExist;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

public class ActivityAddBookToServer extends AppCompatActivity implements AsyncGetUserISBNBooks.OnTaskCompleted,CheckIfBookISBNExist.TaskBookExist {
    private TextView tvHeadLine;
    private RecyclerView recyclerView;
    private Button addBook;
    private int booksCount;
    private ConstraintLayout.LayoutParams params;
    /**
     * Starts as true. It is overwritten only by the existence check callback.
     */
    private Boolean doeasBookExist=true;
    /**
     * Request code for the camera permission; onRequestPermissionsResult matches on it.
     */
    private static final int PERMISSION_CAMERA = 1;
    /**
     * Set from the typed text or the scanner result, and used to prefill the form in
     * dialogAddBookToDatabase.
     */
    String  ISBN;
    ProgressDialog progressDialog;
    /**
     * The ISBN prompt. It is kept in a field so that onTaskCompleted(Boolean) can dismiss it after
     * the async check returns.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the views are
        // inflated with the default theme.
        if (ThemeHelper.isDarkThemeEnabled(this)) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_to_server);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean showDialog = settings.getBoolean("show_dialog_activity_add_book_isbn_server", true);
        // The intro dialog shows on every visit until "don't show again" is pressed, which writes
        // false under the same key.
        if(showDialog){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.add_book_isb_online_db_title)
                    .setMessage(R.string.add_book_isbn_online_msg)
                    .setPositiveButton(getString(R.string.dont_show_again), (dialog, which) -> settings.edit().putBoolean("show_dialog_activity_add_book_isbn_server",false).apply())
                    .show();
        }
        initializeViews();
        // Both tasks are started back to back. setUpUserInterface reads booksCount in
        // onPostExecute, and only onTaskCompleted(int) sets that field. Until that callback runs,
        // the field holds 0.
        new AsyncGetUserISBNBooks(this,this).execute();
        new setUpUserInterface().execute();

    }

    private void initializeViews() {
        progressDialog=new ProgressDialog(this);
        tvHeadLine=(TextView) findViewById(R.id.tvHeadLine);
        recyclerView=(RecyclerView) findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        addBook=(Button) findViewById(R.id.buttonAdd);
        // This LayoutParams object is kept and changed later in onPostExecute to move the button
        // by its vertical bias.
        params=((ConstraintLayout.LayoutParams) addBook.getLayoutParams());
        ActivityAddBookToServer server=ActivityAddBookToServer.this;
        addBook.setOnClickListener(v -> {
            android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(server);
            LayoutInflater inflater = (LayoutInflater) server.getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.alert_dialog_isb_add_isbn_first, null);
            builder.setView(view);
            builder.setTitle(getString(R.string.add_book_to_database));

            TextInputEditText text=(TextInputEditText) view.findViewById(R.id.tietISBN);

            // Both buttons get null listeners here. The real listeners are attached after show(),
            // because getButton only returns the buttons once the dialog is shown. Listeners
            // attached this way also do not close the dialog on their own.
            builder.setPositiveButton(getString(R.string.add), null);
            builder.setNegativeButton(R.string.open_scanner,null);
            dialog = builder.create();

            dialog.show();

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only an exactly empty field is rejected. Text is not trimmed, so input made
                    // only of spaces is still sent to the check.
                    if(!Objects.equals(text.getText().toString(), "")){
                        progressDialog.setTitle(getString(R.string.loading));
                        progressDialog.show();
                        ISBN=text.getText().toString();
                        // The result comes back through onTaskCompleted(Boolean), which hides
                        // progressDialog and dismisses this prompt.
                        new CheckIfBookISBNExist(ActivityAddBookToServer.this,server,ISBN).execute();
                    }
                }
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without camera permission, this asks for it, and the scanner is then opened
                    // from onRequestPermissionsResult. In both cases the prompt closes at once.
                    if (ContextCompat.checkSelfPermission(server, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ActivityAddBookToServer.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
                    } else {
                        Intent barScaner = new Intent(ActivityAddBookToServer.this, ActivityBarCodeScannerAdding.class);
                        // The request code 19 must match the check in onActivityResult.
                        startActivityForResult(barScaner, 19);
                    }
                    dialog.dismiss();
                }
            });
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CAMERA) {
            // grantResults is empty when the permission request is cancelled, so the length check
            // comes before the index.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Intent barScaner = new Intent(ActivityAddBookToServer.this, ActivityBarCodeScannerAdding.class);
                startActivityForResult(barScaner, 19);
            }
        }
    } @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner returns the extras "doesBookExist" and "isbn". If the flag is missing, it is
        // read as false, so the add form opens.
        if(requestCode==19){
            if (resultCode == Activity.RESULT_OK) {
                Boolean doesBookExist=data.getBooleanExtra("doesBookExist",false);
                ISBN=data.getStringExtra("isbn");

                if(doesBookExist){
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.book_already_exist)
                            .setMessage(R.string.book_already_exist_msg)
                            .setPositiveButton("Ok", null)
                            .show();
                }else{
                    dialogAddBookToDatabase();
                }
            }
        }
    }

    /**
     * Builds the add form with the ISBN prefilled. The field stays editable, so the value sent is
     * whatever is in the field when Save is pressed.
     */
    private void dialogAddBookToDatabase() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.dialog_add_book_to_base_isbn, null);
        builder.setView(view);
        builder.setTitle(getString(R.string.add_book_to_database));
        TextInputEditText editTextISBN=(TextInputEditText) view.findViewById(R.id.tieISBN);
        TextInputEditText editTextBookAuthor=(TextInputEditText) view.findViewById(R.id.tieBookAuthor);
        TextInputEditText editTextBookTitle=(TextInputEditText) view.findViewById(R.id.tieBookTitle);
        TextInputEditText editTextPagesCount=(TextInputEditText) view.findViewById(R.id.tiePagesCount);
        editTextISBN.setText(ISBN);
        // The real handler is set after show(), so the dialog stays open on invalid input
        builder.setPositiveButton(getString(R.string.save), (dialog, which) -> {
        });
        builder.setNegativeButton(getString(R.string.cancel),null);
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
        Context mContext=ActivityAddBookToServer.this;
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four fields must be non-empty. The page count is sent as text exactly as
                // typed. For example, ISBN "978…", title "A", author "B" and pages "120" start one
                // AsyncAddBookByISBN and close the form.
                if(!Objects.equals(editTextBookAuthor.getText().toString(), "") &&  !Objects.equals(editTextISBN.getText().toString(), "") &&!Objects.equals(editTextBookTitle.getText().toString(), "") &&!Objects.equals(editTextPagesCount.getText().toString(), "")){
                    new AsyncAddBookByISBN(mContext, editTextISBN.getText().toString(),editTextBookTitle.getText().toString(), editTextBookAuthor.getText().toString(),editTextPagesCount.getText().toString()).execute();
                    editTextISBN.setError(null);
                    alertDialog.dismiss();
                }else {
                    // The error mark always goes on the ISBN field, whichever field is empty, and
                    // the form stays open for correction.
                    editTextISBN.setError(getString(R.string.fill_all_fields));
                    Toast.makeText(mContext,getString( R.string.fill_all_fields), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onTaskCompleted(int booksCount) {
       this.booksCount=booksCount;
    }

    /**
     * Downloads the user's book list in the background. onPostExecute then chooses between the
     * list view and an empty or logged-out message.
     */
    private class setUpUserInterface extends AsyncTask<Void, Void, Void> {
        private ArrayList<DataBooksISBN> arrayList;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The list is created again on each run. If an entry fails partway through, the books
            // parsed before it are kept.
            arrayList= new ArrayList<>();
            try {
                String email = Functions.getUserEmail(ActivityAddBookToServer.this);
                // The email is URL-encoded. If it is null, string concatenation puts the text
                // "null" into the query.
                URL url = new URL("https://books-server.example/bookshelf_php/books/get_books_by_user.php?email="+ (email == null ? null : URLEncoder.encode(email, "UTF-8")));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String jsonStr = Functions.convertStreamToString(in);
                JSONObject jsonObject=new JSONObject(jsonStr);
                // The response must be an object with a "result" array. An entry missing any of
                // the five keys throws, and the loop stops at that entry.
                JSONArray jsonArray=jsonObject.getJSONArray("result");
                for(int i=0;i<jsonArray.length();i++){
                    arrayList.add(new DataBooksISBN(jsonArray.getJSONObject(i).get("isbn").toString(),jsonArray.getJSONObject(i).get("book_author").toString(),jsonArray.getJSONObject(i).get("book_title").toString(),jsonArray.getJSONObject(i).get("pages_count").toString(),jsonArray.getJSONObject(i).get("scann_count").toString()));
                }
            } catch (Exception e) { e.printStackTrace(); }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (Functions.isLogged(ActivityAddBookToServer.this)) {
                // For example, a count of 3 fills the headline with 3, shows the list, and moves
                // the button to the bottom with bias 1.0. A count of 0 hides the list and centres
                // the button with bias 0.5. A negative count matches neither branch, so the layout
                // is left as it was.
                if (booksCount > 0) {
                    tvHeadLine.setText( String.format(getString(R.string.books_youve_added_by_isbn),booksCount));
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.setAdapter(new ListAdapterISBN(ActivityAddBookToServer.this, arrayList));
                    params.verticalBias = (1.0f);
                    addBook.setLayoutParams(params);
                } else if (booksCount == 0) {
                    tvHeadLine.setText(getString(R.string.you_dont_add_any_book));
                    recyclerView.setVisibility(View.GONE);
                    params.verticalBias = (0.5f);
                    addBook.setLayoutParams(params);
                }
            }else {
                tvHeadLine.setText(getString(R.string.you_must_be_logged_to_add_books));
                recyclerView.setVisibility(View.GONE);
                params.verticalBias = (0.5f);
                addBook.setLayoutParams(params);
            }
        }

    }
    /**
     * The callback for the ISBN existence check started from the prompt. The prompt is dismissed
     * in both branches. false opens the add form, and true shows the "already exists" dialog.
     */
    @Override
    public void onTaskCompleted(Boolean doesBookExist) {
        this.doeasBookExist=doesBookExist;

        if(!this.doeasBookExist){
            this.dialog.dismiss();
            dialogAddBookToDatabase();

        }else{
            this.dialog.dismiss();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.book_already_exist)
                    .setMessage(R.string.book_already_exist_msg)
                    .setPositiveButton("Ok", null)
                    .show();
        }
        // The progress dialog is hidden only here, after the existence check returns.
        progressDialog.hide();
    }
}
