/*
 * Stores profile pictures as BLOBs keyed by an integer ID in a one-table SQLite file,
 * UserDetails.db. A row has to be added with insertProfilePicture before updateProfilePicture can
 * replace its image. getAccountDetails reads the rows back and deleteTables empties the table.
 */
package pl.nordenex.bookshelf.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseAccountDetails extends SQLiteOpenHelper {

    public DataBaseAccountDetails(Context context) {
        // Schema version 1. onUpgrade runs only when a higher number is passed here, and because
        // it drops the table, the stored pictures are lost.
        super(context, "UserDetails.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ID has no key or UNIQUE constraint, so inserting the same ID twice gives two rows, and a
        // later update rewrites both of them.
        db.execSQL("create table USER_DETAILS (ID INTEGER," +
                "PROFILE_PICTURE BLOB)"
        );

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS USER_DETAILS");
        onCreate(db);
    }

    public boolean updateProfilePicture(int id, byte[] profilePicture) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("PROFILE_PICTURE", profilePicture);
        // This writes only to rows that already have this ID. If insertProfilePicture has not run
        // for the ID, no row matches, nothing is stored and false is returned.
        return db.update("USER_DETAILS", contentValues, "ID = ?",
                new String[]{String.valueOf(id)}) > 0;
    }

    public long insertProfilePicture(int id, byte[] profilePicture) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("ID", id);
        contentValues.put("PROFILE_PICTURE", profilePicture);
        long result = db.insert("USER_DETAILS", null, contentValues);
        return result;
    }

    /**
     * The cursor holds every row, and the caller must close it.
     */
    public Cursor getAccountDetails() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from USER_DETAILS", null);
        return res;
    }

    public void deleteTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("USER_DETAILS", null, null);
    }

}
