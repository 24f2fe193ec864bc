/*
 * End-to-end checks of start-up statements. Each test writes one statement as a JSON array to a
 * temp file, names that file in the stubserver.statements property, and launches MainActivity,
 * which finishes and hands over to StatementActivity when the statement is active. The screen
 * shows the title, the HTML message, and an optional checkbox and action button. Start stores
 * acceptance as a boolean preference keyed by message_id, but only with the box ticked when one is
 * shown. An inactive statement leaves MainActivity open.
 */
package pl.nordenex.bookshelf.utils.statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import pl.nordenex.bookshelf.AppTestBase;
import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;

/** J45: a statement from the server, shown at start until it is accepted. */
public class StatementJobsTest extends AppTestBase {

    @After
    public void noStatements() {
        // System properties are JVM-wide, so clearing this keeps later tests from seeing the last
        // statement file.
        System.clearProperty("stubserver.statements");
    }

    @Test
    public void activeStatementIsShownUntilAccepted() throws Exception {
        // is_checkbox is a JSON number here and a string in the next test, so both forms must be
        // read as the flag.
        statements("{\"message_id\": \"rules-2\", \"language\": \"eng\", \"title\": \"New rules\", \"message\": \"<b>Read</b> them\","
                + " \"is_action_button\": \"1\", \"action_button_text\": \"Open rules\", \"action_button_action\": \"https://bookshelf.example/rules\","
                + " \"is_checkbox\": 1, \"checkbox_text\": \"I agree\", \"is_statement_active\": \"1\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity finishing is the sign that the statement arrived and it handed over; this
        // happens after setup returns, hence the wait.
        waitFor("the statement", main::isFinishing);
        StatementActivity statement = startNext(main, StatementActivity.class);
        assertEquals("New rules", text(statement, R.id.tvTitle));
        // The HTML tags are rendered, not shown: "<b>Read</b> them" reads as "Read them".
        assertEquals("Read them", text(statement, R.id.tvMessage));
        CheckBox agree = statement.findViewById(R.id.checkBox);
        assertEquals(View.VISIBLE, agree.getVisibility());
        assertEquals("I agree", agree.getText().toString());
        assertEquals("Open rules", text(statement, R.id.bAction));
        statement.findViewById(R.id.bAction).performClick();
        assertEquals("https://bookshelf.example/rules", shadowOf(statement).getNextStartedActivity().getDataString());

        // With the box unticked, Start neither stores acceptance nor closes the screen.
        statement.findViewById(R.id.buttonStart).performClick();
        assertFalse(prefs().contains("rules-2"));
        assertFalse(statement.isFinishing());
        agree.setChecked(true);
        statement.findViewById(R.id.buttonStart).performClick();
        assertTrue(prefs().getBoolean("rules-2", false));
        // Back in MainActivity, the accepted statement no longer sends it away, so it stays open.
        MainActivity again = startNext(statement, MainActivity.class);
        settle();
        assertFalse(again.isFinishing());
    }

    @Test
    public void plainStatementIsAcceptedAtOnceAndInactiveOnesStayHidden() throws Exception {
        statements("{\"message_id\": \"hello-1\", \"language\": \"eng\", \"title\": \"Hello\", \"message\": \"Hi\","
                + " \"is_action_button\": \"0\", \"action_button_text\": \"\", \"action_button_action\": \"\","
                + " \"is_checkbox\": \"0\", \"checkbox_text\": \"\", \"is_statement_active\": \"1\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the statement", main::isFinishing);
        StatementActivity statement = startNext(main, StatementActivity.class);
        assertEquals(View.GONE, statement.findViewById(R.id.checkBox).getVisibility());
        assertEquals(View.GONE, statement.findViewById(R.id.bAction).getVisibility());
        statement.findViewById(R.id.buttonStart).performClick();
        assertTrue(prefs().getBoolean("hello-1", false));

        // A new id with is_statement_active "0" is never shown, so the new MainActivity does not
        // finish.
        statements("{\"message_id\": \"old-1\", \"language\": \"eng\", \"title\": \"Old\", \"message\": \"Gone\","
                + " \"is_action_button\": \"0\", \"action_button_text\": \"\", \"action_button_action\": \"\","
                + " \"is_checkbox\": \"0\", \"checkbox_text\": \"\", \"is_statement_active\": \"0\"}");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertFalse(main.isFinishing());
    }

    private static void statements(String statement) throws Exception {
        File file = File.createTempFile("statements", ".json");
        file.deleteOnExit();
        // Wrapping the statement in brackets makes a one-element array, and each call writes a new
        // file, so the property always names just the latest statement.
        Files.write(file.toPath(), ("[" + statement + "]").getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.statements", file.getPath());
    }
}
