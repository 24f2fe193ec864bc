/*
 * Shows the user's to-read books and lets them add new ones, either typed by hand or filled in
 * from a barcode scan. The loadQuotes task reads every book row off the UI thread, keeps those
 * whose column 9 holds 3 and binds them to the RecyclerView, showing an empty-state message when
 * none remain. Adding goes through addBookToWish's dialog, which inserts the row, may queue it for
 * syncing and then reloads the list. The scan path runs from the ISBN button through the
 * camera-permission request to the scanner activity, and its result comes back through
 * onActivityResult.
 */
package pl.nordenex.bookshelf.books.tabs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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

/**
 * Implements Functions.AsyncResponse so it can be passed as the callback for MarkReadedBooks after
 * an insert.
 */
public class FragmentBookToRead extends Fragment implements Functions.AsyncResponse {

    private View view;
    private Context mContext;

    private DataBaseHelperBooks dataBaseHelperBooks;

    private TextView textViewEmptyTitle;
    private Button buttonAdd;

    private FloatingActionMenu fabAddBook;

    private ConstraintLayout loadingData;

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Holds the list from the latest load; it is replaced, not updated, each time loadQuotes
     * finishes.
     */
    private ArrayList<DataBooks> arrayList;

    /**
     * Request code for the camera permission, matched again in onRequestPermissionsResult.
     */
    private final int PERMISSION_CAMERA = 1;

    /**
     * Values copied from the scanner's result and used to prefill the add dialog when it is opened
     * with scanned set to true.
     */
    private String scannedTitle, scannedAuthor, scannedPagesCount;
    private Boolean doesBookExist = false;

    public FragmentBookToRead() {
        //empty constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_books_to_read_tabbed, container, false);
        mContext = view.getContext();

        initializeViews();

        // The list is loaded on view creation and loaded again in onResume, so changes made
        // elsewhere show up when the user returns.
        new loadQuotes().execute();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        //refresh data on fragment resume
        new loadQuotes().execute();
    }

