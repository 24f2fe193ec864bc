/*
 * Shows the books whose column 9 equals 4 in a RecyclerView. The list is reloaded by the
 * loadQuotes AsyncTask when the view is created, on every resume and after each successful add.
 * Books are added through the addBookToWish dialog, either blank or pre-filled with author and
 * title returned by ActivityBarCodeScanner under request code 18. The scanner is reached only
 * after a network check and a camera permission check. After an insert, MarkReadedBooks runs with
 * this fragment as its callback, and the new row is synced to the server or queued for offline
 * sync when the "is_logged" preference is true.
 */
package pl.nordenex.bookshelf.books.tabs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Objects;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.ActivityBarCodeScanner;
import pl.nordenex.bookshelf.books.adapters.ListAdapterBooksToRead;
import pl.nordenex.bookshelf.books.objects.DataBooks;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.sync.Sync;
import pl.nordenex.bookshelf.sync.SyncToOflline;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.MarkReadedBooks;
import pl.nordenex.bookshelf.utils.Variables;

public class FragmentBookAbandoned extends Fragment implements Functions.AsyncResponse {
    private View view;
    private Context mContext;
    private ArrayList<DataBooks> arrayList;
    private RecyclerView recyclerView;
    private ConstraintLayout loadingData;
    private LinearLayoutManager linearLayoutManager;
    private DataBaseHelperBooks dataBaseHelperBooks;
    private TextView textViewEmptyTitle;
    private Button buttonAdd;
    private FloatingActionMenu fabAddBook;
    /**
     * scannedAuthor and scannedTitle are written in onActivityResult and read by
     * addBookToWish(true), so they must be set before the dialog opens pre-filled.
     */
    private String scannedTitle, scannedAuthor, scannedPagesCount;
    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult matches the result
     * against it.
     */
    private final int PERMISSION_CAMERA = 1;
    private Boolean doesBookExist = false; //Variable which tells me if scanned book exist in ISBN Data Base

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_books_to_read_tabbed, container, false);
        mContext = view.getContext();//Zapisanie referencji do Contextu

        initializeViews();
        // The list is loaded here and again in onResume. Each run fills its own list, which
        // replaces arrayList on the UI thread, and builds a new adapter.
        new loadQuotes().execute();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new loadQuotes().execute();
    }

    private void initializeViews() {
        dataBaseHelperBooks = new DataBaseHelperBooks(mContext);

        //============================PROGRESS BAR==============================================//
        loadingData = view.findViewById(R.id.loadingData);
        //======================================================================================//
        //============================LIST VIEW=================================================//
        recyclerView = view.findViewById(R.id.rvQuotes); //INIZIALIZACJA LISTA VIEW

        //List adapters stuff. Setting up style and mode
        linearLayoutManager = new LinearLayoutManager(view.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // reverseLayout lays items out from the bottom, so the last element of arrayList is drawn
        // at the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        //==========================================================================================//

        dataBaseHelperBooks = new DataBaseHelperBooks(mContext);
        textViewEmptyTitle = view.findViewById(R.id.textViewEmptyTitle);
        buttonAdd = view.findViewById(R.id.buttonAdd);
        fabAddBook = view.findViewById(R.id.fabAddBook);
        //================================================Set FAB
        //OnClick listener for floating action button
        fabAddBook.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean b) {
                // b is the new open state: the menu button turns red while expanded and goes back
                // to colorAccent when collapsed.
                if (b) {
                    fabAddBook.setMenuButtonColorNormal(mContext.getResources().getColor(R.color.red));
                } else {
                    fabAddBook.setMenuButtonColorNormal(mContext.getResources().getColor(R.color.colorAccent));
                }
            }
        });

        fabAddBook.setClosedOnTouchOutside(true);

        FloatingActionButton fabAddManually = view.findViewById(R.id.fabAddManually);
        fabAddManually.setOnClickListener(view -> {//Button opens a dialog
            addBookToWish(false);
            fabAddBook.close(true);
        });
        FloatingActionButton fabAddByISBN = view.findViewById(R.id.fabAddByISBN);
        fabAddByISBN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Checking network connecvtion
                if (Functions.isNetworkAvailable(mContext)) {

                    // Without the permission the scanner is not started here;
                    // onRequestPermissionsResult starts it with the same request code 18 once the
                    // user grants access.
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        //No android permission
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
                    } else {

                        Intent intent = new Intent(mContext, ActivityBarCodeScanner.class);
                        startActivityForResult(intent, 18);
                    }

                } else {
                    Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
                // The menu is closed on every path, including the no-network toast.
                fabAddBook.close(true);
            }
        });
        //================================================End Set FAB
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //CHECKING FROM WHERE AM I RETURNING
        if (requestCode == 18) {

            // Results other than RESULT_OK, such as a cancelled scan, are ignored.
            if (resultCode == Activity.RESULT_OK) {//KONIEC INTENTA
                // A result with no doesBookExist extra counts as false and shows the not-found
                // dialog.
                doesBookExist = data.getBooleanExtra("doesBookExist", false);
                if (doesBookExist) {
                    scannedAuthor = data.getStringExtra("bookAuthor");
                    scannedTitle = data.getStringExtra("bookTitle");
                    scannedPagesCount = data.getStringExtra("pagesCount");
                    if (doesBookExist) {
                        addBookToWish(true);
                    }
                } else {
                    // Book doesnt exist in ISBN Database
                    new AlertDialog.Builder(mContext)
                            .setTitle(getString(R.string.no_book_found))
                            .setMessage(getString(R.string.no_book_found_msg))
                            .setPositiveButton("Ok", null)
                            .show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denial, or an empty grantResults array from an interrupted request, leaves the scanner
        // unopened and shows no message.
        if (requestCode == PERMISSION_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(mContext, ActivityBarCodeScanner.class);
            startActivityForResult(intent, 18);
        }
    }

    /**
     * Queries in doInBackground into a local list that replaces arrayList only in onPostExecute on
     * the UI thread, so no adapter ever sees a half-filled list.
     */
    private class loadQuotes extends AsyncTask<Void, Void, Void> {
        private ArrayList<DataBooks> books;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading overlay stays visible from before the query until the new adapter is
            // set.
            loadingData.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            books = new ArrayList<>();
            Cursor res = dataBaseHelperBooks.getAllBooksData();
            // Every row of the table is read and filtered here in Java. Long.valueOf throws
            // NumberFormatException if column 11 is not numeric text, which ends the task in the
            // background.
            while (res.moveToNext()) {
                if (res.getInt(9) == 4) {
                    //Adding only books that are in No.4

                    books.add(new DataBooks(res.getInt(0), res.getString(1), res.getString(2), res.getInt(3), res.getInt(4), res.getInt(5), res.getString(6), res.getString(7), res.getBlob(8), res.getInt(9), res.getFloat(10), Long.valueOf(res.getString(11))));

                }
            }
            dataBaseHelperBooks.close();
            res.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            arrayList = books;

            // Each load builds a new adapter rather than updating the old one, so the previous
            // list is dropped.
            ListAdapterBooksToRead listAdapter = new ListAdapterBooksToRead(arrayList, mContext);
            recyclerView.setAdapter(listAdapter);
            loadingData.setVisibility(View.GONE);
            if (arrayList.isEmpty()) {
                //no books to show
                textViewEmptyTitle.setVisibility(View.VISIBLE);
                buttonAdd.setVisibility(View.VISIBLE);
                // The empty-state button opens the same blank dialog as the manual FAB entry.
                buttonAdd.setOnClickListener(view -> addBookToWish(false));
            } else {
                textViewEmptyTitle.setVisibility(View.GONE);
                buttonAdd.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds and shows the add dialog; on confirm it inserts a row, then syncs and reloads.
     * fillFromScan true pre-fills author and title from the fields set by onActivityResult.
     */
    private void addBookToWish(Boolean fillFromScan) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View viewDialog = inflater.inflate(R.layout.dialog_book_to_wish, null);

        builder.setView(viewDialog);
        builder.setTitle(R.string.dialog_add_book_whislist);

        TextInputLayout layout_author = viewDialog.findViewById(R.id.book_author);
        TextInputLayout layout_title = viewDialog.findViewById(R.id.book_title);
        if (fillFromScan) {
            // requireNonNull throws NullPointerException if a TextInputLayout in the dialog layout
            // holds no EditText.
            Objects.requireNonNull(layout_author.getEditText()).setText(scannedAuthor);
            Objects.requireNonNull(layout_title.getEditText()).setText(scannedTitle);
        }
        builder.setPositiveButton(getString(R.string.add), (dialog, which) -> {

            Boolean isInsertedStatus;
            // If the bitmap conversion below fails, these initial bytes are stored as the image
            // instead.
            byte[] imageByte = "".getBytes();

            Drawable myDrawable = mContext.getDrawable(R.drawable.image_template);
            try {
                // The cast throws ClassCastException when image_template is not a BitmapDrawable.
                // The catch shows a toast and the insert still proceeds.
                Bitmap myLogo = ((BitmapDrawable) myDrawable).getBitmap();
                imageByte = Functions.getBytes(myLogo);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, R.string.error_cant_save_picture, Toast.LENGTH_LONG).show();
            }
            // Stores the typed author and title, three zeros, the text "null" twice, the image
            // bytes, 3 and 3f, and the same timestamp string twice.
            isInsertedStatus = dataBaseHelperBooks.insertBookData(Objects.requireNonNull(layout_author.getEditText()).getText().toString(), Objects.requireNonNull(layout_title.getEditText()).getText().toString(), 0, 0, 0, "null", "null", imageByte, 3, 3f, Variables.getTimeStampString(), Variables.getTimeStampString());
            // The row id is read right after the insert and before its status is checked; it is
            // the id passed to both sync paths.
            final int lastAddedRowId = dataBaseHelperBooks.getLastAddedRowId();

            if (isInsertedStatus) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // A missing "is_logged" key reads as false, so no online or offline sync happens.
                Boolean isLogedKey = sharedPrefs.getBoolean("is_logged", false);

                new MarkReadedBooks(mContext, FragmentBookAbandoned.this).execute();

                if (isLogedKey) { //Synchronise DATA
                    if (Functions.isNetworkAvailable(mContext)) {//Insert to server
                        new Sync(mContext, lastAddedRowId);
                    } else {//Insert to offline sync
                        // Without network the new row id is queued through SyncToOflline with 0 as
                        // the last argument, and the user is told to sync manually.
                        new SyncToOflline().insertBookToSync(mContext, lastAddedRowId, 0);
                        Toast.makeText(mContext, R.string.no_internet_manualy_sync, Toast.LENGTH_SHORT).show();
                    }

                }

                // The list is reloaded only after a successful insert; a failed insert leaves the
                // list unchanged and shows no message.
                new loadQuotes().execute();
            }

        });
        // A null listener makes Cancel just dismiss the dialog, with nothing inserted.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Callback of Functions.AsyncResponse, which this fragment satisfies so it can pass itself to
     * MarkReadedBooks. The body takes no action on success or booksToAdd.
     */
    @Override
    public void processFinish(boolean success, int booksToAdd) {

    }
}
