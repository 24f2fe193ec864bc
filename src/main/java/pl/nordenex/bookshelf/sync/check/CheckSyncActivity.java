/*
 * Shows how many books the signed-in user has on the server and on the device, and offers to
 * synchronize them. onCreate starts getBooksCount, which fetches the server count and table status
 * over HTTP and then reads the local row count. Its onPostExecute either fills in the counts,
 * shows an error snackbar, or swaps in a layout for reporting a missing server table. Uploads run
 * through SyncBooksOnStart and downloads through SyncDownloadFromServer; both report back through
 * the two callback interfaces this activity implements, and a successful sync reruns getBooksCount
 * so the counts refresh.
 */
package pl.nordenex.bookshelf.sync.check;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.sync.SyncBooksOnStart;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

public class CheckSyncActivity extends AppCompatActivity implements SyncBooksOnStart.SyncBookInterface, SyncDownloadFromServer.SyncFromServerInterface {

    private TextView tvBooksOnServer
            , tvBooksOnDevice,
            tvInfoRecommendedAction;
    private Button btnSynchronize;
    private ConstraintLayout constraintLayout;

    private Button bSynchronizationManual;
    private RadioGroup radioGroup;

    /**
     * Both interface fields hold this activity (set in initializeViews) and are handed to the sync
     * helpers so they can call back when they finish.
     */
    private SyncBooksOnStart.SyncBookInterface syncBookInterface;
    private SyncDownloadFromServer.SyncFromServerInterface syncFromServerInterface;