    private void initializeViews() {

        dataBaseHelperBooks = new DataBaseHelperBooks(mContext);
        loadingData = view.findViewById(R.id.loadingData);
        recyclerView = view.findViewById(R.id.rvQuotes);

        linearLayoutManager = new LinearLayoutManager(view.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // With reverse layout and stack-from-end, item 0 sits at the bottom and each later item is
        // drawn above it, so the last rows read from the cursor appear at the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);

        dataBaseHelperBooks = new DataBaseHelperBooks(mContext);

        textViewEmptyTitle = view.findViewById(R.id.textViewEmptyTitle);
        buttonAdd = view.findViewById(R.id.buttonAdd);

        fabAddBook = view.findViewById(R.id.fabAddBook);
        // Turns the menu button red while the menu is open and back to the accent colour when it
        // closes, so the user can see its state.
        fabAddBook.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if(opened)
                    fabAddBook.setMenuButtonColorNormal(mContext.getResources().getColor(R.color.red));
                else
                    fabAddBook.setMenuButtonColorNormal(mContext.getResources().getColor(R.color.colorAccent));
            }
        });

        fabAddBook.setClosedOnTouchOutside(true);

        FloatingActionButton fabAddManually = view.findViewById(R.id.fabAddManually);
        // Opens an empty add dialog and closes the menu.
        fabAddManually.setOnClickListener(view -> {
            addBookToWish(false);
            fabAddBook.close(true);
        });

        FloatingActionButton fabAddByISBN = view.findViewById(R.id.fabAddByISBN);
        fabAddByISBN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Scanning needs a network connection and the camera permission. Without
                // permission it only asks for it, and onRequestPermissionsResult opens the scanner
                // once it is granted. Request code 18 ties the scanner's result to
                // onActivityResult.
                if(Functions.isNetworkAvailable(mContext)) {
                    if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED) {

                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                PERMISSION_CAMERA);

                    } else {
                        Intent intent = new Intent(mContext, ActivityBarCodeScanner.class);
                        startActivityForResult(intent, 18);
                    }
                } else {
                    Toast.makeText(mContext, getString(R.string.no_internet_connection),
                            Toast.LENGTH_LONG).show();
                }
                // Closes the menu on every branch, including the no-network toast.
                fabAddBook.close(true);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful scanner result is handled; a cancelled scan does nothing. If the
        // scanner reports no match, the user is told instead of being shown a dialog.
        if(requestCode == 18 && resultCode == Activity.RESULT_OK) {
            doesBookExist = data.getBooleanExtra("doesBookExist", false);
            if(doesBookExist) {
                scannedAuthor = data.getStringExtra("bookAuthor");
                scannedTitle = data.getStringExtra("bookTitle");
                scannedPagesCount = data.getStringExtra("pagesCount");
                if (doesBookExist) {
                    addBookToWish(true);
                }
            }
            else {
                new AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.no_book_found))
                        .setMessage(getString(R.string.no_book_found_msg))
                        .setPositiveButton("Ok", null).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Opens the scanner only when the single requested permission was granted; a denial
            // leaves the user where they were.
            case PERMISSION_CAMERA: {
                //if one permission asked, first element is permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(mContext, ActivityBarCodeScanner.class);
                    startActivityForResult(intent, 18);
                }
            }
        }
    }

    /**
     * Builds and shows the add-book dialog. When scanned is true, the author and title fields are
     * prefilled from the values saved in onActivityResult. The Add button inserts the row, starts
     * MarkReadedBooks, syncs or queues the new row when the user is logged in, and reloads the
     * list.
     */
    private void addBookToWish(Boolean scanned) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_book_to_wish, null);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(R.string.dialog_add_book_whislist);

        TextInputLayout bookAuthor = dialogView.findViewById(R.id.book_author);
        TextInputLayout bookTitle = dialogView.findViewById(R.id.book_title);

        if (scanned) {
            // requireNonNull throws if the layout's TextInputLayout has no EditText, rather than
            // failing later on a null.
            Objects.requireNonNull(bookAuthor.getEditText()).setText(scannedAuthor);
            Objects.requireNonNull(bookTitle.getEditText()).setText(scannedTitle);
        }

        dialogBuilder.setPositiveButton(getString(R.string.add), (dialogInterface, which) -> {
            // Starts as an empty array so an insert still happens with no cover if converting the
            // template image fails.
            byte[] imageCover = "".getBytes();

            Drawable noCover = mContext.getDrawable(R.drawable.image_template);

            try {
                imageCover = Functions.getBytes(((BitmapDrawable) noCover).getBitmap());
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, R.string.error_cant_save_picture,
                        Toast.LENGTH_LONG).show();
            }

            // Every book added here gets a zero for each of the three int fields, the text "null"
            // for both string fields, the template cover, 3 and 3f, and the current timestamp
            // twice. The 3 follows the cover in the same order the loader reads columns 8 and 9,
            // which is why new books show up on this tab.
            boolean isInserted = dataBaseHelperBooks.insertBookData(
                    Objects.requireNonNull(bookAuthor.getEditText()).getText().toString(),
                    Objects.requireNonNull(bookTitle.getEditText()).getText().toString(),
                    0,
                    0,
                    0,
                    "null",
                    "null",
                    imageCover,
                    3,
                    3f,
                    Variables.getTimeStampString(),
                    Variables.getTimeStampString());

            // Read before the insert result is checked, so the id is only used when isInserted is
            // true.
            int lastRowId = dataBaseHelperBooks.getLastAddedRowId();

            if (isInserted) {
                //check if need to sync
                boolean isLogged =
                        PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_logged", false);

                // Runs with this fragment as its callback; the result is ignored in processFinish.
                new MarkReadedBooks(mContext, this).execute();

                if(isLogged) {
                    if(Functions.isNetworkAvailable(mContext)) {
                        // When logged in, an online device syncs the new row at once, while an
                        // offline one queues it by row id for a later manual sync.
                        new Sync(mContext, lastRowId);
                    } else {
                        new SyncToOflline().insertBookToSync(mContext, lastRowId, 0);
                        Toast.makeText(mContext,
                                R.string.no_internet_manualy_sync, Toast.LENGTH_SHORT).show();
                    }
                }
                new loadQuotes().execute();
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.cancel), null);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void processFinish(boolean response, int markedBooksCount) {
        //nothing to do
    }

    /**
     * An inner, non-static task: it reaches the fragment's views and database helper directly, and
     * the lint warning about holding the fragment is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class loadQuotes extends AsyncTask<Void, Void, Void> {
        private ArrayList<DataBooks> books;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the query, so the loading overlay shows while the
            // database is read.
            loadingData.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            books = new ArrayList<>();
            // Reads all books and keeps only rows whose column 9 equals 3. A row whose column 11
            // is not a number string would throw in Long.valueOf.
            Cursor cursor = dataBaseHelperBooks.getAllBooksData();
            while (cursor.moveToNext()) {

                if (cursor.getInt(9) == 3) {
                    books.add(new DataBooks(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getInt(3),
                            cursor.getInt(4),
                            cursor.getInt(5),
                            cursor.getString(6),
                            cursor.getString(7),
                            cursor.getBlob(8),
                            cursor.getInt(9),
                            cursor.getFloat(10),
                            Long.valueOf(cursor.getString(11))));
                }
            }

            // The helper and cursor are closed after every load; the next load or insert uses the
            // same helper object again.
            dataBaseHelperBooks.close();
            cursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Back on the UI thread, a new adapter is built from the fresh list each time instead
            // of updating the old one.
            arrayList = books;
            ListAdapterBooksToRead readyAdapter = new ListAdapterBooksToRead(arrayList, mContext);
            recyclerView.setAdapter(readyAdapter);

            loadingData.setVisibility(View.GONE);

            // With no matching books, the empty-state text and an add button appear. The button
            // opens the same manual dialog as the floating menu.
            if(arrayList.isEmpty()) {
                textViewEmptyTitle.setVisibility(View.VISIBLE);
                buttonAdd.setVisibility(View.VISIBLE);
                buttonAdd.setOnClickListener(view -> addBookToWish(false));
            } else {
                textViewEmptyTitle.setVisibility(View.GONE);
                buttonAdd.setVisibility(View.GONE);
            }
        }
    }
}
