/*
 * Runs the screen for adding a new book to the local book database or editing an existing row.
 * onCreate reads intent extras to pick a mode: edit mode fills the form through loadData, while
 * add mode presets the read-state switch and can launch the barcode scanner once camera permission
 * is granted. Switch listeners and date-picker callbacks set shared fields (isInRead, notFullDate,
 * startDate, endDate and the verify/clicked flags) that saveData later checks and writes through
 * DataBaseHelperBooks. After a successful write, MarkReadedBooks calls back into processFinish,
 * which closes the screen, and a sync runs if the user is logged in. Picked images and scanner
 * results come back through onActivityResult.
 */
package pl.nordenex.bookshelf.books;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.rafaelbarbosatec.archivimentview.AchievementView;
import com.rafaelbarbosatec.archivimentview.iterface.ShowListern;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.sync.AsyncAddBookByISBN;
import pl.nordenex.bookshelf.sync.Sync;
import pl.nordenex.bookshelf.sync.SyncToOflline;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.MarkReadedBooks;
import pl.nordenex.bookshelf.utils.Variables;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

/**
 * Implements ImagePickerCallback so picked images arrive in onImagesChosen or onError, and
 * Functions.AsyncResponse so MarkReadedBooks can report back through processFinish after a save.
 */
public class ActivityAddBook extends AppCompatActivity implements ImagePickerCallback, Functions.AsyncResponse {

    /**
     * The two permission codes tell the storage and camera requests apart in
     * onRequestPermissionsResult; REQUEST_CODE_BARCODE_SCANNER matches the scanner's reply in
     * onActivityResult.
     */
    private final static int PERMISSION_STORAGE = 0;
    private final static int PERMISSION_CAMERA = 1;
    private final static int REQUEST_CODE_BARCODE_SCANNER = 18;
    /**
     * Both date listeners are final and are assigned in the constructor, before any view exists;
     * they only touch views once a dialog calls them.
     */
    final DatePickerDialog.OnDateSetListener dateStart;
    final DatePickerDialog.OnDateSetListener dateEnd;
    private EditText editTextAddAuthor;
    private TextInputLayout editTextAddTitleLayout;
    private TextInputLayout editTextAddPagesCount;
    private TextInputLayout editTextAddCurrentPagesCount;
    private EditText editTextAddTitle;
    private Button buttonStartDate;
    private Button buttonEndDate;
    private ImageView imageViewBookThumbnali;
    private ImagePicker imagePicker;
    private DataBaseHelperBooks dataBaseHelperBooks;
    private Switch switchOnlyMonth;
    private Switch switchReadState;
    private Calendar myCalendar;
    private SimpleDateFormat simpleDateFormat;
    /**
     * Set by the read-state switch listener, written to the database as is, and used by saveData
     * to choose which fields to validate.
     */
    private int isInRead = 0; // 1 - currently reading, 0 - finished
    private RelativeLayout rlCurrentPage;
    private String pickerPath;
    /**
     * Holds the literal text "null" until a date is picked; saveData writes it unchanged, and
     * loadData treats "null" as "no date set".
     */
    private String startDate = "null";
    private String endDate = "null";
    /**
     * editMode, opeenFromReaded and openScanner come from intent extras; notFullDate follows the
     * month-only switch; startClicked and endClicked turn true once a date callback has run.
     */
    private Boolean editMode = false, notFullDate = false, opeenFromReaded = true, openScanner = false, doesBookExist = false,
            endClicked = false, startClicked = false;
    private Context mContext;
    private RatingBar ratingBar;
    private TextView tvRateBook;
    private AchievementView achievementView;
    /**
     * Filled from the barcode scanner's result intent; ISBN is also reused when the user offers a
     * missing book in dialogAddBookToDatabase.
     */
    private String scannedAuthor, scannedTitle, ISBN, scannedPagesCount;
    /**
     * In edit mode this is the row id from the intent; after an insert it is replaced by the last
     * inserted row id, so the sync step targets the new row.
     */
    private int selectedIdToEdit;
    /**
     * Both start as "zaq" and are overwritten with the picked date; saveData compares them with
     * "zaq" to tell whether the user picked a date in add mode.
     */
    private String endTimeVerify = "zaq";
    private String startTimeVerify = "zaq";
    private InterstitialAd mInterstitialAd;


