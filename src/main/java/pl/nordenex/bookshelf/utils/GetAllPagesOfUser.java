/*
 * Sums page counts over every row of the books table on a background thread and passes the total
 * to the OnTaskCompleted callback on the main thread. The database helper is opened in the
 * constructor and closed as soon as the sum is done.
 */
package pl.nordenex.bookshelf.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;

/**
 * Counts the pages the user has read, the same way as MarkReadedBooks: all pages of a finished
 * book, the current page of any other.
 */
public class GetAllPagesOfUser extends AsyncTask<Void, Void, Void> {

    private Functions.OnTaskCompleted onTaskCompleted;
    private DataBaseHelperBooks dataBaseHelperBooks;
    private int countPages = 0;

    public GetAllPagesOfUser(Context context, Functions.OnTaskCompleted onTaskCompleted) {
        dataBaseHelperBooks = new DataBaseHelperBooks(context);
        this.onTaskCompleted = onTaskCompleted;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Cursor result = dataBaseHelperBooks.getAllBooksData();
        while (result.moveToNext()) {
            // A zero in column 9 adds column 3, and any other value adds column 4. For example, a
            // row with 0 and 120 plus a row with 1 and 900 give 1020.
            if (result.getInt(9) == 0) {
                countPages += result.getInt(3);
            } else {
                countPages += result.getInt(4);
            }
        }
        result.close();
        dataBaseHelperBooks.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        onTaskCompleted.onTaskCompleted(countPages);
    }
}
