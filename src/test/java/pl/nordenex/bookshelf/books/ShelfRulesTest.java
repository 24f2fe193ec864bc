/*
 * Checks the rules under the shelf jobs by driving ActivityAddBook and FragmentDialogAddBook
 * directly and reading Books.db back. It covers which inputs refuse a save, how dates and the
 * only-month switch are stored, how offline saves and quote changes fill the UNSYNCHED_BOOKS and
 * UNSYNCHED_QUOTES tables while nothing reaches the server, and when the achievement pop-up shows.
 * The add form is built on its own, while the add dialog is shown over MainActivity and saved
 * through main's menu.
 */
package pl.nordenex.bookshelf.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.details.ActivityDetailsTabbed;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;

/** The rules the shelf jobs rest on: the add form's checks, the offline queues, the rank pop-up. */
public class ShelfRulesTest extends ShelfTestBase {

    /** The add form as the Read tab's button opens it: a finished book. */
    private static ActivityAddBook form(String title, String author, String pages) {
        // setup takes the form through create, start, resume and visible, so its views and save
        // menu item exist before typing.
        ActivityAddBook form = Robolectric.buildActivity(ActivityAddBook.class,
                new Intent(ctx(), ActivityAddBook.class).putExtra("opened_from", false).putExtra("open_with_scanner", false)).setup().get();
        // The first string goes into editTextAddAuthor and the second into editTextAddTitle; the
        // stored row has editTextAddTitle in column 1 and editTextAddAuthor in column 2, so
        // form("Ulysses", "Joyce", ...) stores Joyce, then Ulysses.
        type(form, R.id.editTextAddAuthor, title);
        type(form, R.id.editTextAddTitle, author);
        type(form, R.id.editTextAddPagesCount, pages);
        return form;
    }

    private static CharSequence error(ActivityAddBook form, int layout) {
        // getError is null while the input shows no error.
        return ((TextInputLayout) form.findViewById(layout)).getError();
    }

    private static int books() {
        // Counts every row of Books.db, which shows that a refused save stored nothing.
        return new DataBaseHelperBooks(ctx()).getAllBooksData().getCount();
    }

    /**
     * One form is saved again and again, each time clearing one reason for refusal, until the save
     * goes through.
     */
    @Test
    public void addFormChecksEmptyFieldsPagesAndDates() {
        // The second string is empty, so editTextAddTitle is blank and the save is refused with a
        // toast.
        ActivityAddBook form = form("Dune", "", "600");
        save(form);
        assertEquals("Fill in the title, the author and the pages", ShadowToast.getTextOfLatestToast());

        form = form("Ulysses", "Joyce", "1300");
        save(form);
        // A page count of 1300 only puts a warning on the field; the save goes on to the next
        // check, the missing start date.
        assertEquals("That is a very long book. Is the number right?", error(form, R.id.editTextAddPagesCount).toString());
        assertEquals("Select the start date", ShadowToast.getTextOfLatestToast());

        pickDate(form.findViewById(R.id.buttonStartDate), 2024, 1, 1);
        ((Switch) form.findViewById(R.id.switchReadState)).setChecked(true);
        type(form, R.id.editTextAddCurrentPagesCount, "1300");
        save(form);
        // With the reading switch on, a current page of 1300 is flagged on its field.
        assertEquals("Please check this number", error(form, R.id.editTextAddCurrentPagesCount).toString());

        ((Switch) form.findViewById(R.id.switchReadState)).setChecked(false);
        ((Switch) form.findViewById(R.id.switchOnlyMonth)).setChecked(true);
        // Back to a finished book with only-month on, an end date is still required, so nothing is
        // stored and the form stays open.
        save(form);
        assertEquals("Select the end date", ShadowToast.getTextOfLatestToast());
        assertEquals(0, books());
        assertFalse(form.isFinishing());

        // Month 2 is March for the zero-based picker, and with only-month on the day 17 is
        // dropped: the end date is stored as 2024-03-01.
        pickDate(form.findViewById(R.id.buttonEndDate), 2024, 2, 17);
        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(4f);
        save(form);
        waitFor("the form closes", form::isFinishing);
        // Column 5 holds 1 for only-month, state 0 marks a finished book, and the warned count of
        // 1300 is stored as typed.
        assertEquals(Arrays.asList("Joyce", "Ulysses", "1300", "1", "2024-03-01", "0", "4"),
                Arrays.asList(book(1, 1), book(1, 2), book(1, 3), book(1, 5), book(1, 7), book(1, 9), book(1, 10)));
    }

