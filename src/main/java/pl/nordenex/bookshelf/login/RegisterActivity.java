/*
 * Collects registration details, validates them field by field on the device, and posts them to
 * the registration endpoint with Volley. onCreate fills the region spinner with country names from
 * the installed locales and wires both spinners and the register button; validateInfo walks a
 * fixed chain of checks and calls submitForm only when every one passes. submitForm turns the
 * spinner and checkbox states into strings for registerUser, whose reply handler maps the server's
 * error flags onto field errors or shows a success dialog that closes the activity.
 */
package pl.nordenex.bookshelf.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.Functions;

public class RegisterActivity
        extends AppCompatActivity {
    private static final String URL_FOR_REGISTRATION = "https://bookshelf.example/bookshelf_php/registration/register.php";
    private static final String TAG = "RegisterActivity";
    /**
     * Non-cancellable progress dialog shown while the request is in flight; showDialog and
     * hideDialog check isShowing so repeated calls neither show nor dismiss it twice.
     */
    ProgressDialog progressDialog;
    private Spinner spinnerMale;
    private Spinner spinnerRegion;
    private TextInputLayout ilName, ilEmail, ilNickName, ilPwd, ilPwdR;
    private CheckBox checkBox;
    private Context mContext;
    private View selectedItemView2, selectedItemView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aa_new_register_layout);

        mContext = this;
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);

        ilName = findViewById(R.id.inputLayoutName);
        ilEmail = findViewById(R.id.inputLayoutEmail);
        ilPwd = findViewById(R.id.inputLayoutPswd);
        ilPwdR = findViewById(R.id.inputLayoutPswdReapet);
        spinnerMale = findViewById(R.id.spinnerMale);
        spinnerRegion = findViewById(R.id.spinnerRegion);
        checkBox = findViewById(R.id.checkBox);
        ilNickName = findViewById(R.id.inputLayoutNickName);

        Button register = findViewById(R.id.buttonReg);
        Locale[] locs = Locale.getAvailableLocales();
        List<String> countries = new ArrayList<>();
        // Keeps each distinct non-empty display country; many locales share a country or have
        // none, so without these checks the list would repeat names and contain blanks.
        for (Locale loc : locs) {
            String country = loc.getDisplayCountry();
            if (country.length() > 0 && !countries.contains(country)) {
                countries.add(country);
            }
        }
        // Alphabetical order ignoring case; the names are in the device's display language.
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
        ArrayAdapter adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, countries);
        spinnerRegion.setAdapter(adapter);
        // Looks up the device locale's country by its displayed name and preselects it.
        int indexAdapter = adapter.getPosition(Locale.getDefault().getDisplayCountry());
        spinnerRegion.setSelection(indexAdapter);

        spinnerRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View currentSelectedItemView, int position, long id) {
                // The selected view can be null, so the text is turned white only when a view is
                // present.
                if (currentSelectedItemView != null) {
                    selectedItemView2 = currentSelectedItemView;
                    TextView textView = (TextView) selectedItemView2;
                    textView.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same white-text recolouring as the region spinner.
        spinnerMale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View currentSelectedItemView, int position, long id) {
                if (currentSelectedItemView != null) {
                    selectedItemView = currentSelectedItemView;
                    TextView textView = (TextView) selectedItemView;
                    textView.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        register.setOnClickListener(
                v -> validateInfo()
        );
    }

    private void validateInfo() {

        // This empty-nickname check runs apart from the chain below, so its error can show
        // alongside an error from an earlier field in the chain.
        if (Functions.isEmpty(Objects.requireNonNull(this.ilNickName.getEditText()))) {
            this.ilNickName.setErrorEnabled(true);
            this.ilNickName.setError(getString(R.string.text_cant_be_empty));
        }
        // From here each check runs only after the previous one passed and clears its own error
        // with nullError; the first failure stops the chain, so later fields keep any old error
        // until reached. Order: name, email, password, repeated password, nickname length,
        // password length, password match.
        if (Functions.isEmpty(Objects.requireNonNull(this.ilName.getEditText()))) {
            this.ilName.setErrorEnabled(true);
            this.ilName.setError(getString(R.string.text_cant_be_empty));
        } else {
            nullError(this.ilName);
            if (!Patterns.EMAIL_ADDRESS.matcher(Objects.requireNonNull(this.ilEmail.getEditText()).getText()).matches()) {
                this.ilEmail.setErrorEnabled(true);
                this.ilEmail.setError(getString(R.string.wrong_email_addres));
            } else {
                nullError(this.ilEmail);
                if (Functions.isEmpty(Objects.requireNonNull(this.ilPwd.getEditText()))) {
                    this.ilPwd.setErrorEnabled(true);
                    this.ilPwd.setError(getString(R.string.text_cant_be_empty));
                } else {
                    nullError(this.ilPwd);
                    if (Functions.isEmpty(Objects.requireNonNull(this.ilPwdR.getEditText()))) {
                        this.ilPwdR.setErrorEnabled(true);
                        this.ilPwdR.setError(getString(R.string.text_cant_be_empty));
                    } else {
                        nullError(this.ilPwdR);
                        // Nickname needs at least 4 characters: "abc" has length 3, which is <= 3
                        // and fails, while "abcd" passes.
                        if (this.ilNickName.getEditText().getText().length() <= 3) {
                            this.ilNickName.setErrorEnabled(true);
                            this.ilNickName.setError("User nickname must be at least 4 characters long");
                        } else {
                            nullError(this.ilNickName);
                            // Password needs at least 5 characters; a 4-character password fails
                            // this <= 4 test.
                            if (this.ilPwd.getEditText().getText().length() <= 4) {
                                this.ilPwd.setErrorEnabled(true);
                                this.ilPwd.setError(getString(R.string.register_password_error));
                            } else {
                                nullError(this.ilPwd);
                                // Compares the full strings, so case and spaces must match; only a
                                // match submits the form.
                                if (!this.ilPwd.getEditText().getText().toString().equals(
                                        this.ilPwdR.getEditText().getText().toString())) {
                                    this.ilPwdR.setErrorEnabled(true);
                                    this.ilPwdR.setError(getString(R.string.passwords_dont_mach));
                                } else {
                                    nullError(this.ilPwdR);
                                    submitForm();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns off the error display and blanks its text, used each time a field passes its check.
     */
    private void nullError(TextInputLayout tiLayout) {
        tiLayout.setErrorEnabled(false);
        tiLayout.setError("");

    }

    private void submitForm() {
        // Sends the displayed country name in the device language, not a country code.
        String region = String.valueOf(spinnerRegion.getSelectedItem());
        String male;
        String perm;
        // Item id 0 maps to Male and any other id to Female.
        if (spinnerMale.getSelectedItemId() == 0) {
            male = "Male";
        } else {
            male = "Female";
        }
        // The checkbox state is sent as the string 1 or 0 in the permission field.
        if (checkBox.isChecked()) {
            perm = "1";
        } else {
            perm = "0";
        }
        registerUser(Objects.requireNonNull(ilName.getEditText()).getText().toString(),
                Objects.requireNonNull(ilEmail.getEditText()).getText().toString(),
                Objects.requireNonNull(ilNickName.getEditText()).getText().toString(),
                Objects.requireNonNull(ilPwd.getEditText()).getText().toString(),
                region,
                male,
                perm);
    }

    private void registerUser(final String name, final String email, final String nick, final String password, final String region, final String male, final String perm) {
        // Shows the progress dialog before queuing; both the reply and the error listener hide it.
        progressDialog.setMessage(getString(R.string.register_creating_account));
        showDialog();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_FOR_REGISTRATION,
                response -> {
                    Log.d(TAG, "Register Response: " + response);
                    hideDialog();
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // All three booleans must be present; a missing one throws JSONException,
                        // which is caught and printed, so neither a field error nor a dialog
                        // appears.
                        boolean error = jObj.getBoolean("error");
                        boolean error_nick = jObj.getBoolean("error_nick");
                        boolean error_vulgar = jObj.getBoolean("error_vulgar");
                        // Flags are checked in the order error, error_nick, error_vulgar, and only
                        // the first one set is shown; error is shown as the email already being in
                        // use.
                        if (error) {
                            ilEmail.setError(getString(R.string.register_email_already_in_use));
                            ilEmail.setErrorEnabled(true);
                        } else {
                            if (error_nick) {
                                ilNickName.setError(getString(R.string.register_nickname_is_already_in_use));
                                ilNickName.setErrorEnabled(true);
                            } else {
                                if (error_vulgar) {
                                    ilNickName.setError(getString(R.string.register_vulgar_pharse));
                                    ilNickName.setErrorEnabled(true);
                                }
                            }
                        }
                        // The success dialog needs both error and error_nick false; the user
                        // object's name is read first, so a reply lacking it throws and skips the
                        // dialog.
                        if (!error && !error_nick) {
                            jObj.getJSONObject("user").getString("name");
                            nullError(ilEmail);
                            // Its only button finishes this activity, returning to the screen that
                            // started it, such as the login form.
                            new AlertDialog.Builder(mContext)
                                    .setTitle(R.string.register_dialog_created_acc_succes_title)
                                    .setMessage(R.string.register_dialog_created_acc_succes_message)
                                    .setPositiveButton(getString(R.string.log_in), (dialog, which) -> RegisterActivity.this.finish())
                                    .setCancelable(false).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            // Network or server failures show Volley's error message in a toast and hide the
            // progress dialog.
            Log.e(TAG, "Registration Error: " + error.getMessage());
            Toast.makeText(mContext,
                    error.getMessage(), Toast.LENGTH_LONG).show();
            hideDialog();
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Sent as POST form fields; the password goes as typed, and the repeated password
                // is not sent.
                Map<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("email", email);
                params.put("nickname", nick);
                params.put("password", password);
                params.put("region", region);
                params.put("male", male);
                params.put("permission", perm);
                return params;
            }

        };
        // Tag under which the request is handed to AppSingleton's queue.
        String cancel_req_tag = "register";
        AppSingleton.getInstance(mContext).
                addToRequestQueue(stringRequest, cancel_req_tag);
    }

    private void showDialog() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
