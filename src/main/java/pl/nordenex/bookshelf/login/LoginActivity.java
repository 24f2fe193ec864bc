/*
 * Shows the login form, checks the typed email and password, and posts them to the login endpoint
 * through the inner LoginAsync task, which reports back through onLoginResult. A successful reply
 * stores the user's details and an is_logged flag in the default shared preferences, which
 * initialize reads to skip straight to MainActivity; an offline_mode flag does the same. After a
 * failed login the activity swaps the progress layout back to the form and reruns initialize,
 * which rebinds every view and, because the error field is now set, paints the error gradient.
 * Password recovery runs through a dialog and RecoveryPasswordAsync, whose result returns through
 * onTaskCompleted.
 */
package pl.nordenex.bookshelf.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.sync.AsyncResendActivEmail;
import pl.nordenex.bookshelf.sync.SyncCheckStatus;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.RecoveryPasswordAsync;

public class LoginActivity
        extends AppCompatActivity
        implements RecoveryPasswordAsync.RecoveryPasswordResult
        , Functions.OnUserLogin {
    private static final String TAG = "LoginActivity";
    private AlertDialog dialog;
    /**
     * Static so that LoginAsync's response handler can write the logged-in user's details into it;
     * assigned in initialize before any request can start.
     */
    private static SharedPreferences sharedPreferences;
    private TextInputLayout ilEmailLogin;
    private TextInputLayout ilEmailPwd;
    /**
     * Only ever set to this activity, and handed to RecoveryPasswordAsync as the callback that
     * ends in onTaskCompleted.
     */
    private RecoveryPasswordAsync.RecoveryPasswordResult recoveryPasswordAsync;
    private TextView tvForgotPwd;
    /**
     * Set by onLoginResult before it reruns initialize, so a failed login repaints the form
     * background with the error gradient.
     */
    private Boolean error = false;
    private static final String URL_FOR_LOGIN = "https://bookshelf.example/bookshelf_php/login.php";
    /**
     * Kept from the last login attempt so the resend-activation button in onLoginResult sends the
     * link to the same address.
     */
    String typedEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aa_new_login_layout);
        initialize();
    }

    private void initialize() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // False on first creation; true only when initialize is rerun after a failed login.
        if (error) {
            ConstraintLayout constraintLayout = findViewById(R.id.relativeLayout2);
            GradientDrawable gradientDrawable =
                    (GradientDrawable) getResources().getDrawable(R.drawable.background_gradient_error);
            gradientDrawable.setOrientation(GradientDrawable.Orientation.TL_BR);
            constraintLayout.setBackground(gradientDrawable);
        }

        // offline_mode is written by the offline dialog below and is_logged by LoginAsync after a
        // successful reply.
        Boolean isOffline = sharedPreferences.getBoolean("offline_mode", false);
        Boolean isLogged = sharedPreferences.getBoolean("is_logged", false);

        recoveryPasswordAsync = this;

        // Either flag skips the form: MainActivity opens and this activity finishes.
        if (isOffline || isLogged) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        ilEmailLogin = findViewById(R.id.ilEmailLogin);
        ilEmailPwd = findViewById(R.id.ilEmailPwd);

        ilEmailPwd.setErrorEnabled(false);
        ilEmailLogin.setErrorEnabled(false);

        tvForgotPwd = findViewById(R.id.tvForgotPwd);

        tvForgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecoveryDialog();
            }
        });

        Button buttonLogin = findViewById(R.id.buttonLogin);
        TextView buttonOffline = findViewById(R.id.buttonOffline);
        View buttonRegister = findViewById(R.id.buttonRegister);
        buttonRegister.setOnClickListener(
                v -> startActivity(new Intent(this, RegisterActivity.class))
        );
        // Login runs only when the email is non-empty, matches Android's email pattern, and the
        // password is non-empty; the password is checked only after the email passes.
        buttonLogin.setOnClickListener(
                v -> {
                    if (TextUtils.isEmpty(Objects.requireNonNull(ilEmailLogin.getEditText()).getText().toString()) || !Patterns.EMAIL_ADDRESS.matcher(ilEmailLogin.getEditText().getText().toString()).matches()) {
                        ilEmailLogin.setEnabled(true);
                        ilEmailLogin.setError(getString(R.string.invalid_email));
                    } else {
                        if (!TextUtils.isEmpty(Objects.requireNonNull(ilEmailPwd.getEditText()).getText().toString())) {
                            // Switches to the progress layout while the request runs;
                            // onLoginResult restores the form layout if the login fails.
                            setContentView(R.layout.login_layout_logging);
                            typedEmail = ilEmailLogin.getEditText().getText().toString();
                            // The method reference passes this activity's onLoginResult as the
                            // callback, while the task itself holds the activity only through a
                            // weak reference.
                            new LoginAsync(
                                    Objects.requireNonNull(ilEmailLogin.getEditText()).getText().toString()
                                    , Objects.requireNonNull(ilEmailPwd.getEditText()).getText().toString(),
                                    this,
                                    this::onLoginResult
                            ).execute();
                        } else {
                            ilEmailPwd.setEnabled(true);
                            ilEmailPwd.setError(getString(R.string.pwd_cant_be_empty));
                        }
                    }
                }
        );
        buttonOffline.setOnClickListener(
                v -> {
                    // isOffline was read when initialize ran, so an already offline user goes
                    // straight to MainActivity without the prompt, and this activity is not
                    // finished in that case.
                    if (isOffline) {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    } else {
                        // Non-cancellable three-way prompt: register, turn offline mode on for
                        // later starts, or set show_dialog to false; the last two both open
                        // MainActivity.
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(R.string.login_dialog_confirm)
                                .setMessage(getString(R.string.login_dialog_confirm_message))
                                .setPositiveButton(getString(R.string.create_account), (dialog, which) -> startActivity(new Intent(this, RegisterActivity.class)))
                                .setNeutralButton(getString(R.string.offline_mode), (dialog, which) -> {
                                    sharedPreferences.edit().putBoolean("offline_mode", true).apply();
                                    startActivity(new Intent(this, MainActivity.class));
                                })
                                .setNegativeButton(getString(R.string.dont_show_again), (dialog, which) -> {
                                    sharedPreferences.edit().putBoolean("show_dialog", false).apply();
                                    startActivity(new Intent(this, MainActivity.class));
                                })
                                .setCancelable(false).show();
                    }
                }
        );
    }

    private void showRecoveryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View dv = inflater.inflate(R.layout.alert_dialog_recovery_password, null);
        builder.setView(dv);
        builder.setTitle(getString(R.string.recovery_password));
        builder.setMessage(getString(R.string.recovery_password_msg));
        final TextInputEditText tieEmail = dv.findViewById(R.id.tieEmail);
        // No listener is given here; the real handler is attached after show(), because the button
        // exists only then, and a handler set directly on the button keeps the dialog open when
        // the email is empty.
        builder.setPositiveButton(getString(R.string.send), null);
        builder.setNegativeButton(R.string.dismiss, null);
        // Kept in a field so onTaskCompleted can hide it after the recovery request finishes.
        dialog = builder.create();
        dialog.show();
        final Context mContext = this;
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a non-empty address starts the recovery request; otherwise a toast asks for
                // all fields and the dialog stays up.
                if (!Objects.equals(tieEmail.getText().toString(), "")) {
                    new RecoveryPasswordAsync(LoginActivity.this, tieEmail.getText().toString(), recoveryPasswordAsync).execute();
                } else {
                    Toast.makeText(mContext, getString(R.string.fill_all_fields), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onTaskCompleted(boolean success, String result) {
        // Closes the recovery dialog, then shows the request's result text whatever the success
        // flag says.
        dialog.hide();
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.recovery_result))
                .setMessage(result)
                .setPositiveButton("Ok", null)
                .show();
    }

    @Override
    public void onLoginResult(Boolean errorWhileLogging, int errorCase) {

        // Remembers the outcome so the initialize call below picks the error background.
        error = errorWhileLogging;
        // Posts to the Looper of the calling thread and runs 100 ms later; Volley delivers its
        // listeners on the main thread, so the dialog and layout work here happen there.
        new Handler().postDelayed(() -> {
            if (errorWhileLogging) {
                String message = "";
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // errorCase comes from the server's error_msg: 1 means not activated and offers to
                // resend the activation link to typedEmail, 2 a deleted account, 3 a missing
                // account; 0 and any other value fall to default, the wrong-data message. Buttons
                // given a null listener only close the dialog.
                switch (errorCase) {
                    default:
                        message = getString(R.string.login_data_wrong);
                        break;
                    case 1:
                        message = getString(R.string.error_account_not_activated);
                        builder.setPositiveButton(getString(R.string.resend_link), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AsyncResendActivEmail(LoginActivity.this, typedEmail).execute();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), null);
                        break;
                    case 2:
                        message = getString(R.string.error_accoubt_has_deleted);
                        builder.setPositiveButton("Ok", null);
                        builder.setNeutralButton(getString(R.string.contact), null);
                        break;
                    case 3:
                        message = getString(R.string.error_account_not_exist);
                        builder.setNegativeButton("Ok", null);
                        builder.setPositiveButton(getString(R.string.register), null);
                        break;
                }
                builder.setTitle(getString(R.string.error_while_login)).
                        setMessage(message).show();
                // Brings back the form layout in place of the progress layout, and initialize must
                // follow so the fields and listeners are bound to the new views.
                setContentView(R.layout.aa_new_login_layout);
                initialize();
            } else {
                // Success opens MainActivity and finishes this activity so the user does not
                // return to the login screen.
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }, 100);
    }

    /*
        AsyncTask
     */

    private class LoginAsync extends AsyncTask<Void, Void, Void> {

        /**
         * doInBackground only builds the Volley request; onPostExecute, on the main thread, hands
         * it to the queue under this tag, and Volley's listeners then report the outcome through
         * onUserLogin.
         */
        private String cancel_req_tag = "login";
        private String email;
        private String password;
        private StringRequest strReq;
        /**
         * Starts true so that a network error, or a reply that fails to parse before the error
         * field is read, is reported as a failed login with errorCase 0.
         */
        private boolean errorWhileLogin = true;
        int errorCase = 0;
        /**
         * Weak so the task does not keep the activity alive; get() supplies the activity for the
         * status sync and for the request queue.
         */
        private WeakReference<LoginActivity> activityReference;
        Functions.OnUserLogin onUserLogin;

        LoginAsync(String email, String password, LoginActivity context, Functions.OnUserLogin onUserLogin) {
            this.email = email;
            this.password = password;
            activityReference = new WeakReference<>(context);
            this.onUserLogin = onUserLogin;
        }

        private String errorMessage;

        @Override
        protected synchronized void onPreExecute() {
            super.onPreExecute();
            System.out.println("onPreExecute = ");
        }

        @Override
        protected synchronized Void doInBackground(Void... voids) {
            // Builds the request without sending it; it is sent only after onPostExecute enqueues
            // it.
            strReq = new StringRequest(Request.Method.POST, URL_FOR_LOGIN, response -> {
                Log.d(TAG, "Register Response: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply must hold a boolean error field; for example
                    // {"error":true,"error_msg":"1"} sets errorCase to 1, which onLoginResult
                    // shows as a non-activated account.
                    errorWhileLogin = jsonObject.getBoolean("error");
                    if (!errorWhileLogin) {
                        String user = jsonObject.getJSONObject("user").getString("name");
                        String userEmail = jsonObject.getJSONObject("user").getString("email");
                        String userMale = jsonObject.getJSONObject("user").getString("male");
                        // Saves the profile for later screens and sets is_logged, which makes the
                        // next initialize skip the login form.
                        sharedPreferences.edit()
                                .putString("user_name", user)
                                .putString("user_email", userEmail)
                                .putString("user_male", userMale)
                                .putBoolean("is_logged", true)
                                .apply();
                        new SyncCheckStatus(activityReference.get());
                    } else {
                        // error_msg carries a numeric code as a string, parsed here into the case
                        // number used by onLoginResult.
                        errorCase = Integer.valueOf((jsonObject.getString("error_msg")));
                        System.out.println("error msg: " + jsonObject.getString("error_msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println("ERROR = ");
                }
                // Called for every response, parsed or not, so onLoginResult either restores the
                // form or opens MainActivity.
                onUserLogin.onLoginResult(errorWhileLogin, errorCase);
            }, error -> {
                Log.e(TAG, "Login Error: " + error.getMessage());
                // A network or server error leaves errorWhileLogin true and errorCase 0, so the
                // user sees the generic wrong-data message.
                onUserLogin.onLoginResult(errorWhileLogin, errorCase);
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("email", email);
                    params.put("password", password);
                    return params;
                }
            };
            return null;
        }

        @Override
        protected synchronized void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Enqueues the request built in doInBackground under the login tag through
            // AppSingleton.
            AppSingleton.getInstance(activityReference.get()).
                    addToRequestQueue(strReq, cancel_req_tag);
        }
    }
}