    /**
     * The callbacks write the chosen day into the shared myCalendar, so the next picker opens on
     * the last chosen date. monthOfYear is zero-based like Calendar.MONTH, so index 0 becomes "01"
     * in the yyyy-MM-dd text shown on the button.
     */
    public ActivityAddBook() {
        dateStart = (view, year, monthOfYear, dayOfMonth) -> {
            // Replaces the locale-aware formatter made in initializeViews with one that uses the
            // default format locale.
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            startDate = simpleDateFormat.format(myCalendar.getTime());
            buttonStartDate.setText(startDate);
            startTimeVerify = startDate;
            startClicked = true;
        };
        dateEnd = (view, year, monthOfYear, dayOfMonth) -> {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            endDate = simpleDateFormat.format(myCalendar.getTime());
            buttonEndDate.setText(endDate);
            endTimeVerify = endDate;
            endClicked = true;
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // pick up the dark style.
        if (ThemeHelper.isDarkThemeEnabled(this)) setTheme(R.style.AppThemeDark_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_main);
        mContext = this;
        AdView mAdView = findViewById(R.id.adView);
        // The banner is hidden when both Functions checks pass; otherwise it is shown and an ad
        // request is sent.
        if (Functions.isAppInstalled(mContext) && Functions.verifyInstallerId(mContext))
        {
            mAdView.setVisibility(View.GONE);
        }
        else {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        // The interstitial is loaded up front so that loadAddFull has a ready ad after a save or
        // when the screen is destroyed.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        dataBaseHelperBooks = new DataBaseHelperBooks(mContext); // connecting with database
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar runs on the line above, so the action bar exists here and the up
        // arrow then arrives in onOptionsItemSelected as android.R.id.home.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Views must be looked up before listeners() runs, because every listener is attached to
        // one of these fields.
        initializeViews();
        listeners();
        // Without extras, requireNonNull throws on the first read and the catch keeps every
        // default: add mode, read switch on, id 0, no scanner. A missing "id" key yields 0.
        try {
            editMode = Objects.requireNonNull(getIntent().getExtras()).getBoolean("edit_mode", false);
            opeenFromReaded = Objects.requireNonNull(getIntent().getExtras()).getBoolean("opened_from", true);
            selectedIdToEdit = Objects.requireNonNull(getIntent().getExtras()).getInt("id");
            openScanner = Objects.requireNonNull(getIntent().getExtras()).getBoolean("open_with_scanner", false);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        if (editMode) {
            loadData();
        } else {
            // Setting the switch goes through the listener from listeners() when the state
            // changes, so visibility and isInRead follow it.
            switchReadState.setChecked(opeenFromReaded);
            if (openScanner) {
                // Without camera permission, a request is made and the scanner is started later
                // from onRequestPermissionsResult once access is granted.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ActivityAddBook.this,
                            new String[]{Manifest.permission.CAMERA},
                            PERMISSION_CAMERA);
                } else {
                    Intent intent = new Intent(this, ActivityBarCodeScanner.class);
                    startActivityForResult(intent, REQUEST_CODE_BARCODE_SCANNER);
                }
            }
        }
    }

    /**
     * Called only after storage permission is confirmed. The chosen file comes back through
     * onActivityResult, which passes it to the picker, and then through onImagesChosen with
     * generated thumbnails.
     */
    private void setUpPicker() {
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(this);
        imagePicker.shouldGenerateThumbnails(true);
        imagePicker.pickImage();
    }

    /**
     * Author and title are kept as the inner EditTexts, while the two page-count fields stay
     * TextInputLayouts so that saveData can set error messages on them.
     */
    private void initializeViews() {
        switchReadState = findViewById(R.id.switchReadState);
        editTextAddAuthor = ((TextInputLayout) findViewById(R.id.editTextAddAuthor)).getEditText();
        editTextAddTitleLayout = findViewById(R.id.editTextAddTitle);
        editTextAddTitle = editTextAddTitleLayout.getEditText();
        editTextAddPagesCount = findViewById(R.id.editTextAddPagesCount);
        editTextAddCurrentPagesCount = findViewById(R.id.editTextAddCurrentPagesCount);
        buttonStartDate = findViewById(R.id.buttonStartDate);
        buttonEndDate = findViewById(R.id.buttonEndDate);
        imageViewBookThumbnali = findViewById(R.id.imageViewBookThumbnali);
        myCalendar = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        rlCurrentPage = findViewById(R.id.relativeCurrentPage);
        switchOnlyMonth = findViewById(R.id.switchOnlyMonth);
        ratingBar = findViewById(R.id.ratingBar);
        tvRateBook = findViewById(R.id.tvRateBook);
        achievementView = findViewById(R.id.achievementView);
    }

    private void listeners() {
        // Checked means "currently reading": the current-page row is shown, and the end date,
        // month-only switch and rating are hidden. Month-only is also forced off, so notFullDate
        // cannot stay true while reading.
        switchReadState.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                rlCurrentPage.setVisibility(View.VISIBLE); // showing current book page
                buttonEndDate.setVisibility(View.GONE);
                isInRead = 1;
                switchOnlyMonth.setChecked(false);
                notFullDate = false;
                switchOnlyMonth.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                tvRateBook.setVisibility(View.GONE);
            } else {
                rlCurrentPage.setVisibility(View.GONE);
                buttonEndDate.setVisibility(View.VISIBLE);
                switchOnlyMonth.setVisibility(View.VISIBLE);
                ratingBar.setVisibility(View.VISIBLE);
                tvRateBook.setVisibility(View.VISIBLE);
                isInRead = 0;
            }
        });
        // Keeps the label in step with the bar, e.g. a rating of 3.5 appends " 3.5" to the
        // rate-book text.
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> tvRateBook.setText(getString(R.string.rate_book) + " " + rating));
        // Month-only hides the start-date button. notFullDate then makes the end-date button open
        // a month picker, sets the only-month flag to 1 on save and lets an add skip the
        // start-date check.
        switchOnlyMonth.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) buttonStartDate.setVisibility(View.GONE);
            else buttonStartDate.setVisibility(View.VISIBLE);
            notFullDate = isChecked;
        });
        // The dialog opens on myCalendar's current values, and setMaxDate blocks any day after
        // today.
        buttonStartDate.setOnClickListener(v -> {
            DatePickerDialog dpd = new DatePickerDialog(mContext, dateStart, myCalendar.get(Calendar.YEAR), myCalendar
                    .get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
            dpd.getDatePicker().setMaxDate(System.currentTimeMillis());
            dpd.show();
        });
        buttonEndDate.setOnClickListener(v -> {
            // Month-only mode opens on the current month with day 1. The callback forces the day
            // to 1, so picking month index 4 stores the year followed by "-05-01".
            if (notFullDate) { // to add only month
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                DatePickerDialog dateStartNOTFULL = new DatePickerDialog(mContext, DatePickerDialog.THEME_HOLO_DARK, (view, year_2, monthOfYear, dayOfMonth) -> {
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    myCalendar.set(Calendar.YEAR, year_2);
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    endDate = simpleDateFormat.format(myCalendar.getTime());
                    buttonEndDate.setText(endDate);
                    endTimeVerify = endDate;
                    endClicked = true;
                }, year, month, 1);
                dateStartNOTFULL.getDatePicker().setMaxDate(System.currentTimeMillis()); // not more that today
                try {
                    // Looks up the platform's "day" view id to hide the day spinner in the
                    // holo-style picker. Any exception here is caught and reported with a toast,
                    // and the dialog still opens with the day field visible.
                    int day = Resources.getSystem().getIdentifier("day", "id", "android");
                    dateStartNOTFULL.getDatePicker().findViewById(day).setVisibility(View.GONE);
                } catch (Exception e) {
                    e.fillInStackTrace();
                    Toast.makeText(mContext, "Error, please contanct with developer", Toast.LENGTH_SHORT).show();
                }
                dateStartNOTFULL.show();
            } else { // to add full date
                DatePickerDialog dpd = new DatePickerDialog(mContext, dateEnd, myCalendar.get(Calendar.YEAR), myCalendar
                        .get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                dpd.getDatePicker().setMaxDate(System.currentTimeMillis());
                dpd.show();
            }
        });
        // Both read and write storage access are needed before the picker opens. Below API 23
        // without them, the click does nothing.
        imageViewBookThumbnali.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                setUpPicker();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE);
            }
        });
    }

    /**
     * Cursor columns as read here: 1 title, 2 author, 3 page count, 4 current page, 5 only-month
     * flag, 6 start date, 7 end date, 8 image blob, 9 is-in-read, 10 rating. If no row matches,
     * the form stays empty.
     */
    private void loadData() {
        Cursor cursor = dataBaseHelperBooks.getOneBooksData(selectedIdToEdit);
        if (cursor.moveToFirst()) {
            editTextAddTitle.setText(cursor.getString(1));
            editTextAddAuthor.setText(cursor.getString(2));
            ratingBar.setRating(cursor.getFloat(10));
            byte[] byteArray = cursor.getBlob(8);
            Glide.with(mContext).load(byteArray).into(imageViewBookThumbnali);
            int pagesCount = cursor.getInt(3);
            // A row counts as "currently reading" when its flag is 1 or its page count is 0.
            if (cursor.getInt(9) == 1 || pagesCount == 0) {
                switchReadState.setChecked(true);
                rlCurrentPage.setVisibility(View.VISIBLE);
                buttonEndDate.setVisibility(View.GONE);
                editTextAddCurrentPagesCount.getEditText().setText(String.valueOf(cursor.getInt(4)));
            } else {
                if (cursor.getInt(5) == 1) {
                    switchOnlyMonth.setChecked(true);
                    buttonStartDate.setVisibility(View.GONE);
                }
                String endDate = cursor.getString(7);
                // The raw stored value goes into the field, so saving without picking a new date
                // keeps the old one. Only the button label swaps "null" for the placeholder text.
                this.endDate = endDate;
                if (endDate.equals("null"))
                    endDate = getString(R.string.date_end_all_caps);
                buttonEndDate.setText(endDate);
            }
            String startDate = cursor.getString(6);
            this.startDate = startDate;
            if (startDate.equals("null"))
                startDate = getString(R.string.date_start);
            buttonStartDate.setText(startDate); // load start date
            editTextAddPagesCount.getEditText().setText(String.valueOf(cursor.getInt(3)));
            // A stored count of 0 leaves the field empty, so saveData rejects the save until the
            // user types a count.
            if (pagesCount == 0) {
                Objects.requireNonNull(editTextAddPagesCount.getEditText()).getText().clear();
            }
        }
        cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_dialog_addbook, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save inserts or updates depending on editMode. Up closes straight away when author,
        // title and page count are all empty; otherwise a dialog asks before discarding.
        switch (item.getItemId()) {
            case R.id.action_save:
                saveData(editMode);
                return true;
            case android.R.id.home: // strzalka
                if (Functions.isEmpty(editTextAddAuthor) && Functions.isEmpty(editTextAddTitle) &&
                        Functions.isEmpty(Objects.requireNonNull(editTextAddPagesCount.getEditText()))) {
                    finish();
                } else {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
                    builderSingle.setMessage(R.string.edit_reject_changes_title);
                    builderSingle.setPositiveButton(getString(R.string.reject), (dialog, which) -> finish());
                    builderSingle.setNegativeButton(getString(R.string.cancel), null);
                    builderSingle.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Author, title and page count are required in both modes. Only add mode enforces the date and
     * page rules; edit mode goes straight to writing the row.
     */
    private void saveData(Boolean check) { // check true - edit mode, false - normal
        int startTimeOnlyMonth = 0, currentPages;

        if (!Functions.isEmpty(editTextAddAuthor) && !Functions.isEmpty(editTextAddTitle) && !Functions.isEmpty(Objects.requireNonNull(editTextAddPagesCount.getEditText()))) {
            // A count of 1200 or more only puts an error on the field; the save still continues
            // below.
            if (Integer.valueOf(editTextAddPagesCount.getEditText().getText().toString()) >= 1200) {
                editTextAddPagesCount.setErrorEnabled(true);
                editTextAddPagesCount.setError(getResources().getString(R.string.activity_add_book_error_adding_long_book));
            } else {
                editTextAddPagesCount.setErrorEnabled(false);
                editTextAddPagesCount.setError("");
            }
            byte[] imageInByte = "ajj".getBytes();
            // Month-only mode is stored as the only-month flag 1; otherwise it stays 0.
            if (notFullDate) {
                startTimeOnlyMonth = 1;
            }
            if (!check) { // check if is adding new values and not editing existing
                // A start date is required unless month-only is on. With month-only on, a finished
                // book needs only the end date.
                if (startTimeOnlyMonth == 0 && startTimeVerify.equals("zaq")) {
                    Toast.makeText(mContext, R.string.addbook_select_start_date, Toast.LENGTH_LONG).show();
                    return;
                }

                // Reading branch: an empty or non-digit current page becomes 0 with a warning but
                // no return; the page count is parsed the same way.
                if (isInRead == 1) {
                    editTextAddCurrentPagesCount.setErrorEnabled(false);
                    editTextAddCurrentPagesCount.setError("");

                    if (!editTextAddCurrentPagesCount.getEditText().getText().toString().equals("") &&
                            TextUtils.isDigitsOnly(editTextAddCurrentPagesCount.getEditText().getText().toString())) {
                        currentPages = Integer.valueOf(Objects.requireNonNull(editTextAddCurrentPagesCount.getEditText()).getText().toString());
                    } else {
                        currentPages = 0;
                        editTextAddCurrentPagesCount.setErrorEnabled(true);
                        editTextAddCurrentPagesCount.setError(getString(R.string.are_you_sure));
                    }

                    int pagesCount;
                    if (!editTextAddPagesCount.getEditText().getText().toString().equals("") &&
                            TextUtils.isDigitsOnly(editTextAddPagesCount.getEditText().getText().toString())) {
                        pagesCount = Integer.valueOf(editTextAddPagesCount.getEditText().getText().toString());
                    } else {
                        pagesCount = 0;
                        editTextAddPagesCount.setErrorEnabled(true);
                        editTextAddPagesCount.setError(getString(R.string.are_you_sure));
                    }
                    // The current page must be below the total. A current page of 300 with a total
                    // of 300 is rejected, and so are 0 and 0.
                    if (currentPages >= pagesCount) {
                        editTextAddCurrentPagesCount.setErrorEnabled(true);
                        editTextAddCurrentPagesCount.setError(getString(R.string.are_you_sure));
                        return;
                    }
                    // This checks startClicked as well as the earlier startTimeVerify test;
                    // dateStart sets both.
                    if (!startClicked) {
                        Toast.makeText(mContext, R.string.addbook_select_start_date, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    // A finished book must have an end date picked in add mode.
                    if (endTimeVerify.equals("zaq")) {
                        Toast.makeText(mContext, R.string.addbook_select_end_date, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            // Converts the displayed thumbnail to bytes. If the drawable is missing or not a
            // BitmapDrawable, the exception is caught, a toast is shown, and the save continues
            // with the initial byte array.
            try {
                BitmapDrawable drawable = (BitmapDrawable) imageViewBookThumbnali.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                imageInByte = Functions.getBytes(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, R.string.error_cant_save_picture, Toast.LENGTH_LONG).show();
            }

            // The current page is read again from its field in both modes; an empty field stores
            // 0. In edit mode this is the only place it is parsed.
            currentPages = 0; // default
            if (editTextAddCurrentPagesCount.getEditText().getText().toString().length() >= 1) {
                currentPages = Integer.valueOf(editTextAddCurrentPagesCount.getEditText().getText().toString());
            }
            boolean isInserted = false;
            // Insert and update write the startDate and endDate fields ("null" if never picked or
            // not set in the edited row).
            if (!check) {
                // The timestamp is passed twice on insert. The new row's id is then read back into
                // selectedIdToEdit for the sync step.
                isInserted = dataBaseHelperBooks.insertBookData(editTextAddTitle.getText().toString(), // Title
                        editTextAddAuthor.getText().toString(), //Author
                        Integer.valueOf(editTextAddPagesCount.getEditText().getText().toString()), //Pages Count
                        currentPages, // Current page
                        startTimeOnlyMonth, //only month
                        startDate,
                        endDate,
                        imageInByte, //byte image
                        isInRead, // is in read
                        ratingBar.getRating(),
                        Variables.getTimeStampString(),
                        Variables.getTimeStampString());
                selectedIdToEdit = dataBaseHelperBooks.getLastAddedRowId();
            } else {
                // The update writes the same fields to the edited row with a single timestamp.
                isInserted = dataBaseHelperBooks.updateBookData(selectedIdToEdit, editTextAddTitle.getText().toString(), // Title
                        editTextAddAuthor.getText().toString(), //Author
                        Integer.valueOf(editTextAddPagesCount.getEditText().getText().toString()), //Pages Count
                        currentPages,
                        startTimeOnlyMonth, //only month
                        startDate,
                        endDate,
                        imageInByte, //byte image
                        isInRead,
                        ratingBar.getRating(),
                        Variables.getTimeStampString());
            }
            if (isInserted) {
                boolean isLogged = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_logged", false);
                // MarkReadedBooks reports back through processFinish, which closes the screen
                // either right away or after the achievement animation.
                new MarkReadedBooks(mContext, this).execute();
                // Logged-in users are synced at once when a network is available; otherwise the
                // row id is queued through SyncToOflline with 0 and the user is told to sync by
                // hand.
                if (isLogged) {
                    System.out.println("selectedIdToEdit = " + selectedIdToEdit);
                    if (Functions.isNetworkAvailable(mContext)) {
                        new Sync(mContext, selectedIdToEdit);
                    } else {
                        new SyncToOflline().insertBookToSync(mContext, selectedIdToEdit, 0);
                        Toast.makeText(mContext, R.string.no_internet_manualy_sync, Toast.LENGTH_SHORT).show();
                    }
                }
                Intent returnIntent = new Intent();
                // The caller receives RESULT_OK with the data Uri "true" as the sign that a book
                // was saved.
                returnIntent.setData(Uri.parse("true"));
                setResult(Activity.RESULT_OK, returnIntent);
               if (!Functions.isRewarded(mContext)) loadAddFull();
            }
        } else {
            Toast.makeText(mContext, R.string.error_fill_all, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same skip check as the banner. After the ad closes, a new one is requested so a
     * later call can show it; if none is loaded yet, the call only logs.
     */
    private void loadAddFull()
    {
        if (Functions.isAppInstalled(mContext) && Functions.verifyInstallerId(mContext)) return;
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    /**
     * Only the first chosen image is used. Its small thumbnail is loaded when the path exists and
     * the activity is still alive.
     */
    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        // Display images
        ChosenImage chosenImage = images.get(0);
        if (chosenImage.getThumbnailSmallPath() != null & !isDestroyed())
            Glide.with(mContext).load(Uri.fromFile(new File(chosenImage.getThumbnailSmallPath()))).into(imageViewBookThumbnali);
    }

    /**
     * Any picker failure is shown only as a generic toast; the message text is not used.
     */
    @Override
    public void onError(String s) {
        Toast.makeText(mContext, "ERROR", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If imagePicker is null here, a new picker is built with this callback before submit, so
        // the result still reaches onImagesChosen.
        if (resultCode == Activity.RESULT_OK && requestCode == Picker.PICK_IMAGE_DEVICE) { // image picked from device
            if (imagePicker == null) {
                imagePicker = new ImagePicker(this);
                imagePicker.setImagePickerCallback(this);
            }
            imagePicker.submit(data);
        }
        // The scanner returns the ISBN and whether the book was found. A found book fills the form
        // when the screen was opened for scanning; otherwise a dialog offers to add the book.
        if (requestCode == REQUEST_CODE_BARCODE_SCANNER && resultCode == Activity.RESULT_OK) {
            doesBookExist = data.getBooleanExtra("doesBookExist", false);
            ISBN = data.getStringExtra("isbn");
            if (doesBookExist) {
                scannedAuthor = data.getStringExtra("bookAuthor");
                scannedTitle = data.getStringExtra("bookTitle");
                scannedPagesCount = data.getStringExtra("pagesCount");
                if (openScanner && doesBookExist) {
                    editTextAddTitle.setText(scannedAuthor);
                    editTextAddAuthor.setText(scannedTitle);
                    Objects.requireNonNull(editTextAddPagesCount.getEditText()).setText(scannedPagesCount);
                }
            } else {
                new AlertDialog.Builder(mContext).setTitle(getString(R.string.no_book_found)).setMessage(getString(R.string.no_book_found_msg)).setPositiveButton(getString(R.string.add_book_to_database), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogAddBookToDatabase();
                    }
                }).setNegativeButton("Ok", null).show();
            }
        }
    }

    /**
     * Collects title, author and page count for the scanned ISBN and hands them to
     * AsyncAddBookByISBN. All four fields must be non-empty; otherwise a toast is shown and
     * nothing is sent.
     */
    private void dialogAddBookToDatabase() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_add_book_to_base_isbn, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(getString(R.string.add_book_to_database));
        TextInputEditText tieISBN = dialogView.findViewById(R.id.tieISBN);
        TextInputEditText tieBookAuthor = dialogView.findViewById(R.id.tieBookAuthor);
        TextInputEditText tieBookTitle = dialogView.findViewById(R.id.tieBookTitle);
        TextInputEditText tiePagesCount = dialogView.findViewById(R.id.tiePagesCount);
        tieISBN.setText(ISBN);
        dialogBuilder.setPositiveButton(mContext.getString(R.string.save), (dialog, whichButton) -> {
            if (!Objects.equals(tieBookAuthor.getText().toString(), "")
                    && !Objects.equals(tieISBN.getText().toString(), "")
                    && !Objects.equals(tieBookTitle.getText().toString(), "")
                    && !(Objects.equals(tiePagesCount.getText().toString(), ""))) {
                // The request carries the ISBN kept from the scan along with the typed title,
                // author and page count.
                new AsyncAddBookByISBN(mContext, ISBN, tieBookTitle.getText().toString(),
                        tieBookAuthor.getText().toString(), tiePagesCount.getText().toString()).execute();
            } else {
                Toast.makeText(mContext, getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show();
            }

        });
        dialogBuilder.setNegativeButton(mContext.getString(R.string.cancel), null);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) { // when permission is granted - continue
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setUpPicker();
                } else
                    Toast.makeText(mContext, R.string.rejcect_permission, Toast.LENGTH_LONG).show();
                break;
            case PERMISSION_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, ActivityBarCodeScanner.class);
                    startActivityForResult(intent, REQUEST_CODE_BARCODE_SCANNER);
                }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen also tries to show the interstitial unless the user is rewarded, so a
        // save can be followed by a second attempt here.
        if (!Functions.isRewarded(mContext)) loadAddFull();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        out.putString("picker_path", pickerPath);
        super.onSaveInstanceState(out);
    }


    /**
     * When starting is true, an achievement with the rank's name is shown and the screen finishes
     * once it ends; otherwise the screen finishes at once.
     */
    @Override
    public void processFinish(boolean starting, int rang) {
        if(starting)
        {
            achievementView.setTitle(getString(R.string.congrats));
            achievementView.setMensage(getString(Functions.getRangName(rang)));
            achievementView.show();
            achievementView.setShowListern(new ShowListern() {
                @Override
                public void start() {

                }

                @Override
                public void show() {

                }

                @Override
                public void dimiss() {

                }

                @Override
                public void end() {
                    finish();
                }
            });
        } else finish();
    }
}
