/*
 * Wraps DataBaseHelperBooks calls for entries waiting to be synced: counting pending quotes,
 * adding or removing a quote entry, and building dialog items from pending data. Each method
 * creates its own helper from the passed context, so the class keeps no state between calls.
 */
package pl.nordenex.bookshelf.sync;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;

public class SyncToOfflineQuotes {

    public int getUnsynchedCount(Context ctx) {
        // Counts by stepping through every row of the cursor; an empty result gives 0.
        int count = 0;
        DataBaseHelperBooks helperSync = new DataBaseHelperBooks(ctx);
        Cursor cursor = helperSync.getAllUnsynchedQuotes();
        while (cursor.moveToNext())
            count++;
        cursor.close();
        return count;

    }

    public void insertQuoteToSync(Context ctx, long row_Id, int sync_value) {
        DataBaseHelperBooks helperSync = new DataBaseHelperBooks(ctx);
        // The row id and sync value are forwarded unchanged.
        helperSync.insertQuoteToSynch(row_Id, sync_value);
    }

    public void deleteSynchedIds(Context ctx, int id) {
        DataBaseHelperBooks helperSync = new DataBaseHelperBooks(ctx);
        helperSync.deleteSynchedQuote(id);
    }

    public ArrayAdapter<String> bookList(Context ctx) {
        // The select_dialog_item layout makes the adapter suitable for a selection dialog.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ctx, android.R.layout.select_dialog_item);
        DataBaseHelperBooks helperSync = new DataBaseHelperBooks(ctx);
        // Items come from getAllUnsynchedData; column 1 of each row is the id passed to
        // getUnsynchedBooksName.
        Cursor syncCursor = helperSync.getAllUnsynchedData();

        while (syncCursor.moveToNext()) {
            Cursor le = helperSync.getUnsynchedBooksName(syncCursor.getInt(1));
            while (le.moveToNext()) {
                // Adds column 1 of every matching row, so an id with two matches adds two items.
                arrayAdapter.add(le.getString(1));
            }
            le.close();
        }

        syncCursor.close();
        return arrayAdapter;
    }
}
