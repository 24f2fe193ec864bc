/*
 * Shows one stored book, chosen by the "id" argument, as a details screen. refreshUI reads the
 * book's row from DataBaseHelperBooks and fills in the cover, title, author, page count, rating
 * and start and end dates. When the dates allow it, refreshUI also works out the days taken and
 * pages per day. It then reads ids from DataBaseHelperMaths and shows a header note when this book
 * matches one of them. Tapping the cover checks storage permissions and then opens the image
 * picker; onActivityResult passes the gallery result to the picker and loads a full bitmap, and
 * the picker callback saves that bitmap's bytes as the book's thumbnail.
 */
package pl.nordenex.bookshelf.books.details;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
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
import java.util.Locale;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.ActivityAddBook;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.databases.DataBaseHelperMaths;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.Variables;

public class FragmentBookDetails extends Fragment {
    private byte[] imageByte;
    private TextView tvAuthor, tvTitle, tvPagesCount, tvStart, tvEndTitle, tvStatsDays, tvPagesPerDay;
    private ImageView book;
    private Group group;
    /**
     * selectedID is the row id taken from the "id" argument, and every database call in this
     * fragment uses it.
     */
    private int selectedID, pagesCount, currentPage;
    private ImagePicker imagePicker;
    private String author, title, pickerPath;
    private DataBaseHelperBooks dataBaseHelperBooks;
    private Bitmap bitmap;
    /**
     * startDate and endDate hold the literal text "null" until a row is read; refreshUI checks for
     * that text and later replaces it with display strings.
     */
    private String startDate = "null";
    private String endDate = "null";
    private int isFinished, isFullDate;
    private Context mContext;
    private View view;
    private RatingBar ratingBar2;
    private ConstraintLayout constraint_header;
    private TextView tvInfo;
    private DataBaseHelperMaths dataBaseHelperMaths;

    /**
     * This rating is shown only when no row has been read yet; otherwise it is replaced by column
     * 10.
     */
    private Float rateValue = 3.5f;

    @Override
    public void onResume() {
        super.onResume();
        refreshUI(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.content_activity_book_details, container, false);
        mContext = view.getContext();


        AdView mAdView = view.findViewById(R.id.adView);
        // The ad is hidden only when both Functions checks return true; in every other case it is
        // made visible and a fresh request is loaded.
        boolean isAppInstalled = Functions.isAppInstalled(mContext);
        boolean trusted = Functions.verifyInstallerId(mContext);
        if (isAppInstalled && trusted) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }


        // The fragment must be created with an arguments Bundle; a missing "id" key makes getInt
        // return 0.
        selectedID = getArguments().getInt("id");
        tvAuthor = view.findViewById(R.id.textViewBookTitle);
        tvTitle = view.findViewById(R.id.textViewAuthor);
        tvPagesCount = view.findViewById(R.id.textViewPagesCountNumber);
        tvStart = view.findViewById(R.id.textViewStartDate);
        tvEndTitle = view.findViewById(R.id.tvRemaningPages);
        tvStatsDays = view.findViewById(R.id.textViewDaysStats);
        tvPagesPerDay = view.findViewById(R.id.textViewPagesPerDay);
        book = view.findViewById(R.id.imageViewBook);
        group = view.findViewById(R.id.group);
        ratingBar2 = view.findViewById(R.id.ratingBar2);
        tvInfo = view.findViewById(R.id.tvInfoRecommendedAction);
        constraint_header = view.findViewById(R.id.constraint_header);
        dataBaseHelperBooks = new DataBaseHelperBooks(mContext);

        // This is the first fill. onResume calls refreshUI again right after, so the screen is
        // filled twice when it first shows.
        refreshUI(false);

