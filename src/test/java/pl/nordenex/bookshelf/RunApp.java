package pl.nordenex.bookshelf;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stubserver.BookshelfServer;

/** The start: the server stand-in, then the launcher screen under Robolectric (AppSession). */
public class RunApp {
    public static void main(String[] args) throws Exception {
        BookshelfServer.start(0).useAsProxy();
        Result result = JUnitCore.runClasses(AppSession.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
