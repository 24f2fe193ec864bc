/*
 * Shows a book that is still being read, chosen by the "id" argument. The inner AsyncTask
 * refreshUI reads the book's row off the main thread, fills shared fields and builds label/value
 * rows: page count, start date, estimated end, pages per day and last update. On the main thread
 * it then sets the cover, title, author, pages read, remaining pages and progress bar, and passes
 * the rows to a RecyclerView. A loading frame covers the screen from onCreateView until a task
 * finishes. Tapping the cover checks permissions and opens the image picker; onActivityResult
 * loads a full bitmap, and the picker callback saves its bytes as the thumbnail.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.daimajia.numberprogressbar.NumberProgressBar;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.ActivityAddBook;
import pl.nordenex.bookshelf.books.details.whiledetails.DataDetailWRead;
import pl.nordenex.bookshelf.books.details.whiledetails.ListAdapterBookWhileRead;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.GetEstimatedBookEnd;
import pl.nordenex.bookshelf.utils.Variables;

public class FragmentBookWhileReadDetails extends Fragment {
    private TextView tvAuthor, tvTitle, tvPagesCount, tvRemaningPages;
    private ImageView book;
    private int selectedID, pagesCount, currentPage;
    private ImagePicker imagePicker;
    private String author, title, pickerPath;
    private DataBaseHelperBooks dataBaseHelperBooks;
    /**
     * This default stays only until column 6 of the book's row replaces it.
     */
    private String startDate = "01-01-1970";
    private Context mContext;
    private RecyclerView recyclerView;
    /**
     * Written in doInBackground and read there to build the estimated-end row.
     */
    private String estimatedEndTime;
    /**
     * Set in onActivityResult and encoded in the picker callback. It is a different field from the
     * bitmap declared inside refreshUI.
     */
    private Bitmap bitmap;
    private FrameLayout frameLoading;
    private NumberProgressBar progressBar;

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new task, so the list and views are rebuilt from the database every
        // time the screen returns.
        new refreshUI().execute();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_activity_book_while_read_details, container, false);
        mContext = view.getContext();

        AdView mAdView = view.findViewById(R.id.adView);
        boolean isAppInstalled = Functions.isAppInstalled(mContext);
        // The ad is hidden only when both Functions checks return true; otherwise it is shown and
        // a new request is loaded.
        boolean trusted = Functions.verifyInstallerId(mContext);
        if (isAppInstalled && trusted) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        // The fragment must carry an arguments Bundle; getInt gives 0 when "id" is absent.
        selectedID = getArguments().getInt("id");
        tvAuthor = view.findViewById(R.id.textViewBookTitle);
        tvTitle = view.findViewById(R.id.textViewAuthor);
        tvPagesCount = view.findViewById(R.id.tvPagesCount);
        recyclerView = view.findViewById(R.id.recyclerView);
        tvRemaningPages = view.findViewById(R.id.tvRemaningPages);
        progressBar = view.findViewById(R.id.progressBar);
        frameLoading = view.findViewById(R.id.frameLoading);
        // The frame stays visible until onPostExecute hides it.
        frameLoading.setVisibility(View.VISIBLE);

        LinearLayoutManager llm = new LinearLayoutManager(view.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        book = view.findViewById(R.id.imageViewBook);

        dataBaseHelperBooks = new DataBaseHelperBooks(mContext);
        // This is the first load. onResume starts another task right after, so two tasks run when
        // the screen first shows.
        new refreshUI().execute();

        // The picker opens only with both storage permissions. Otherwise, on API 23 and up, they
        // are requested with code 1; on older versions the tap does nothing.
        book.setOnClickListener(view1 -> {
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
     * When pick is false, only the picker and callback are rebuilt, without launching the gallery.
     */
    private void setUpPicker(boolean pick) {
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(new ImagePickerCallback() {
            @Override
            public void onImagesChosen(List<ChosenImage> images) {
                ChosenImage image = images.get(0);
                if (image.getThumbnailSmallPath() != null) {
                    // Only the first image is used. Its small thumbnail is shown, while the saved
                    // bytes come from the bitmap loaded in onActivityResult.
                    Glide.with(mContext).load(Uri.fromFile(new File(image.getThumbnailSmallPath()))).into(book);
                    try {
                        // This local hides nothing here but is separate from any field. A failure
                        // in encoding or the update leaves the new cover on screen and shows a
                        // toast.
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
        imagePicker.shouldGenerateThumbnails(true);
        if (pick) {
            imagePicker.pickImage();
        }
    }

    /**
     * Opens ActivityAddBook in edit mode for this book's id.
     */
    private void edit() {
        Intent editIntent = new Intent(mContext, ActivityAddBook.class);
        editIntent.putExtra("edit_mode", true);
        editIntent.putExtra("id", selectedID);
        startActivity(editIntent);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request from the cover tap. Only the first grant result is checked.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setUpPicker(true);
            } else {
                Toast.makeText(mContext, R.string.rejcect_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // pickerPath is saved under "picker_path" before the superclass saves its state.
        out.putString("picker_path", pickerPath);
        super.onSaveInstanceState(out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // request code of the image picker's gallery pick
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // This rebuilds the picker and its callback so that submit has a target after the
                // screen was recreated.
                if (imagePicker == null) {
                    setUpPicker(false);
                }
                imagePicker.submit(data);
                Uri selectedImage;
                try {
                    // The full-size image at the returned Uri becomes the bitmap the callback
                    // saves. An IOException keeps the earlier bitmap.
                    selectedImage = data.getData();
                    bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * doInBackground runs on a worker thread and writes the outer fields plus this task's own
     * fields. AsyncTask then runs onPostExecute on the main thread, where those values are read
     * into the views.
     */
    private class refreshUI extends AsyncTask<Void, Void, Void> {
        byte[] imageByteArray = null;
        Bitmap bitmap = null;
        String pagesPerDay;
        String updateDate;
        ArrayList<DataDetailWRead> arrayList;

        @Override
        protected Void doInBackground(Void... voids) {
            // Columns by position: 1 title, 2 author, 3 page count, 4 current page, 6 start date,
            // 8 cover blob, 12 last update.
            Cursor cursor = dataBaseHelperBooks.getOneBooksData(selectedID);
            arrayList = new ArrayList<>();

            if (cursor.moveToFirst()) {
                title = cursor.getString(1);
                author = cursor.getString(2);
                imageByteArray = cursor.getBlob(8);
                currentPage = cursor.getInt(4);
                startDate = cursor.getString(6);
                pagesCount = cursor.getInt(3);
                updateDate = cursor.getString(12);

                // The estimate is computed from the start date, current page and page count, and
                // formatted with the weekday/day/month/year pattern.
                estimatedEndTime = new GetEstimatedBookEnd().GetEstimatedBookEndAsString(mContext, cursor.getString(6),
                        cursor.getInt(4),
                        cursor.getInt(3),
                        "EEEE, dd MMMM yyyy");

                // Pages per day uses only the start date and current page.
                pagesPerDay = new GetEstimatedBookEnd().GetPagesPerDay(cursor.getString(6),
                        cursor.getInt(4));
            }

            cursor.close();
            dataBaseHelperBooks.close();

            // The first row always exists. For example, 300 pages gives "300 " followed by the
            // pages label.
            arrayList.add(new DataDetailWRead(mContext.getString(R.string.pages_count), String.valueOf(pagesCount) + " " + mContext.getString(R.string.pages)));

            // The stored date is parsed with the short pattern and rewritten in the long weekday
            // form for display.
            DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            DateFormat targetFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());

            try {
                Date date = originalFormat.parse(startDate);
                // This local hides the startDate field, so the field keeps the stored form.
                String startDate = targetFormat.format(date);
                // Fragment.getString needs an attached host. If the fragment is detached or
                // parsing fails, the start-date row is left out, so the list may have four rows
                // instead of five.
                if (isAdded()) {
                    arrayList.add(new DataDetailWRead(getString(R.string.read_started), startDate));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            arrayList.add(new DataDetailWRead(mContext.getString(R.string.estimated_end_time), estimatedEndTime));
            arrayList.add(new DataDetailWRead(mContext.getString(R.string.avg_count_pages_per_day), pagesPerDay + " " + mContext.getString(R.string.pages)));
            // The last-update text is read as a long with Long.valueOf and formatted by
            // GetEstimatedBookEnd.getDate.
            arrayList.add(new DataDetailWRead(mContext.getString(R.string.last_book_touch), GetEstimatedBookEnd.getDate(Long.valueOf(updateDate))));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Any exception from loading the cover is turned into an unknown-error toast, and the
            // other views are still filled.
            try {
                Glide.with(mContext)
                        .load(imageByteArray)
                        .into(book);
            } catch (Exception e) {
                Toast.makeText(mContext, mContext.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
            }

            tvTitle.setText(title);
            tvAuthor.setText(author);
            tvPagesCount.setText(String.format("%s: %s", mContext.getResources().getString(R.string.activity_w_read_pages_read), String.valueOf(currentPage)));
            // For example, 300 pages with 120 read shows 120 pages read, 180 remaining, and a bar
            // at 120 of 300.
            tvRemaningPages.setText(String.format("%s %s", mContext.getString(R.string.remaning_pages), String.valueOf(pagesCount - currentPage)));
            progressBar.setMax(pagesCount);
            progressBar.setProgress(currentPage);

            // A new adapter is created on every run and replaces the earlier list.
            ListAdapterBookWhileRead adapter = new ListAdapterBookWhileRead(arrayList, mContext);
            recyclerView.setAdapter(adapter);
            frameLoading.setVisibility(View.GONE);
        }
    }
}