    /**
     * Kept as the text returned by the server and parsed with Integer.valueOf in setUpView, so it
     * must hold a plain integer; a JSON "null" count is stored as "0".
     */
    private String bookOnServerCount = "0";
    private long bookOnDeviceCount = 0L;
    /**
     * tableExist and countFailed are set only by getBooksCount. In onPostExecute they decide which
     * of the three outcomes is shown.
     */
    private boolean tableExist = false;
    private boolean countFailed = false;
    private String tableName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the layout is
        // inflated with the dark style.
        if (ThemeHelper.isDarkThemeEnabled(this))
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_sync);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.activity_check_title));
        }

        initializeViews();
        new getBooksCount().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initializeViews() {
        constraintLayout = findViewById(R.id.mainLayout);
        tvBooksOnServer = findViewById(R.id.tvBooksOnServer);
        tvBooksOnDevice = findViewById(R.id.tvBooksOnDevice);
        tvInfoRecommendedAction = findViewById(R.id.tvInfoRecommendedAction);
        btnSynchronize = findViewById(R.id.btnSynchronize);

        bSynchronizationManual = findViewById(R.id.bSynchronizationManual);
        radioGroup = findViewById(R.id.radioGroup);

        syncBookInterface = this;
        syncFromServerInterface = this;

        bSynchronizationManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String info = "";
                // With nothing checked the id is -1, findViewById returns null and
                // indexOfChild(null) gives -1, which selects the prompt case. Any index other than
                // 0, 1 or -1 leaves info empty.
                int selectedId = radioGroup.getCheckedRadioButtonId();
                // find the radiobutton by returned id
                View radioButton = radioGroup.findViewById(selectedId);
                int idx = radioGroup.indexOfChild(radioButton);
                switch (idx) {
                    case 0:
                        info = getResources().getString(R.string.activity_check_sync_option_send_from_device);
                        // SyncBooksOnStart needs execute() to run. SyncDownloadFromServer below
                        // starts its own task in its constructor, so creating it is enough.
                        new SyncBooksOnStart(CheckSyncActivity.this, syncBookInterface).execute();
                        break;
                    case 1:
                        info = getResources().getString(R.string.activity_check_sync_option_download_from_server);
                        new SyncDownloadFromServer(CheckSyncActivity.this, syncFromServerInterface);
                        break;
                    case -1:
                        info = getResources().getString(R.string.activity_check_sync_select_one_of_option);
                        break;
                }

                showSnackbar(info);
            }
        });

    }


    private void setUpView() {
        tvBooksOnDevice.setText(String.format(getResources().getString(R.string.activity_check_sync_n_books_on_device), bookOnDeviceCount));
        tvBooksOnServer.setText(String.format(getResources().getString(R.string.activity_check_sync_n_books_on_server), bookOnServerCount));
        // The server count string is compared numerically with the device count. For example, "12"
        // on the server against 10 on the device takes the second branch: the device count turns
        // red and the button offers a download.
        if (Integer.valueOf(bookOnServerCount) == bookOnDeviceCount) {
            tvInfoRecommendedAction.setText(getResources().getString(R.string.activity_check_sync_everything_up_to_date));
            btnSynchronize.setVisibility(View.GONE);
        } else if (Integer.valueOf(bookOnServerCount) > bookOnDeviceCount) {
            tvInfoRecommendedAction.setText(getResources().getString(R.string.activity_check_sync_recommended_sync));
            tvBooksOnDevice.setTextColor(getResources().getColor(R.color.red));
            btnSynchronize.setVisibility(View.VISIBLE);
            // setOnClickListener replaces the button's previous listener, so after a refresh the
            // button follows whichever direction the latest counts call for.
            btnSynchronize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SyncDownloadFromServer(CheckSyncActivity.this, syncFromServerInterface);
                }
            });
        } else {
            tvInfoRecommendedAction.setText(getResources().getString(R.string.activity_check_sync_recommended_sync));
            tvBooksOnServer.setTextColor(getResources().getColor(R.color.red));
            btnSynchronize.setVisibility(View.VISIBLE);
            btnSynchronize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SyncBooksOnStart(CheckSyncActivity.this, syncBookInterface).execute();
                    // setUpView runs at once with the counts still held, before the upload
                    // finishes. The refreshed counts arrive later, when SyncBookDone reruns
                    // getBooksCount.
                    setUpView();
                }
            });
        }
    }


    private class getBooksCount extends AsyncTask<Void, Void, Void> {
        /**
         * The URL is built when each task instance is created, so the current user email is read
         * on every refresh. Uri.encode escapes characters such as '@' for the query string.
         */
        private final String URL_FOR_BOOKS_SYNC_CHECK = "https://bookshelf-server.example/bookshelf_php/users/synchro_check/get_bcount_on_server.php?email=" + Uri.encode(Functions.getUserEmail(CheckSyncActivity.this));

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL(URL_FOR_BOOKS_SYNC_CHECK);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String jsonData = Functions.convertStreamToString(in);

                JSONObject jObject = new JSONObject(jsonData);
                JSONArray jsonArray = jObject.getJSONArray("result");

                // Only the first element of "result" is read. It carries the table flag, the table
                // name used in the error report, and the row count.
                tableExist = Boolean.valueOf(jsonArray.getJSONObject(0).get("tableExist").toString());
                tableName = jsonArray.getJSONObject(0).get("tablename").toString();

                if (jsonArray.getJSONObject(0).get("rowCount").toString().equals("null")) {
                    bookOnServerCount = "0";
                } else {
                    bookOnServerCount = jsonArray.getJSONObject(0).get("rowCount").toString();
                }
                countFailed = false;

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure (connection, reading the stream, JSON shape) sets countFailed. The
                // local count below is still read, so bookOnDeviceCount stays current.
                countFailed = true;
            }

            DataBaseHelperBooks dataBaseHelperBooks = new DataBaseHelperBooks(CheckSyncActivity.this);
            bookOnDeviceCount = dataBaseHelperBooks.getRowsCount();
            dataBaseHelperBooks.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // tableExist is checked before countFailed, so a failed request reaches the snackbar
            // branch only while tableExist is still false, as on the first load. setUpErrorView
            // appears only when the server answered and reported no table.
            if (tableExist) {
                setUpView();
            } else if (countFailed) {
                showSnackbar(getResources().getString(R.string.unknown_error_msg));
            } else {
                setUpErrorView();
            }

        }
    }

    private void setUpErrorView() {
        // Replaces the whole content view, so the count views and buttons found in initializeViews
        // are no longer on screen.
        setContentView(R.layout.activity_check_sync_table_no_exist);
        Button button = findViewById(R.id.btnContact);

        button.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email. The table name
            // and user email go into the body so the report identifies the account.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@bookshelf.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "[IMPORTANT] Bookshelf no table report");
            intent.putExtra(Intent.EXTRA_TEXT, "Can't connect with table.\n Table name: " + tableName + "\nUser email: " + Functions.getUserEmail(CheckSyncActivity.this) + "\nMessage generated automatically");

            try {
                startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
            } catch (ActivityNotFoundException ex) {
                // If no app can take the intent, a toast is shown instead of letting the exception
                // crash the activity.
                Toast.makeText(CheckSyncActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void SyncBookDone(boolean result) {
        if (result) {
            showSnackbar(getResources().getString(R.string.activity_check_sync_sync_done));
            new getBooksCount().execute();
        } else {
            showSnackbar(getResources().getString(R.string.activity_check_sync_sync_failure));
        }
    }


    private void showSnackbar(String info) {
        Snackbar.make(constraintLayout, info, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void synchronizationSuccessful(boolean success) {
        if (success) {
            showSnackbar(getResources().getString(R.string.activity_check_sync_sync_done));
            new getBooksCount().execute();
        } else {
            showSnackbar(getResources().getString(R.string.activity_check_sync_sync_failure));
        }
    }
}
