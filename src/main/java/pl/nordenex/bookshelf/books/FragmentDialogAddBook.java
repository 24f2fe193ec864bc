/*
 * Shows a form dialog for adding a new book or editing a stored one, and writes it through
 * DataBaseHelperBooks. onCreateView finds the views, then registers listeners, then either loads
 * the row named by the "id" argument or presets the read switch. The listeners keep isInRead,
 * notFullDate, startDate and endDate in step with the switches and date pickers. A thumbnail tap
 * checks permissions, opens the image picker and shows the chosen image. The save menu action
 * validates these fields, converts the thumbnail to bytes, inserts or updates the row, and starts
 * a sync when the user is logged in.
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.sync.Sync;
import pl.nordenex.bookshelf.sync.SyncToOflline;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.Variables;

public class FragmentDialogAddBook extends DialogFragment implements View.OnLayoutChangeListener, ImagePickerCallback {

    private View rootView;
    private Context mContext;
    /**
     * startClicked is set only by the start-date picker and is required before a new in-read book
     * can be saved; endClicked is set by both end-date pickers.
     */
    private boolean startClicked, endClicked;
    private Switch switchReadState, switchOnlyMonth;
    private TextInputLayout editTextAddAuthorLayout, editTextAddTitleLayout, editTextAddPagesCount, editTextAddCurrentPagesCount;
    private EditText editTextAddTitle, editTextAddAuthor;
    /**
     * 1 while the read switch is checked and 0 otherwise, stored as the row's in-read flag.
     */
    private int isInRead = 0;
    private Button buttonStartDate, buttonEndDate;
    DatePickerDialog.OnDateSetListener dateEnd, dateStart;
    private ImageView imageViewBookThumbnali;
    private Calendar myCalendar;
    private SimpleDateFormat simpleDateFormat;
    private int selectedIdToEdit;
    /**
     * Kept as the text "null" until a picker sets a date; loadData compares against "null" to show
     * a placeholder label instead.
     */
    private String startDate = "null", endDate = "null";
    /**
     * editMode chooses update over insert in saveData; notFullDate mirrors the month-only switch;
     * opeenFromReaded is the initial read-switch state for a new book.
     */
    private Boolean editMode = false, notFullDate = false, opeenFromReaded = true;
    private ImagePicker imagePicker;
    /**
     * Only saved to and restored from the instance state bundle.
     */
    private String pickerPath;
    private RatingBar ratingBar;
    private TextView tvRateBook;
    private DataBaseHelperBooks dataBaseHelperBooks;
    private RelativeLayout rlCurrentPage;
    /**
     * Stays "zaq" until an end date is picked. saveData refuses a new finished book while it
     * still holds this value.
     */
    private String dateEndVeryfy = "zaq";
    /**
     * Set by the host and called after the dialog is dismissed.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            this.onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_fragment_add_book, container, false);
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppThemeDialogFragment);
        mContext = rootView.getContext();
        dataBaseHelperBooks = new DataBaseHelperBooks(mContext);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) Objects.requireNonNull(getActivity())).setSupportActionBar(toolbar);

        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }
        Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).setDisplayShowHomeEnabled(true);
        Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).setTitle("Dodaj książkę");
        toolbar.setBackgroundColor(Objects.requireNonNull(getContext()).getResources().getColor(R.color.colorPrimary2));
        setHasOptionsMenu(true);
        // initializeViews must run before listeners, because the listeners dereference the view
        // fields it assigns.
        initializeViews();
        // Listeners are registered before loadData or setChecked below, so those setChecked calls
        // fire the switch listeners and set isInRead and notFullDate. A switch listener fires only
        // when its checked state actually changes.
        listeners();

        // When no arguments were passed, getArguments() returns null and the exception is
        // swallowed, so the field defaults hold: add mode, read switch on, id 0.
        try {
            editMode = getArguments().getBoolean("edit_mode", false);
            opeenFromReaded = getArguments().getBoolean("opened_from", true);
            selectedIdToEdit = getArguments().getInt("id");
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        if (editMode) {
            loadData();
        } else {
            switchReadState.setChecked(opeenFromReaded);
        }


        return rootView;
    }


    private void loadData() {

        // Column positions used here match the insert order in saveData: 1 title, 2 author, 3
        // total pages, 4 current page, 5 month-only flag, 6 start date, 7 end date, 8 image bytes,
        // 9 in-read flag, 10 rating.
        Cursor cursor = dataBaseHelperBooks.getOneBooksData(selectedIdToEdit);
        if (cursor.moveToFirst()) {

            editTextAddTitle.setText(cursor.getString(1));
            editTextAddAuthor.setText(cursor.getString(2));
            ratingBar.setRating(cursor.getFloat(10));

            Bitmap imageToLoad = Functions.getImage(cursor.getBlob(8));
            imageViewBookThumbnali.setImageBitmap(imageToLoad);
            // For an in-read row the end date and month-only switch are left untouched, so endDate
            // keeps its "null" default.
            if (cursor.getInt(9) == 1) //InRead
            {
                switchReadState.setChecked(true);
                rlCurrentPage.setVisibility(View.VISIBLE);
                buttonEndDate.setVisibility(View.GONE);
                editTextAddCurrentPagesCount.getEditText().setText(cursor.getInt(4) + "");
            } else {
                if (cursor.getInt(5) == 1) //notFullDate
                {
                    // Checking the switch fires its listener, which sets notFullDate to true and
                    // hides the start button again.
                    switchOnlyMonth.setChecked(true);
                    buttonStartDate.setVisibility(View.GONE);
                }
                endDate = cursor.getString(7);
                String zadData = cursor.getString(7).equals("null") ? "DATA ZAKOŃCZENIA" : cursor.getString(7);
                buttonEndDate.setText(zadData);
            }
            // Start date is restored for both read states; a stored "null" shows the placeholder
            // label instead of a date.
            startDate = cursor.getString(6);
            String startData = cursor.getString(6).equals("null") ? "DATA ROZPOCZĘCIA" : cursor.getString(6);
            buttonStartDate.setText(startData);
            editTextAddPagesCount.getEditText().setText(cursor.getInt(3) + "");
        }
    }

    private void listeners() {
        switchReadState.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Hides the keyboard so the views toggled below are not covered by it.
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            if (isChecked) {
                rlCurrentPage.setVisibility(View.VISIBLE);
                buttonEndDate.setVisibility(View.GONE);
                isInRead = 1;
                // Leaving month-only mode here makes its listener show the start-date button again
                // before that switch is hidden.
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
        // Updates the label with the current rating after every change.
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> tvRateBook.setText("Oceń książkę: " + rating));
        switchOnlyMonth.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                buttonStartDate.setVisibility(View.GONE);
            } else {
                buttonStartDate.setVisibility(View.VISIBLE);
            }
            notFullDate = isChecked;
        });
        // The start and end pickers share myCalendar, so each opens at whichever date was picked
        // last.
        buttonStartDate.setOnClickListener(view -> new DatePickerDialog(mContext, dateStart,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show());


        buttonEndDate.setOnClickListener(view -> {
            // In month-only mode only the year and month matter: the callback forces the day to 1,
            // so the stored date always ends in "-01".
            if (notFullDate) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);

                // Calendar months are 0-based while the "MM" pattern prints 1-based, so a picked
                // month value of 2 is formatted as "03".
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, DatePickerDialog.THEME_HOLO_DARK, (datePicker, mYear, mMonth, mDay) -> {
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    myCalendar.set(Calendar.YEAR, mYear);
                    myCalendar.set(Calendar.MONTH, mMonth);
                    myCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    endDate = simpleDateFormat.format(myCalendar.getTime());
                    dateEndVeryfy = endDate;
                    buttonEndDate.setText(endDate);
                    endClicked = true;
                }, year, month, 1);

                // Only year and month are picked here, so the day spinner is hidden
                DatePicker datePicker = datePickerDialog.getDatePicker();
                datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
                datePickerDialog.show();

            } else {
                // Full-date mode uses the dateEnd listener assigned below. The lambda reads that
                // field when clicked, after listeners() has finished.
                new DatePickerDialog(mContext, dateEnd, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        imageViewBookThumbnali.setOnClickListener(view -> {

            // The picker opens directly only when both storage permissions are already held;
            // otherwise they are requested with code 1 and handled in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                setUpPicker();
            } else {
                String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, 1);
            }
        });

        // Assigned after the click listeners that pass it, which is fine because no click can
        // happen before listeners() returns.
        dateEnd = (datePicker, year, month, day) -> {
            // Sets dateEndVeryfy as well as endDate, which is what lets saveData accept a new
            // finished book.
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, day);
            endDate = simpleDateFormat.format(myCalendar.getTime());
            dateEndVeryfy = endDate;
            buttonEndDate.setText(endDate);
            endClicked = true;
        };

        dateStart = (datePicker, year, month, day) -> {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, day);
            startDate = simpleDateFormat.format(myCalendar.getTime());
            buttonStartDate.setText(startDate);
            startClicked = true;
        };
    }

    /**
     * A fresh picker is built on each call, with this fragment as the callback receiver; thumbnail
     * generation is enabled because onImagesChosen loads the small thumbnail path.
     */
    private void setUpPicker() {
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(this);
        imagePicker.shouldGenerateThumbnails(true);
        imagePicker.pickImage();
    }

    private void initializeViews() {
        switchReadState = rootView.findViewById(R.id.switchReadState);

        editTextAddAuthorLayout = rootView.findViewById(R.id.editTextAddAuthor);
        editTextAddAuthor = editTextAddAuthorLayout.getEditText();

        editTextAddTitleLayout = rootView.findViewById(R.id.editTextAddTitle);
        editTextAddTitle = editTextAddTitleLayout.getEditText();

        editTextAddPagesCount = rootView.findViewById(R.id.editTextAddPagesCount);
        editTextAddCurrentPagesCount = rootView.findViewById(R.id.editTextAddCurrentPagesCount);


        buttonStartDate = rootView.findViewById(R.id.buttonStartDate);
        buttonEndDate = rootView.findViewById(R.id.buttonEndDate);
        imageViewBookThumbnali = rootView.findViewById(R.id.imageViewBookThumbnali);
        myCalendar = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        rlCurrentPage = rootView.findViewById(R.id.relativeCurrentPage);
        switchOnlyMonth = rootView.findViewById(R.id.switchOnlyMonth);
        ratingBar = rootView.findViewById(R.id.ratingBar);
        tvRateBook = rootView.findViewById(R.id.tvRateBook);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the items the host activity contributed before this dialog's own save item is
        // added.
        menu.clear();
        inflater.inflate(R.menu.menu_dialog_addbook, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                saveData(editMode);
                return true;
            case android.R.id.home:
                // Closes without asking only when author, title and total pages are all empty; the
                // current-page field is not considered.
                if (Functions.isEmpty(editTextAddAuthor) && Functions.isEmpty(editTextAddTitle) && Functions.isEmpty(Objects.requireNonNull(editTextAddPagesCount.getEditText())) ) {
                    dismiss();
                } else {
                    new AlertDialog.Builder(mContext)
                            .setMessage("Odrzucić zmiany?")
                            .setPositiveButton("Odrzuć", (dialog, which) -> dismiss())
                            .setNegativeButton("Anuluj", null)
                            .show();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveData(Boolean editMode) {
        // Author, title and total pages are required in both modes; any other combination shows
        // the "fill all fields" toast.
        if (!Functions.isEmpty(editTextAddAuthor) && !Functions.isEmpty(editTextAddTitle) && !Functions.isEmpty(Objects.requireNonNull(editTextAddPagesCount.getEditText()))){
            // Fixed placeholder bytes, kept when the thumbnail cannot be converted below.
            byte[] imageToSave = "ajj".getBytes();
            int notFullDateInteger = notFullDate ? 1 : 0;
            // A new book needs extra checks: a finished book needs an end date, and a book in read
            // needs a current page below the total and a start date.
            if (!editMode) {

                // A finished book in add mode needs an end date picked in this dialog, signalled
                // by dateEndVeryfy no longer holding its initial value.
                if (isInRead == 0 && dateEndVeryfy.equals("zaq")){
                    Toast.makeText(mContext, "Musisz wybrać datę zakończenia!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isInRead == 1) {
                    // Clears any earlier error so a corrected value is not still flagged.
                    editTextAddCurrentPagesCount.setErrorEnabled(false);
                    editTextAddCurrentPagesCount.setError("");
                    // The current page must be below the total: with 300 of 250, or 300 of 300,
                    // the error is shown and saving stops. An empty current-page field passes this
                    // check.
                    if (editTextAddCurrentPagesCount.getEditText().getText().length() >= 1 && Integer.valueOf(Objects.requireNonNull(editTextAddCurrentPagesCount.getEditText()).getText().toString()) >= Integer.valueOf(editTextAddPagesCount.getEditText().getText().toString())) {
                        editTextAddCurrentPagesCount.setErrorEnabled(true);
                        editTextAddCurrentPagesCount.setError("Jesteś pewien?");
                        return;
                    }

                    if (!startClicked) {
                        Toast.makeText(mContext, "Musisz wybrać datę rozpoczęcia!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            try {
                // Fails when the drawable is null or not a BitmapDrawable; the exception is
                // caught, a toast is shown and the placeholder bytes are saved.
                imageToSave = Functions.getBytes(((BitmapDrawable) imageViewBookThumbnali.getDrawable()).getBitmap());
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, "Nie mozna zapsiac TEGO obrazka", Toast.LENGTH_LONG).show();
            }

            // An empty current-page field is stored as page 0.
            int currntPage = editTextAddCurrentPagesCount.getEditText().getText().toString().length() >= 1 ? Integer.valueOf(editTextAddCurrentPagesCount.getEditText().getText().toString()) : 0;

            Boolean isInserted = false;
            if (!editMode) {
                // Insert receives two timestamps, while update below receives one.
                isInserted = dataBaseHelperBooks.insertBookData(editTextAddTitle.getText().toString(), editTextAddAuthor.getText().toString(), Integer.valueOf(editTextAddPagesCount.getEditText().getText().toString()), currntPage, notFullDateInteger, startDate, endDate, imageToSave, isInRead,ratingBar.getRating(), Variables.getTimeStampString(),Variables.getTimeStampString());
                // The new row's id is written into selectedIdToEdit so the sync step below targets
                // the book just inserted.
                selectedIdToEdit = dataBaseHelperBooks.getLastAddedRowId();

            } else {
                isInserted = dataBaseHelperBooks.updateBookData(selectedIdToEdit,editTextAddTitle.getText().toString(), editTextAddAuthor.getText().toString(), Integer.valueOf(editTextAddPagesCount.getEditText().getText().toString()), currntPage, notFullDateInteger, startDate, endDate, imageToSave, isInRead,ratingBar.getRating() , Variables.getTimeStampString());
            }


            // When the insert or update reports failure, the dialog stays open with no message.
            if (isInserted) {
                Toast.makeText(mContext, "Synchronizowanie danych..", Toast.LENGTH_SHORT).show();

               // Sync is attempted only for a logged-in user: online it syncs this book
               // immediately, otherwise its id is queued through SyncToOflline.
               boolean isLogged =  PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_logged", false);
               if (isLogged){
                   if (Functions.isNetworkAvailable(mContext)) {
                       new Sync(mContext, selectedIdToEdit);
                   } else {
                       new SyncToOflline().insertBookToSync(mContext,selectedIdToEdit,0);
                       Toast.makeText(mContext, "Brak połączenia z internetem. Synchronizacja manualna będzie wymagana || zapisz id lokalnie w celu pozniejszej weryfikacji ", Toast.LENGTH_SHORT).show();
                   }
               }

                getDialog().dismiss();
            }
        }else {
            Toast.makeText(mContext, " Wypełnij wszystkie pola!", Toast.LENGTH_LONG).show();
        }


    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removes itself on the first callback, so each registration triggers at most one call.
        v.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        // Only the first chosen image is used; with no small thumbnail path the current image is
        // kept.
        ChosenImage image = images.get(0);
        if (image.getThumbnailSmallPath() != null) {
            Glide.with(mContext).load(Uri.fromFile(new File(image.getThumbnailSmallPath()))).into(imageViewBookThumbnali);
        }
    }

    @Override
    public void onError(String message) {
        // Shows a generic error toast; the picker's message is not displayed.
        Toast.makeText(mContext, "BŁAD", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // request code used by the image picker for picking from the device
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // The picker can be null here if the fragment was recreated while the gallery was
                // open, so it is rebuilt before the result is submitted to it.
                if (imagePicker == null) {
                    imagePicker = new ImagePicker(this);
                    imagePicker.setImagePickerCallback(this);
                }
                imagePicker.submit(data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Only the first result, for the read permission, decides whether the picker opens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setUpPicker();
            } else {
                Toast.makeText(mContext, "Odmówiono uprawnień!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before the super call; onActivityCreated reads the same key back after
        // recreation.
        outState.putString("picker_path", pickerPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bundle is null on first creation, so pickerPath is restored only after recreation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("picker_path")) {
                pickerPath = savedInstanceState.getString("picker_path");
            }
        }
    }

}
