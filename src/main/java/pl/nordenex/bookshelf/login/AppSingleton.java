/*
 * Keeps one Volley request queue for the process: getInstance builds it on the first call and
 * returns the same object afterwards, and addToRequestQueue tags a request before handing it to
 * that queue.
 */
package pl.nordenex.bookshelf.login;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the app, kept on the application context.
 */
public class AppSingleton {
    private static AppSingleton mAppSingletonInstance;
    private RequestQueue mRequestQueue;

    private AppSingleton(Context context) {
        // The application context outlives any activity passed in, so the queue keeps no screen
        // alive; later contexts passed to getInstance are ignored.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized AppSingleton getInstance(Context context) {
        if (mAppSingletonInstance == null) {
            mAppSingletonInstance = new AppSingleton(context);
        }
        return mAppSingletonInstance;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        mRequestQueue.add(req);
    }
}
