/*
 * Builds the user profile screen by filling the layout from saved preferences, loading rank and
 * page progress from the server in a background task, and wiring click handlers for nickname,
 * password, details, social links, account deletion, premium and the profile picture. onCreateView
 * stores the inflated view, context and preferences in fields before any helper runs, because
 * every helper reads them. Dialog save buttons hand their input to separate async tasks that
 * contact the server. A picked picture returns through onActivityResult to the image picker, then
 * to onImagesChosen, which shows it, stores it in the local database and starts a sync.
 */
package pl.nordenex.bookshelf.user;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.databases.DataBaseAccountDetails;
import pl.nordenex.bookshelf.sync.SyncUpdateProfilePicture;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.GetAllPagesOfUser;
import pl.nordenex.bookshelf.utils.ProgressBarAnimation;

/**
 * Serves as the callback for the image picker (onImagesChosen, onError) and for the page-count
 * task started in onCreateView.
 */
public class FragmentUserProfile extends Fragment implements ImagePickerCallback,Functions.OnTaskCompleted {
    private Context mContext;
    private SharedPreferences preferences;
    /**
     * userRang is first the raw rank from the server, then replaced by the localized rank name
     * inside AsyncLoadUserData.
     */
    private String userEmail,  userName, userRang;
    private ImageView  profileImage;
    private TextView tvUserRang;
    private ProgressBar progressBarExp;
    private TextView tvProgresExp;
    /**
     * Replaced by the server's nick_name once AsyncLoadUserData finishes; if the nickname card is
     * tapped before then, the dialog receives this default.
     */
    private String nickName = "no_nickname";
    /**
     * Unique country display names, filled once by changeDetailInfo and sorted in place whenever
     * the details dialog opens.
     */
    private ArrayList<String> countries;
    private View view;

