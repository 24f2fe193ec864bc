/*
 * Caches ranking entries in the SQLite file "UsersRanking.db": email, a premium flag, name, a
 * gender text, book and page counts and a picture blob, keyed by a unique integer ID. onCreate
 * builds the one table and onUpgrade drops and rebuilds it, discarding all cached rows.
 * insertRankingData adds an entry, updateRankingData overwrites every column of the entry with the
 * same ID, getAllRankData reads all entries, and deleteTables clears them so a fresh list can be
 * inserted.
 */
package pl.nordenex.bookshelf.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseRanking extends SQLiteOpenHelper {

    public DataBaseRanking(Context context) {
        super(context, "UsersRanking.db", null, 1);
    }

    /**
     * ID is UNIQUE but not the primary key, so each row also keeps SQLite's own hidden rowid.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        //DATABASE FOR USERS RANKING

        db.execSQL("create table USER_RANK_LIST (ID INTEGER UNIQUE," +                                      //user id
                "USER_EMAIL TEXT, " +                                   //user email address
                "PREMIUM_STATE INTEGER DEFAULT 0, " +                   //user premium state
                "USER_NAME TEXT, " +                                  //user name
                "USER_MALE TEXT, " +                  //user gender
                "BOOKS_COUNT INTEGER, " +                 //user books read count
                "PAGES_COUNT INTEGER, " +                 //user books read pages
                "PROFILE_PICTURE BLOB" +           //user profile picture
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {

        // Dropping instead of migrating is acceptable only because the table holds cached data
        // that can be inserted again.
        db.execSQL("DROP TABLE IF EXISTS USER_RANK_LIST");
        onCreate(db);
    }

    /**
     * Writes all eight columns, ID included with its unchanged value, so any argument passed here
     * replaces the stored value. The update count is ignored and true is returned even when no row
     * matched.
     */
    public boolean updateRankingData(int userID, String userEmail, int isPremium, String userName, String userMale, int books, int pages, byte[] photo) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("ID", userID);
        contentValues.put("USER_EMAIL", userEmail);
        contentValues.put("PREMIUM_STATE", isPremium);
        contentValues.put("USER_NAME", userName);
        contentValues.put("USER_MALE", userMale);
        contentValues.put("BOOKS_COUNT", books);
        contentValues.put("PAGES_COUNT", pages);
        contentValues.put("PROFILE_PICTURE", photo);
        // The ID is passed as a bound string argument, and SQLite compares it with the integer
        // column through type affinity.
        sqLiteDatabase.update("USER_RANK_LIST", contentValues, "ID = ?", new String[]{String.valueOf(userID)});
        return true;
    }

    public long insertRankingData(int userID, String userEmail, int isPremium, String userName, String userMale, int books, int pages, byte[] photo) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("ID", userID);
        contentValues.put("USER_EMAIL", userEmail);
        contentValues.put("PREMIUM_STATE", isPremium);
        contentValues.put("USER_NAME", userName);
        contentValues.put("USER_MALE", userMale);
        contentValues.put("BOOKS_COUNT", books);
        contentValues.put("PAGES_COUNT", pages);
        contentValues.put("PROFILE_PICTURE", photo);
        // Returns the new hidden rowid, not userID, or -1 when the insert fails, for example on a
        // duplicate ID that breaks the UNIQUE rule.
        long l = sqLiteDatabase.insert("USER_RANK_LIST", null, contentValues);
        return l;
    }

    public Cursor getAllRankData() {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Rows come back in no guaranteed order, and the caller must close the cursor.
        Cursor cursor = sqLiteDatabase.rawQuery("select * from USER_RANK_LIST", null);
        return cursor;
    }

    public void deleteTables() {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Empties the table without dropping it, so later inserts need no schema rebuild.
        sqLiteDatabase.delete("USER_RANK_LIST", null, null);
    }

}
