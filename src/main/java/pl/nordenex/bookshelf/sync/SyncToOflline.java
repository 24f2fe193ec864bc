/*
 * Wraps DataBaseHelperBooks calls for books waiting to be synced: counting pending rows, adding or
 * removing one, removing a pending quote, and listing pending books as name and author maps. Each
 * call builds its own helper from the passed context, and the class has no fields.
 */
package pl.nordenex.bookshelf.sync;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;

public class SyncToOflline {



    public int getUnsynchedCount(Context ctx) {
        // Counted by walking the cursor to its end; no pending rows means 0.
        int count = 0;
        DataBaseHelperBooks helperSync = new DataBaseHelperBooks(ctx);
        Cursor cursor = helperSync.getAllUnsynchedData();
        while (cursor.moveToNext())
            count++;
        cursor.close();
        return count;

    }

    public void insertBookToSync(Context ctx, int row_Id, int sync_value) {
        DataBaseHelperBooks helperSync = new DataBaseHelperBooks(ctx);
        // Passes the row id and sync value straight to the helper.
        helperSync.insertBookToSynch(row_Id, sync_value);
    }

    public void deleteSynchedIds(Context ctx, int id) {
        DataBaseHelperBooks helperSync = new DataBaseHelperBooks(ctx);
        helperSync.deleteSynched(id);
    }

    /**
     * Performs the same removal as SyncToOfflineQuotes.deleteSynchedIds.
     */
    public void deleteSynchedQuotesItd(Context ctx, int id) {
        DataBaseHelperBooks helperSync = new DataBaseHelperBooks(ctx);
        helperSync.deleteSynchedQuote(id);
    }

    public ArrayList<Map<String, String>> bookList(Context ctx) {
        ArrayList<Map<String, String>> al = new ArrayList<>();
        DataBaseHelperBooks helperSync = new DataBaseHelperBooks(ctx);
        Cursor syncCursor = helperSync.getAllUnsynchedData();

        while (syncCursor.moveToNext()) {
            // Column 1 of each pending row is the id looked up. Every match adds one map, so an id
            // with two matching rows yields two entries.
            Cursor le = helperSync.getUnsynchedBooksName(syncCursor.getInt(1));
            while (le.moveToNext()) {
                Map<String, String> hm = new HashMap<>();
                // The name comes from column 2 and the author from column 1. requireNonNull throws
                // NullPointerException on a null column, which stops building the whole list.
                hm.put("name", Objects.requireNonNull(le.getString(2)));
                hm.put("author", Objects.requireNonNull(le.getString(1)));
                al.add(hm);
            }
            le.close();
        }

        syncCursor.close();
        return al;
    }
}