    /**
     * Kept in a field so onActivityResult can submit the result to the same picker that launched
     * the pick.
     */
    private ImagePicker imagePicker;
    /**
     * bitmap and arr hold the decoded thumbnail and its bytes after a picture is chosen.
     */
    private Bitmap bitmap;
    private byte[] arr =  "".getBytes();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Toolbar toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.home_toolbar);
        TextView actionBarSubTitle = getActivity().findViewById(R.id.actionbar_subtitle);
        actionBarSubTitle.setText(getString(R.string.ranking));
        actionBarSubTitle.setVisibility(View.GONE);
        ImageView icoSync =  toolbar.findViewById(R.id.sync_data_ico);
        icoSync.setVisibility(View.GONE);
        SearchView searchView = toolbar.findViewById(R.id.searchView);
        searchView.setVisibility(View.GONE);
        TextView tv = toolbar.findViewById(R.id.actionbar_title);
        tv.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // view, mContext and preferences must be assigned before the helpers below, since each of
        // them reads these fields.
        view = inflater.inflate(R.layout.user_profile, container, false);
        mContext = view.getContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        userEmail = preferences.getString("user_email", "jankowal@mail.com");
        userName = preferences.getString("user_name", "Joe Doe");

        initializeViews();
        // The completion callback onTaskCompleted is empty here, so this task's result is not used
        // by this screen.
        new GetAllPagesOfUser(mContext, this).execute();
        // Started after initializeViews so the rank and progress views already exist when
        // onPostExecute writes to them.
        new AsyncLoadUserData().execute();
        loadSavedData();
        changePassword();
        changeDetailInfo();
        deleteAccount();
        loadSocials();

        return view;
    }

    private void initializeViews() {
        tvUserRang = view.findViewById(R.id.tvUserRang);
        progressBarExp = view.findViewById(R.id.progressBarExp);
        tvProgresExp = view.findViewById(R.id.tvProgresExp);

        CardView cardViewChangeNick = view.findViewById(R.id.cardViewChangeNickName);
        cardViewChangeNick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Hands the current nickname to the dialog activity along with a flag telling it where
            // it was opened from.
            Intent iNickDialog = new Intent(mContext, ActivityChangeNickDialog.class);
            iNickDialog.putExtra("open_from_user_profile", true);
            iNickDialog.putExtra("nickname", nickName);
            startActivity(iNickDialog);
            }
        });
    }

    private void loadSocials() {
        ImageView twitter = view.findViewById(R.id.ivTwitter);
        twitter.setOnClickListener(v -> setUpSocialDialog(0));
        ImageView instagram = view.findViewById(R.id.ivInstagram);
        instagram.setOnClickListener(v -> setUpSocialDialog(1));
        ImageView youtube = view.findViewById(R.id.ivYoutube);
        youtube.setOnClickListener(v -> setUpSocialDialog(2));
        ImageView web = view.findViewById(R.id.ivWeb);
        web.setOnClickListener(v -> setUpSocialDialog(3));
    }

    /**
     * Maps id 0–3 to a dialog title and a preference key (Twitter, Instagram, YouTube, web page),
     * prefills the field with the stored value and posts the edited value on save.
     */
    private void setUpSocialDialog(int id) {
        String title;
        switch (id) {
            case 0:
                title = "Twitter";
                break;
            case 1:
                title = "Instagram";
                break;
            case 2:
                title = "YouTube";
                break;
            case 3:
                title = "Web Page";
                break;
            default:
                title = "";
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        @SuppressLint("InflateParams") View dialogView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_enter_social_name, null);
        builder.setView(dialogView);
        builder.setTitle(title);
        TextInputLayout inputLayoutUrl = dialogView.findViewById(R.id.inputName);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Starts with the Twitter key so an id outside 0–3 still reads a defined preference, while
        // its title stays empty.
        String keyName = "twitter_profile";
        switch (id) {
            case 0:
                keyName = "twitter_profile";
                break;
            case 1:
                keyName = "instagram_profile";
                break;
            case 2:
                keyName = "yt_profile";
                break;
            case 3:
                keyName = "web_page";
                break;
        }
        String social_url = preferences.getString(keyName, "");
        Objects.requireNonNull(inputLayoutUrl.getEditText()).setText(social_url);
        builder.setPositiveButton(mContext.getString(R.string.save), (dialog, which) -> {
            if (!Objects.equals(inputLayoutUrl.getEditText(), "")) {
               // Sends the account email, the id as text ("0" to "3") and the typed value; the
               // server request runs in AsyncUpdateSocial.
               new AsyncUpdateSocial(mContext, preferences.getString("user_email", "jankowal@mail.com"), String.valueOf(id), Objects.requireNonNull(inputLayoutUrl.getEditText()).getText().toString()).execute();
            }
        });
        builder.setNegativeButton(mContext.getString(R.string.cancel), null);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void deleteAccount() {
        Button buttonDelete = view.findViewById(R.id.buttonDelete);
        // Deletion takes two steps: a yes/no confirmation, then a second dialog asking for email
        // and password.
        buttonDelete.setOnClickListener(v -> new android.support.v7.app.AlertDialog.Builder(mContext)
                .setTitle(R.string.delete_account)
                .setMessage(R.string.delete_account_message)
                .setPositiveButton(mContext.getString(R.string.delete), (dialog, which) -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    @SuppressLint("InflateParams") View dialogView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_verify, null);
                    builder.setView(dialogView);
                    builder.setTitle(R.string.confirm_user_data);
                    TextInputLayout inputLayoutEmail = dialogView.findViewById(R.id.email);
                    TextInputLayout inputLayoutPswd = dialogView.findViewById(R.id.password);
                    builder.setPositiveButton(mContext.getString(R.string.delete_account), (dialog1, which1) -> {
                        // Both fields must be non-empty before DeleteAccountAsync is started;
                        // otherwise only a toast is shown and nothing is sent.
                        if (Functions.isEmpty(Objects.requireNonNull(inputLayoutEmail.getEditText())) || Functions.isEmpty(Objects.requireNonNull(inputLayoutPswd.getEditText()))) {
                            Toast.makeText(mContext, R.string.text_cant_be_empty, Toast.LENGTH_SHORT).show();
                        } else {
                           new DeleteAccountAsync(mContext, inputLayoutEmail.getEditText().getText().toString(), inputLayoutPswd.getEditText().getText().toString()).execute();
                        }
                    });
                    builder.setNegativeButton(mContext.getString(R.string.cancel), null);
                    Dialog dialog1 = builder.create();
                    dialog1.show();
                })
                .setNegativeButton(mContext.getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                .show());
    }

    private void changeDetailInfo() {
        // Collects each non-empty country display name once; for example two locales whose country
        // displays as the same name add a single entry.
        Locale[] locales = Locale.getAvailableLocales();
        countries = new ArrayList<>();
        for (Locale locale : locales) {
            String country = locale.getDisplayCountry();
            if (country.length() > 0 && !countries.contains(country)) {
                countries.add(country);
            }
        }

        CardView changeDetailsView = view.findViewById(R.id.cardViewDetails);
        changeDetailsView.setOnClickListener(v -> buildDetailsDialog());
    }

    private void buildDetailsDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        @SuppressLint("InflateParams") View dialogView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_change_details, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.user_change_details_title);
        TextInputLayout inputLayoutName = dialogView.findViewById(R.id.inputName);
        String user_name = PreferenceManager.getDefaultSharedPreferences(mContext).getString("user_name", "Jhon");
        Objects.requireNonNull(inputLayoutName.getEditText()).setText(user_name);
        Spinner spinnerCountries = dialogView.findViewById(R.id.spinnerCountry);
        // Sorts case-insensitively so the spinner lists countries alphabetically regardless of
        // capitalisation.
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, countries);
        spinnerCountries.setAdapter(adapter);
        // Preselects the country of the device's default locale.
        spinnerCountries.setSelection(adapter.getPosition(Locale.getDefault().getDisplayCountry()));

        Spinner spinnerMale = dialogView.findViewById(R.id.spinnerMale);
        // Preselects the gender row whose text matches the stored user_male value.
        spinnerMale.setSelection(((ArrayAdapter<CharSequence>) spinnerMale.getAdapter()).getPosition(PreferenceManager.getDefaultSharedPreferences(mContext).getString("user_male", "female")));
        builder.setPositiveButton(mContext.getString(R.string.save), (dialog, which) -> {
            // Row id 0 maps to "Male" and any other row to "Female", and that text is what gets
            // sent and stored.
            String male = spinnerMale.getSelectedItemId() == 0 ? "Male" : "Female";
            if (!Functions.isEmpty(inputLayoutName.getEditText())){
                new UpdateDetailsAsync(mContext, inputLayoutName.getEditText().getText().toString(), male, spinnerCountries.getSelectedItem().toString()).execute();
                // Stores the gender locally right after starting the request, without waiting for
                // the server's reply.
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("user_male", male).apply();
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.text_cant_be_empty), Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(mContext.getString(R.string.cancel), null);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void changePassword() {
        CardView changePasswordView = view.findViewById(R.id.cardViewChangePassword);
        changePasswordView.setOnClickListener(v -> buildDialog());
    }

    private void buildDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        @SuppressLint("InflateParams") View dialogView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_change_password, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.user_change_password_title);
        TextInputLayout inputLayoutCurrentPswd = dialogView.findViewById(R.id.currentPswd);
        TextInputLayout inputLayoutPswd = dialogView.findViewById(R.id.newPassword);
        TextInputLayout inputLayoutPswdRepeat = dialogView.findViewById(R.id.newPasswordReapeat);
        builder.setPositiveButton(mContext.getString(R.string.save), (dialog, which) -> {
            // All three password fields must be filled; the two new entries must then match
            // exactly before the change is sent.
            if (Functions.isEmpty(Objects.requireNonNull(inputLayoutCurrentPswd.getEditText())) || Functions.isEmpty(Objects.requireNonNull(inputLayoutPswd.getEditText())) || Functions.isEmpty(Objects.requireNonNull(inputLayoutPswdRepeat.getEditText()))) {
                Toast.makeText(mContext, mContext.getString(R.string.text_cant_be_empty), Toast.LENGTH_LONG).show();
            } else {
                String newPsw = inputLayoutPswd.getEditText().getText().toString();
                String newPwsRepeat = inputLayoutPswdRepeat.getEditText().getText().toString();
                if (!newPsw.equals(newPwsRepeat)) {
                    Toast.makeText(mContext, R.string.passwords_dont_mach, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.user_changing_password, Toast.LENGTH_LONG).show();
                    // Passes the current password and the new one; the repeat field is only used
                    // for the match check above.
                    new UpdatePwdAsync(mContext, inputLayoutCurrentPswd.getEditText().getText().toString(), inputLayoutPswd.getEditText().getText().toString()).execute();
                }
            }
        });
        builder.setNegativeButton(mContext.getString(R.string.cancel), null);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void loadSavedData() {
        TextView tvUserName = view.findViewById(R.id.tvName);
        TextView tvUserEmail = view.findViewById(R.id.tvEmail);
        profileImage = view.findViewById(R.id.profile_image);

        tvUserName.setText(preferences.getString("user_name", "Joe Doe"));
        tvUserEmail.setText(preferences.getString("user_email", "jankowal@mail.com"));
        String male = PreferenceManager.getDefaultSharedPreferences(mContext).getString("user_male", "Female");
        Functions.setAvatar(mContext, profileImage, male);
        profileImage.setOnClickListener(v -> {
            // The picker opens only when both read and write storage permissions are granted; on
            // Android M and later both are requested with request code 1, and on older versions a
            // tap without them does nothing.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                setUpPicker();
            }else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        });

        ImageView imageViewBackground = view.findViewById(R.id.imageViewBackground);
        // Background drawable chosen by Functions.getSeasonBg.
        imageViewBackground.setImageDrawable(mContext.getDrawable(Functions.getSeasonBg()));

        CardView cardViewPremium = view.findViewById(R.id.cardViewPremium);
        cardViewPremium.setOnClickListener(v -> {
            // If the companion app is installed and passes the installer check, its launcher
            // intent is opened; otherwise its store page is opened.
            if (Functions.isAppInstalled(mContext) && Functions.verifyInstallerId(mContext)) {
                Toast.makeText(mContext, R.string.premium_user_already, Toast.LENGTH_LONG).show();
                PackageManager manager = mContext.getPackageManager();
                Intent i = manager.getLaunchIntentForPackage("com.example.bookshelfunlocker");
                if (i != null) {
                    startActivity(i);
                }
            }else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.bookshelfunlocker")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.bookshelfunlocker")));
                }
            }
        });


    }


    private void setUpPicker() {
        // Asks the picker for thumbnails, since onImagesChosen reads the thumbnail paths rather
        // than the full image.
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(this);
        imagePicker.shouldGenerateThumbnails(true);
        imagePicker.pickImage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // Recreates the picker when the field is null at this point, for example after the
                // fragment was recreated while the pick was running, so the result can still be
                // submitted.
                if (imagePicker == null) {
                    imagePicker = new ImagePicker(this);
                    imagePicker.setImagePickerCallback(this);
                }
                imagePicker.submit(data);
            }
        }
    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // Only the first chosen image is used.
        if (list.get(0) != null) {
            ChosenImage image = list.get(0);
            if (image.getThumbnailSmallPath() != null) {
                // The small thumbnail is shown on screen, while the larger thumbnail is decoded
                // and stored.
                Glide.with(mContext).load(Uri.fromFile(new File(image.getThumbnailSmallPath()))).into(profileImage);
                try {
                    bitmap = BitmapFactory.decodeFile(image.getThumbnailPath());
                    arr = Functions.getBytes(bitmap);
                    DataBaseAccountDetails database = new DataBaseAccountDetails(mContext);
                    // A return of -1 from the insert means the row was not added, so the existing
                    // row 0 is updated instead; the sync starts after either a successful insert
                    // or a successful update.
                    if (database.insertProfilePicture(0, arr) == -1) {
                        if (database.updateProfilePicture(0, arr)) {
                            new SyncUpdateProfilePicture(mContext, arr);
                        } else {
                            Toast.makeText(mContext, R.string.error_cant_save_picture, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        new SyncUpdateProfilePicture(mContext, arr);
                    }
                    database.close();
                } catch (Exception e) {
                    System.out.println("Error in code: " + e.toString());
                    Toast.makeText(mContext, R.string.error_cant_save_picture, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(mContext, R.string.error_cant_save_picture, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onError(String s) {
        Toast.makeText(mContext, "error: " + s, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTaskCompleted(int booksRead) {

    }

    /**
     * Fetches the profile in doInBackground and writes rank and progress to the views in
     * onPostExecute on the UI thread.
     */
    private class AsyncLoadUserData extends AsyncTask<Void, Void, Void> {
        /**
         * Built when the task is constructed, so userEmail must already be read from preferences,
         * which onCreateView does before executing this task.
         */
        private final String URL_FOR_RANKING = "https://bookshelf-server.example/bookshelf_php/users/get_user_profile_data.php?email=" + Uri.encode(userEmail);
        private String male;
        private String pagesCount, booksCount;
        private String pcount;
        private int userRangType, pagesProgress;
        private String viewsCount;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                HttpURLConnection connection = (HttpURLConnection) (new URL(URL_FOR_RANKING)).openConnection();
                connection.setRequestMethod("GET");
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());

                String tmp = Functions.convertStreamToString(inputStream);
                JSONObject reader = new JSONObject(tmp);

                JSONArray jsonArray = reader.getJSONArray("result");
                // Each element overwrites the same fields, so with several results the last one
                // wins.
                for (int i = 0; i < jsonArray.length(); i++) {
                    male = (jsonArray.getJSONObject(i).get("male")).toString();
                    pagesCount = (jsonArray.getJSONObject(i).get("pages_count")).toString();
                    booksCount = (jsonArray.getJSONObject(i).get("books_count")).toString();
                    userRang = (jsonArray.getJSONObject(i).get("user_rang")).toString();
                    userRangType = Integer.valueOf((jsonArray.getJSONObject(i).get("user_rang_type")).toString());
                    viewsCount = (jsonArray.getJSONObject(i).get("account_views")).toString();
                    nickName = (jsonArray.getJSONObject(i).get("nick_name")).toString();
                }
                pcount =  Functions.withSuffix(Long.valueOf(pagesCount));


                // The first progress entry for the rank type supplies both the page target used as
                // the bar's maximum and the localized rank name.
                Functions.DataUserProgress progress = Functions.setUpuserProgress(userRangType).get(0);
                pagesProgress = progress.getRankMaxProgress();
                userRang = mContext.getResources().getString(progress.getRankName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);
            tvUserRang.setText(userRang);
            progressBarExp.setMax(pagesProgress);
            // Animates only when pagesCount is a plain digit string; for example "350" animates
            // from 0 to 350, while null or "" sets it to "0" and the bar to 0.
            if (!TextUtils.isEmpty(pagesCount) && TextUtils.isDigitsOnly(pagesCount)) {
                ProgressBarAnimation anim = new ProgressBarAnimation(progressBarExp, 0, Integer.valueOf(pagesCount));
                anim.setDuration(1000);
                progressBarExp.startAnimation(anim);
            } else {
                pagesCount = "0";
                progressBarExp.setProgress(0);
            }

            // Shows pages read against the rank target, for example "350/500".
            tvProgresExp.setText(String.format(Locale.getDefault(), "%d/%d", Integer.valueOf(pagesCount), pagesProgress));

        }
    }
}