    /** The add dialog over the main screen, as the In-reading tab's openFragment shows it. */
    private View addDialog(Bundle args) {
        // The dialog goes onto main's fragment manager, so startMain must have run first.
        FragmentDialogAddBook dialog = new FragmentDialogAddBook();
        dialog.setArguments(args);
        dialog.show(main.getSupportFragmentManager(), "");
        // idle runs the pending fragment transaction, so getView returns the dialog's views.
        idle();
        return dialog.getView();
    }

    private static void fill(View form, String title, String author, String pages) {
        ((TextInputLayout) form.findViewById(R.id.editTextAddAuthor)).getEditText().setText(title);
        ((TextInputLayout) form.findViewById(R.id.editTextAddTitle)).getEditText().setText(author);
        ((TextInputLayout) form.findViewById(R.id.editTextAddPagesCount)).getEditText().setText(pages);
    }

    /**
     * An empty bundle gives a reading book and opened_from false gives a finished one; reopening
     * the first in edit mode and saving must keep its dates and column 5.
     */
    @Test
    public void addDialogAddsReadingAndFinishedBooksAndKeepsTheirDatesOnEdit() {
        startMain();
        View form = addDialog(new Bundle()); // in read, the current page left empty
        fill(form, "Dune", "Herbert", "600");
        pickDate(form.findViewById(R.id.buttonStartDate), 2024, 4, 1);
        // The dialog is saved through main's save menu item.
        save(main);
        Bundle finished = new Bundle();
        finished.putBoolean("opened_from", false);
        form = addDialog(finished);
        fill(form, "1984", "Orwell", "320");
        pickDate(form.findViewById(R.id.buttonStartDate), 2024, 2, 1);
        pickDate(form.findViewById(R.id.buttonEndDate), 2024, 2, 10);
        save(main);
        // The empty current page is stored as 0, the start as 2024-05-01 (month 4 is May) and the
        // end as the string null.
        assertEquals(Arrays.asList("1", "0", "2024-05-01", "null"), Arrays.asList(book(1, 9), book(1, 4), book(1, 6), book(1, 7)));
        // The finished book has state 0, 0 in column 5 because only-month was never set, and end
        // date 2024-03-10.
        assertEquals(Arrays.asList("0", "0", "2024-03-10"), Arrays.asList(book(2, 9), book(2, 5), book(2, 7)));

        Bundle edit = new Bundle();
        edit.putBoolean("edit_mode", true);
        edit.putInt("id", 1);
        addDialog(edit);
        // Saved unchanged in edit mode, column 5 stays 0 and both dates stay as stored.
        save(main);
        assertEquals(Arrays.asList("0", "2024-05-01", "null"), Arrays.asList(book(1, 5), book(1, 6), book(1, 7)));
    }

