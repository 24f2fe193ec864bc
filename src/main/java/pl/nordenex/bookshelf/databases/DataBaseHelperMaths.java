/*
 * Keeps rows in BooksMaths.db that each pair a VAl_ID with the ID of a longest and a shortest
 * book. A row must first be added with insertBooksIDs. updateLongestBook, updateShortestBook and
 * updateBooks change only a row whose VAl_ID already exists and leave the table unchanged
 * otherwise, while still returning true. getAllBooksIds returns every row, and deleteTables
 * empties the table.
 */
package pl.nordenex.bookshelf.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelperMaths extends SQLiteOpenHelper {


    public DataBaseHelperMaths(Context context) {
        super(context, "BooksMaths.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // VAl_ID is UNIQUE, so a second insert with the same value fails instead of adding a
        // duplicate row.
        db.execSQL("create table USER_READED_INFOS (VAl_ID INTEGER UNIQUE," +
                "LONGEST_BOOK_ID INTEGER, SHORTEST_BOOK_ID INTEGER)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table and recreates it empty, which loses both stored book
        // IDs.
        db.execSQL("DROP TABLE IF EXISTS USER_READED_INFOS");
        onCreate(db);

    }

    public boolean updateLongestBook(int id, int longestBookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("LONGEST_BOOK_ID", longestBookId);
        db.update("USER_READED_INFOS", contentValues, "VAl_ID = ?",
                new String[]{String.valueOf(id)});
        return true;
    }

    public boolean updateShortestBook(int id, int shortestBookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("SHORTEST_BOOK_ID", shortestBookId);
        db.update("USER_READED_INFOS", contentValues, "VAl_ID = ?",
                new String[]{String.valueOf(id)});
        return true;
    }

    public boolean updateBooks(int id, int shortestBookId, int longestBookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("SHORTEST_BOOK_ID", shortestBookId);
        contentValues.put("LONGEST_BOOK_ID", longestBookId);
        // Sets both IDs in one UPDATE; this has the same effect as calling updateShortestBook and
        // then updateLongestBook, but with a single write.
        db.update("USER_READED_INFOS", contentValues, "VAl_ID = ?",
                new String[]{String.valueOf(id)});
        return true;
    }

    public long insertBooksIDs(int id, int longest, int shortest) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("VAl_ID", id);
        contentValues.put("LONGEST_BOOK_ID", longest);
        contentValues.put("SHORTEST_BOOK_ID", shortest);
        // Returns the new row ID, or -1 when the insert fails, for example when VAl_ID is already
        // taken.
        long result = db.insert("USER_READED_INFOS", null, contentValues);
        return result;
    }

    public Cursor getAllBooksIds() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from USER_READED_INFOS", null);
        return res;
    }

    public void deleteTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("USER_READED_INFOS", null, null);
    }
}
