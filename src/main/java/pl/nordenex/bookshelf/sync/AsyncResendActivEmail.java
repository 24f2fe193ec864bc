/*
 * Asks the server to resend the account activation email for a given address and shows the outcome
 * in an alert dialog. doInBackground turns the server's error flag and numeric error code into a
 * title and message from the context's strings, and onPostExecute displays them. Both steps skip
 * their work when the weakly held context has been collected.
 */
package pl.nordenex.bookshelf.sync;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.Functions;

public class AsyncResendActivEmail extends AsyncTask<Void, Void, Void> {

    private Boolean error = false;
    private String URL;
    private WeakReference<Context> weakContext;
    /**
     * title and message are filled in doInBackground and read in onPostExecute. userEmail is kept
     * so that the message for error code 2 can name the address.
     */
    private String message, title, userEmail;

    public AsyncResendActivEmail(Context context, String user_email){
        this.weakContext = new WeakReference<>(context);
        this.URL = "https://bookshelf.example/bookshelf_php/email_resend.php?email=" + Uri.encode(user_email);
        userEmail = user_email;

    }

    @Override
    protected Void doInBackground(Void... params) {
        Context context = weakContext.get();
        // A cleared weak reference stays cleared, so in this case onPostExecute also returns
        // without building a dialog.
        if (context == null)
            return null;
        try {
            URL url = new URL(URL);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
            String response = Functions.convertStreamToString(inputStream);
            JSONObject obj = new JSONObject(response);
            error = obj.getBoolean("error");

            //Wysłano pomyślanie
            if (!error){
                this.title = context.getString(R.string.email_sent_succes);
                this.message = context.getString(R.string.email_sent_succes_msg);
            } else {
                // The error message carries a numeric code as text. Code 1 and code 2 map to
                // specific cannot-send messages, and any other number maps to the unknown-error
                // text. A non-numeric string throws NumberFormatException, which the catch below
                // also maps to the unknown error.
                int code  = Integer.valueOf(obj.getString("error_msg"));

                    switch (code){
                        case 1:
                            this.title = context.getString(R.string.cant_sent_email);
                            this.message = context.getString(R.string.cant_sent_email_msg_1);
                            break;
                        case 2:
                            this.title = context.getString(R.string.cant_sent_email);
                            // String.format inserts the address into the cant_sent_email_msg_2
                            // string, which needs a format placeholder for it.
                            this.message = String.format(context.getString(R.string.cant_sent_email_msg_2), userEmail);
                            break;
                            default:
                                this.title = context.getString(R.string.unknown_error);
                                this.message = context.getString(R.string.unknown_error_msg);
                                break;
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
            // Network, parsing and code-conversion failures all end in the same unknown-error
            // dialog.
            this.title = context.getString(R.string.unknown_error);
            this.message = context.getString(R.string.unknown_error_msg);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Context context = weakContext.get();
        if (context == null)
            return;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show();


    }
}