    /**
     * While offline, a saved book and a changed quote go into their queue tables and nothing
     * reaches the server; the main menu then shows its entry for unsynchronized items.
     */
    @Test
    public void offlineChangesAreQueuedNotSent() throws Exception {
        String email = newEmail("queue");
        account(email, "secret1", "readerq");
        signedIn(email);
        online(false);
        // Hobbit takes id 1, so the book saved from the form gets id 2.
        int id = seed("Tolkien", "Hobbit", 300, 300, "2024-01-01", "2024-01-10", 0, 4f);
        long quote = new DataBaseHelperBooks(ctx()).insertQuote(id, "12", "In a hole");

        ActivityAddBook form = form("Dune", "Herbert", "600");
        pickDate(form.findViewById(R.id.buttonStartDate), 2024, 4, 1);
        pickDate(form.findViewById(R.id.buttonEndDate), 2024, 4, 20);
        save(form);
        assertEquals("No internet connection: synchronize later from the menu", ShadowToast.getTextOfLatestToast());
        waitFor("the form closes", form::isFinishing);
        // queue writes each row as its columns 1 and 2, so 2:0 is book id 2 with 0 in the second
        // column.
        assertEquals(Collections.singletonList("2:0"), queue("UNSYNCHED_BOOKS"));

        ActivityDetailsTabbed details = Robolectric.buildActivity(ActivityDetailsTabbed.class,
                new Intent(ctx(), ActivityDetailsTabbed.class).putExtra("id", id).putExtra("readState", 0)).setup().get();
        ((android.support.v4.view.ViewPager) details.findViewById(R.id.viewpager)).setCurrentItem(1);
        // With the details pager on page 1, the quotes list is the one found here.
        RecyclerView quotes = details.findViewById(R.id.rvQuotes);
        // The adapter is null-checked first, since the wait can start before the list has an
        // adapter.
        waitFor("the quote", () -> quotes.getAdapter() != null && quotes.getAdapter().getItemCount() == 1);
        rows(quotes).get(0).findViewById(R.id.cardViewMain).performClick();
        // The quote dialog's neutral button queues the quote with 1 in the second column and
        // leaves the book queue as it was.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Collections.singletonList(quote + ":1"), queue("UNSYNCHED_QUOTES"));
        assertEquals(Collections.singletonList("2:0"), queue("UNSYNCHED_BOOKS"));
        assertFalse(onServer("getUserDataBooks.php", email).contains("Dune"));

        startMain();
        assertTrue(((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_unsyched_elements).isVisible());
    }

    /**
     * Three finished books are added in turn; only the second one, 400 pages, brings up the
     * pop-up, and that form stays open until the pop-up is done.
     */
    @Test
    public void achievementPopUpOnlyWhenTheRankTierRises() {
        ActivityAddBook form = addRead("Hobbit", "150");
        waitFor("closes", form::isFinishing);
        View popUp = form.findViewById(R.id.achievementView);
        assertEquals(View.INVISIBLE, popUp.getVisibility());

        form = addRead("Dune", "400");
        // A separate local is needed because form is reassigned, and a lambda can only capture
        // effectively final locals.
        ActivityAddBook second = form;
        waitFor("the pop-up", () -> second.findViewById(R.id.achievementView).getVisibility() == View.VISIBLE);
        ViewGroup shown = form.findViewById(R.id.achievementView);
        assertEquals("Congratulations!", ((TextView) shown.getChildAt(0)).getText().toString());
        assertEquals("Bookworm", ((TextView) shown.getChildAt(1)).getText().toString());
        // While the pop-up shows, the form has not finished; it closes after the pop-up.
        assertFalse(form.isFinishing());
        waitFor("closes after the pop-up", form::isFinishing);

        form = addRead("Poems", "10");
        waitFor("closes", form::isFinishing);
        assertEquals(View.INVISIBLE, form.findViewById(R.id.achievementView).getVisibility());
    }

    /**
     * Adds a finished book dated 2024-02-01 to 2024-02-10, since month 1 is February, and returns
     * without waiting for the form to close.
     */
    private static ActivityAddBook addRead(String title, String pages) {
        ActivityAddBook form = form(title, "Someone", pages);
        pickDate(form.findViewById(R.id.buttonStartDate), 2024, 1, 1);
        pickDate(form.findViewById(R.id.buttonEndDate), 2024, 1, 10);
        save(form);
        return form;
    }
}