        // The picker opens only when both storage permissions are granted. Otherwise, on API 23
        // and up, both are requested with code 1 and onRequestPermissionsResult handles the
        // answer; below API 23 the tap does nothing.
        book.setOnClickListener(view -> {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                setUpPicker(true);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            }
        });

        return view;
    }

    /**
     * When pick is false, the picker and its callback are rebuilt without opening the gallery,
     * which is how onActivityResult uses it.
     */
    private void setUpPicker(boolean pick) {
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(new ImagePickerCallback() {
            @Override
            public void onImagesChosen(List<ChosenImage> images) {
                // Only the first chosen image is used.
                ChosenImage image = images.get(0);
                if (image.getThumbnailSmallPath() != null) {
                    // The view shows the picker's small thumbnail file, but the bytes saved below
                    // come from the bitmap field that onActivityResult loads from the full image.
                    Glide.with(mContext).load(Uri.fromFile(new File(image.getThumbnailSmallPath()))).into(book);
                    try {
                        // This local imageByte hides the field of the same name. If encoding or
                        // the database update throws, the cover stays changed on screen and a
                        // toast is shown.
                        byte[] imageByte = Functions.getBytes(bitmap);
                        dataBaseHelperBooks.updateBookThumb(selectedID, imageByte, Variables.getTimeStampString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, mContext.getString(R.string.cant_Save_this_picture), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onError(String message) {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
        // Thumbnails must be generated, because onImagesChosen does nothing when
        // getThumbnailSmallPath is null.
        imagePicker.shouldGenerateThumbnails(true);
        if (pick) {
            imagePicker.pickImage();
        }
    }

    /**
     * Opens ActivityAddBook in edit mode for this book. Tapping the "no start date" text leads
     * here.
     */
    private void edit() {
        Intent editIntent = new Intent(mContext, ActivityAddBook.class);
        editIntent.putExtra("edit_mode", true);
        editIntent.putExtra("id", selectedID);
        startActivity(editIntent);

    }

    private void refreshUI(Boolean isResumed) {
        // Columns are read by position (1 title, 2 author, 3 page count, 4 current page, 6 start,
        // 7 end, 8 cover blob, 9 flag, 10 rating), so they must match the column order of
        // getOneBooksData.
        Cursor cursor = dataBaseHelperBooks.getOneBooksData(selectedID);
        byte[] imageByte;
        if (cursor.moveToFirst()) {
            title = cursor.getString(1);
            author = cursor.getString(2);
            imageByte = cursor.getBlob(8);
            isFinished = cursor.getInt(9);
            currentPage = cursor.getInt(4);

            endDate = cursor.getString(7);
            startDate = cursor.getString(6);
            pagesCount = cursor.getInt(3);
            rateValue = cursor.getFloat(10);
        } else {
            // When the row is missing, only the cover is cleared; title, author, counts and dates
            // keep their earlier values.
            imageByte = null;
        }
        // The cursor and helper are closed before any view work, so nothing below reads from the
        // database through dataBaseHelperBooks.
        cursor.close();
        dataBaseHelperBooks.close();

        Glide.with(mContext).load(imageByte).into(book);
        tvTitle.setText(title);
        tvAuthor.setText(author);
        tvPagesCount.setText(String.valueOf(pagesCount));
        ratingBar2.setRating(rateValue);

        // Both formats use the same pattern, so parsing and formatting only rewrites dates that
        // parse, for example adding zero padding. On a ParseException the view keeps its previous
        // text.
        DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        DateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // The start date counts as missing when it is the literal "null" or the
        // R.string.date_start placeholder. The view then shows a hint, and tapping it opens
        // edit().
        if (startDate.equals("null") || startDate.equals(mContext.getString(R.string.date_start))) {
            startDate = getString(R.string.bookdetails_no_start_date);
            tvStart.setText(startDate);
            tvStart.setOnClickListener(v -> {
                edit();
            });
        } else {
            Date date;
            try {
                date = originalFormat.parse(startDate);
                String D1_after = targetFormat.format(date);
                tvStart.setText(D1_after);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        TextView tvEndDate = view.findViewById(R.id.textViewEndDate);
        // The end date counts as missing for "null" or for either end-date placeholder. Unlike the
        // start date, no tap action is attached.
        if (endDate.equals("null") || endDate.equals(getString(R.string.date_end_all_caps)) || endDate.equals(getString(R.string.date_end))) {
            endDate = getString(R.string.bookdetails_no_end_date);
            tvEndDate.setText(endDate);
        } else {
            Date date;
            try {
                date = originalFormat.parse(endDate);
                String D1_after = targetFormat.format(date);
                tvEndDate.setText(D1_after);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // When the flag is 1, the end title is replaced and the end-date view is reused for the
        // current page. For example, page 120 shows as the current_page_book_details text followed
        // by " 120". The stats group and the rating are hidden.
        if (isFinished == 1) {
            tvEndTitle.setText(getString(R.string.in_read_books_long));
            tvEndDate.setText(String.format("%s%s", getString(R.string.current_page_book_details), " " + currentPage));
            group.setVisibility(View.GONE);
            ratingBar2.setVisibility(View.GONE);
        } else if (isFullDate == 1) {
            group.setVisibility(View.GONE);
        } else if (!startDate.equals("null") && !endDate.equals("null")) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                long diff;
                double average_pages = 0;
                // Identical start and end dates count as one day, so all pages fall on that day.
                if (startDate.equals(endDate)) {
                    average_pages = pagesCount;
                    diff = 1;
                } else {
                    Date startD = df.parse(startDate);
                    Date endD = df.parse(endDate);

                    // The millisecond difference is cut down to whole days and then counted
                    // inclusively. For example, start and end 9 days apart give 9 + 1 = 10 days.
                    diff = endD.getTime() - startD.getTime();
                    diff = (int) (diff / (1000 * 60 * 60 * 24)) + 1;

                    // An end date more than one day before the start gives diff 0 or less. Pages
                    // per day then falls back to the full page count, while the negative day count
                    // is still shown.
                    if (diff > 0) {
                        // This is long division before widening to double: 305 pages over 10 days
                        // gives 30, shown as "30.0".
                        average_pages = pagesCount / diff;
                    } else {
                        average_pages = pagesCount;
                    }
                }
                tvStatsDays.setText(String.format(Locale.getDefault(), "%d %s", diff, getString(R.string.days)));
                tvPagesPerDay.setText(String.valueOf(average_pages));

                group.setVisibility(View.VISIBLE);
                tvEndTitle.setText(R.string.bookdetails_book_ended_in_title);
            } catch (ParseException e1) {
                group.setVisibility(View.GONE);
                e1.printStackTrace();
            }
        }

        int bookFastesId = 0;
        int bookLongestId = 0;

        dataBaseHelperMaths = new DataBaseHelperMaths(mContext);
        Cursor c = dataBaseHelperMaths.getAllBooksIds();
        // Only the last row's values remain after the loop. With no rows, both ids stay 0.
        while (c.moveToNext()) {
            bookFastesId = c.getInt(2);
            bookLongestId = c.getInt(1);
        }
        c.close();

        // A match with column 2 shows the longest-book note and a match with column 1 shows the
        // shortest-book note. The header is hidden for any other book.
        if (selectedID == bookFastesId) {
            constraint_header.setVisibility(View.VISIBLE);
            tvInfo.setText(R.string.book_details_your_longest_book);
        } else if (selectedID == bookLongestId) {
            constraint_header.setVisibility(View.VISIBLE);
            tvInfo.setText(R.string.bookt_details_your_shortest_book);
        } else {
            constraint_header.setVisibility(View.GONE);
        }
        dataBaseHelperMaths.close();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the request made from the cover tap. Only the first result, the read
        // permission, is checked before the picker opens.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setUpPicker(true);
            } else {
                Toast.makeText(mContext, R.string.rejcect_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        // pickerPath is saved under "picker_path" before the superclass writes the fragment's own
        // state.
        out.putString("picker_path", pickerPath);
        super.onSaveInstanceState(out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // request code of the image picker's gallery pick
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // Hands the result to the picker, which reports back through the callback set in
                // setUpPicker. imagePicker is null when the screen was recreated while the gallery
                // was open, so the picker is set up again there without opening the gallery.
                if (imagePicker == null) {
                    setUpPicker(false);
                }
                imagePicker.submit(data);
                // The full-size image at the returned Uri is loaded into the bitmap field, which
                // the picker callback then encodes. On an IOException the previous bitmap is kept.
                Uri selectedImage;
                try {
                    selectedImage = data.getData();
                    bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
