/*
 * Shows one book's stored details (title, author, page count, rating, cover, start and end dates)
 * and derives reading stats from the two dates. onCreate binds the views and reads the book's row
 * id from the intent. refreshUI queries that row through DataBaseHelperBooks and fills the views.
 * Tapping the cover checks storage permissions, then setUpPicker starts an ImagePicker.
 * onActivityResult hands the result to the picker and loads the chosen image into the bitmap
 * field, which the picker callback encodes and writes back as the book's thumbnail.
 */
package pl.nordenex.bookshelf.books.details;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.ActivityAddBook;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.Variables;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

public class ActivityBookDetails extends AppCompatActivity {
    /**
     * Filled by refreshUI from the cursor, so they hold the most recently loaded values of the
     * row.
     */
    private String title, pickerPath, author, endDate, startDate;
    private TextView tvTitle, tvAuthor, tvPagesCount, tvEndTitle, tvStart, tvStatsDays, tvPagesPerDay;
    /**
     * selectedID is the row id from the "id" extra and keys every database call; isFinished equal
     * to 1 switches refreshUI to the in-progress layout.
     */
    private int selectedID, pagesCount, isFinished, currentPage, isFullDate;
    private Float rateValue;
    private RatingBar ratingBar2;
    private ImageView book;
    private ImagePicker imagePicker;
    /**
     * Set in onActivityResult from the picked image's URI and read by the picker callback when
     * encoding the thumbnail for the database.
     */
    private Bitmap bitmap;
    private Group group;
    private byte[] imageByte;

    public ActivityBookDetails() {
    }

    /**
     * Created in onCreate before the first refreshUI; refreshUI closes it after each read.
     */
    private DataBaseHelperBooks dataBaseHelperBooks;

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so the UI is loaded twice on first launch; later calls
        // pick up changes saved from the edit screen.
        refreshUI(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (ThemeHelper.isDarkThemeEnabled(this))
            setTheme(R.style.AppThemeDark_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull throws if the layout's toolbar did not produce an action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Throws if the activity was started without extras; a missing "id" key yields 0.
        selectedID = Objects.requireNonNull(getIntent().getExtras()).getInt("id");
        tvAuthor = findViewById(R.id.textViewBookTitle);
        tvTitle = findViewById(R.id.textViewAuthor);
        tvPagesCount = findViewById(R.id.textViewPagesCountNumber);
        tvStart = findViewById(R.id.textViewStartDate);
        tvEndTitle = findViewById(R.id.tvRemaningPages);
        tvStatsDays = findViewById(R.id.textViewDaysStats);
        tvPagesPerDay = findViewById(R.id.textViewPagesPerDay);
        book = findViewById(R.id.imageViewBook);
        group = findViewById(R.id.group);
        ratingBar2 = findViewById(R.id.ratingBar2);

        // Must exist before refreshUI below, which queries it.
        dataBaseHelperBooks = new DataBaseHelperBooks(this);

        refreshUI(false);

        book.setOnClickListener(v -> {
            // The picker opens only when both read and write storage are granted; otherwise the
            // permissions are requested.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                setUpPicker(true);

            } else {

                // Activity.requestPermissions exists only from API 23, so on older versions this
                // branch requests nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Request code 1 is matched in onRequestPermissionsResult, which opens the
                    // picker once permission is granted.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }

            }
        });
    }

