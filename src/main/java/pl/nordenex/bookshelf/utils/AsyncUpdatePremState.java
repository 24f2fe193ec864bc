/*
 * Posts the user's email and premium flag to the server as form fields through the shared Volley
 * queue; the reply or error is only logged, and no result reaches the caller.
 */
package pl.nordenex.bookshelf.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import pl.nordenex.bookshelf.login.AppSingleton;

/**
 * Sends the premium state of the user to the server, which shows it in the rankings.
 */
public class AsyncUpdatePremState extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> weakContext;
    private String email;
    private boolean premium;
    private static final String URL_FOR_UPDATE = "https://bookshelf.example/bookshelf_php/users/update_premium.php";

    public AsyncUpdatePremState(Context context, String email, boolean premium) {
        // A weak reference lets the task hold the context without keeping it from being collected.
        weakContext = new WeakReference<>(context);
        this.email = email;
        this.premium = premium;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        StringRequest strReq = new StringRequest(Request.Method.POST,
                URL_FOR_UPDATE, response -> Log.d("premium", "Update premium Response: " + response),
                error -> Log.e("premium", "Update premium Error: " + error.getMessage())) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                // The flag travels as "1" or "0", not as true or false.
                params.put("premium", premium ? "1" : "0");
                return params;
            }

        };

        // doInBackground only enqueues; Volley sends the request on its own threads, so the task
        // ends before the reply arrives.
        AppSingleton.getInstance(weakContext.get()).addToRequestQueue(strReq, "update_premium");
        return null;
    }
}
