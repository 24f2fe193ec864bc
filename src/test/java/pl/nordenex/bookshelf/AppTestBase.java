package pl.nordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import stubserver.BookshelfServer;

/** What the job tests share: the server stand-in the app is pointed at, and waiting for the app. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BookshelfServer server;
    private static final AtomicInteger names = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = BookshelfServer.start(0);
            server.useAsProxy();
        }
    }

    /**
     * Books.db is there before a screen opens, as after the app's first start: that start opens it on the main
     * thread and in MarkReadedBooks at once, and two first opens race to create its tables.
     */
    @Before
    public void createBooksDb() {
        new DataBaseHelperBooks(ctx()).getWritableDatabase().close();
    }

    /** Every call of the app goes to the server over https: none in plain http, where it could be read or altered. */
    @After
    public void nothingSentInCleartext() {
        List<String> plain = new ArrayList<>(server.plain);
        server.plain.clear();
        assertEquals(Collections.emptyList(), plain);
    }

    protected static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ctx());
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds (background work and server calls are real). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the app's AsyncTasks are all done and their results delivered. */
    protected static void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("background tasks", () -> tasks.getCompletedTaskCount() == tasks.getTaskCount());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text a TextView below the given view shows. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Types into the field of a TextInputLayout. */
    protected static void type(Activity screen, int layout, String text) {
        ((TextInputLayout) screen.findViewById(layout)).getEditText().setText(text);
    }

    /** The main screen, started as the launcher starts it. */
    protected static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A nickname of its own for each account (the stand-in is shared by all tests). */
    protected static String nick(String email) {
        return email.substring(0, email.indexOf('@'));
    }

    /** Puts the device on Wi-Fi, or takes its network away. */
    protected static void online(boolean on) {
        shadowOf(ctx().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Makes the server stand-in unreachable (its connections refused), or reachable again. */
    protected static void reachable(boolean on) {
        if (on)
            server.useAsProxy();
        else
            for (String scheme : new String[]{"http", "https"})
                System.setProperty(scheme + ".proxyPort", "1");
    }

    /** Taps a drawer entry of the main screen. */
    protected static void drawer(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last, as Android would. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** A fresh e-mail address, so that tests sharing the server don't meet. */
    protected static String newEmail(String name) {
        return name + names.incrementAndGet() + "@mail.example";
    }

    /** An activated account on the server stand-in, made as a user makes one (register, mailed link). */
    protected static void account(String email, String password, String nickname) throws Exception {
        post("https://bookshelf.example/bookshelf_php/registration/register.php", "name", "Reader", "email", email,
                "nickname", nickname, "password", password, "region", "Poland", "male", "Male", "permission", "1");
        String mail = server.mails.get(server.mails.size() - 1);
        get(mail.substring(mail.indexOf("http")));
    }

    /** Stores a logged-in account in the preferences, as LoginActivity does after a good log-in. */
    protected static void signedIn(String email) {
        prefs().edit().putString("user_name", "Reader").putString("user_email", email).putString("user_male", "Male")
                .putBoolean("is_logged", true).apply();
    }

    protected static String get(String url) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    protected static String post(String url, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2)
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(form[i + 1], "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