    private void setUpPicker(boolean pick) {
        // Each call replaces the picker, so the callback below belongs to whichever instance
        // onActivityResult later submits to.
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(new ImagePickerCallback() {
            @Override
            public void onImagesChosen(List<ChosenImage> list) {
                //Display images
                ChosenImage image = list.get(0);
                // The small thumbnail path is only filled because thumbnail generation is switched
                // on further down.
                if (image.getThumbnailSmallPath() != null) {

                    Uri imageUri = Uri.fromFile(new File(image.getThumbnailSmallPath()));
                    Glide.with(ActivityBookDetails.this).load(imageUri).into(book);

                    //Save it to DB
                    try {
                        // The stored bytes come from the bitmap field, not from the thumbnail file
                        // just shown; if encoding or the update throws, the picture stays on
                        // screen but a toast says it could not be saved.
                        byte[] bytes = Functions.getBytes(bitmap);
                        dataBaseHelperBooks.updateBookThumb(selectedID, bytes, Variables.getTimeStampString());
                    } catch (Exception e) {
                        e.printStackTrace();

                        Toast.makeText(ActivityBookDetails.this, R.string.cant_Save_this_picture, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onError(String s) {
                Toast.makeText(ActivityBookDetails.this, s, Toast.LENGTH_SHORT).show();
            }
        });
        imagePicker.shouldGenerateThumbnails(true);
        // With pick false the picker and its callback are only rebuilt, without launching another
        // pick.
        if (pick) {
            imagePicker.pickImage();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_book_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())

        {
            case R.id.action_edit:
                edit();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    private void edit() {
        Intent intent = new Intent(this, ActivityAddBook.class);
        // The edit_mode flag and row id open ActivityAddBook on this book; returning here triggers
        // onResume and a refresh.
        intent.putExtra("edit_mode", true);
        intent.putExtra("id", selectedID);
        startActivity(intent);

    }

    private void refreshUI(Boolean reload) {
        // Column indices used below: 1 title, 2 author, 3 page count, 4 current page, 6 start
        // date, 7 end date, 8 cover blob, 9 finished flag, 10 rating.
        Cursor book_cursor = dataBaseHelperBooks.getOneBooksData(selectedID);
        // Shadows the imageByte field; only this local copy is handed to Glide.
        byte[] imageByte = null;

        // With no matching row the fields keep the values from the previous call.
        if (book_cursor.moveToFirst()) {
            title = book_cursor.getString(1);
            author = book_cursor.getString(2);
            imageByte = book_cursor.getBlob(8);
            isFinished = book_cursor.getInt(9);
            currentPage = book_cursor.getInt(4);
            endDate = book_cursor.getString(7);

            startDate = book_cursor.getString(6);
            pagesCount = book_cursor.getInt(3);
            rateValue = book_cursor.getFloat(10);
        }

        book_cursor.close();
        dataBaseHelperBooks.close();

        Glide.with(this).load(imageByte).into(book);
        tvTitle.setText(title);
        tvAuthor.setText(author);
        tvPagesCount.setText(String.valueOf(pagesCount));
        ratingBar2.setRating(rateValue);

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dfnew = new SimpleDateFormat("yyyy-MM-dd");

        // A start date counts as missing when the column holds the literal text "null" or the
        // localized start-date label; tapping the placeholder opens the editor.
        if (startDate.equals("null") || startDate.equals(getString(R.string.date_start))) {
            startDate = getString(R.string.bookdetails_no_start_date);
            tvStart.setText(startDate);

            tvStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit();
                }
            });
        } else {

            try {
                // Both formats share one pattern, so this only re-validates the text; on a parse
                // failure tvStart keeps its old text and the error is just logged.
                String formattedStart = dfnew.format(dateFormat.parse(startDate));
                tvStart.setText(formattedStart);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        TextView tvEnd = findViewById(R.id.textViewEndDate);
        // Three values mean "no end date": the text "null" and two localized end-date labels.
        if (endDate.equals("null") || endDate.equals(getString(R.string.date_end_all_caps)) || endDate.equals(getString(R.string.date_end))) {
            endDate = getString(R.string.bookdetails_no_end_date);
            tvEnd.setText(endDate);
        } else {

            try {
                tvEnd.setText(dfnew.format(dateFormat.parse(endDate)));

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // For an in-progress book the end field shows the current page, for example the label
        // followed by " 120", and both the stats group and the rating are hidden.
        if (isFinished == 1) {
            tvEndTitle.setText(getString(R.string.in_read_books_long));
            tvEnd.setText(getString(R.string.current_page_book_details) + " " + currentPage);
            group.setVisibility(View.GONE);
            ratingBar2.setVisibility(View.GONE);
        } else if (isFullDate == 1) {
            group.setVisibility(View.GONE);
        } else {

            // A missing date was already replaced by placeholder text above, so this check passes;
            // parsing that text then throws and the catch hides the stats group.
            if (!startDate.equals("null") && !endDate.equals("null")) {
                DateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd");

                try {

                    long days;
                    double pagesPerDay;
                    // Start and end on the same day count as one day with every page read that
                    // day.
                    if (startDate.equals(endDate)) {
                        pagesPerDay = pagesCount;
                        days = 1;
                    } else {

                        Date startDate1 = newFormat.parse(startDate);
                        Date endDate1 = newFormat.parse(endDate);
                        // whole days between the dates, counting both ends
                        days = (int) ((endDate1.getTime() - startDate1.getTime()) / (1000 * 60 * 60 * 24) + 1);
                        // Example: end three days after start gives 3 full days of milliseconds
                        // plus one, so days = 4; with 400 pages that is 400 / 4 = 100. The
                        // division is on whole numbers, so 401 pages also give 100.0. If end is
                        // before start, days is at most 0 and the full page count is used.
                        pagesPerDay = days > 0 ? pagesCount / days : pagesCount;

                    }
                    // The day suffix is fixed text rather than a string resource.
                    tvStatsDays.setText(days + " dni");
                    tvPagesPerDay.setText("" + pagesPerDay);
                    group.setVisibility(View.VISIBLE);
                    tvEndTitle.setText(R.string.bookdetails_book_ended_in_title);


                } catch (ParseException e) {
                    // Any unparseable date hides the stats instead of showing partial numbers.
                    group.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the one sent from the cover tap in onCreate.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only the first result, the read permission, is checked before opening the
                    // picker.
                    setUpPicker(true);

                    // permission was granted
                } else {

                    // permission denied
                    Toast.makeText(this, R.string.rejcect_permission, Toast.LENGTH_LONG).show();
                }
                return;
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the path to the image loaded from the picker
        savedInstanceState.putString("picker_path", pickerPath);
        // The key is put before calling super so it is part of the saved bundle.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            // request code used by the image picker
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {

                // If the activity was recreated while the picker was open, the field is null, so
                // the picker and its callback are rebuilt without starting a new pick.
                if (imagePicker == null) {
                    setUpPicker(false);
                }
                // The picker processes the returned intent and reports through the callback set in
                // setUpPicker.
                imagePicker.submit(data);
                try {

                    Uri uri = data.getData(); // Get the image Uri from the Intent

                    // Decodes the full image from its content URI into the field the callback
                    // encodes; an IOException leaves the previous bitmap in place.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);  // Convert to bitmap

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }
}
