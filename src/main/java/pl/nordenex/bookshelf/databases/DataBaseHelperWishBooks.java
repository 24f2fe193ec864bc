/*
 * Keeps rows of a page count and two rank-state integers, keyed by an integer ID, in the SQLite
 * file "BooksWish.db". onCreate builds the single table and onUpgrade drops and rebuilds it, so a
 * version bump loses every row. insertRankData adds a row under a caller-chosen ID, and updateRank
 * later rewrites the three counters of that same row. getAllRankData returns every row, and
 * deleteTables empties the table while keeping its schema.
 */
package pl.nordenex.bookshelf.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelperWishBooks extends SQLiteOpenHelper {

    public DataBaseHelperWishBooks(Context context) {
        super(context, "BooksWish.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // ID is INTEGER PRIMARY KEY AUTOINCREMENT, so an insert that supplies an ID stores it as
        // the rowid itself. The three counters fall back to 0 when a column is left out.
        db.execSQL("create table USER_RANK_PROGRESS (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "PAGES_COUNT INTEGER DEFAULT 0, " +
                "CURRENT_RANK_STATE INTEGER DEFAULT 0, " +
                "NEXT_RANK_STATE INTEGER DEFAULT 0" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {

        db.execSQL("DROP TABLE IF EXISTS USER_RANK_PROGRESS");
        onCreate(db);
    }

    public boolean updateRank(int userID, int pagesCount,int currentState , int nextState){

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("PAGES_COUNT",pagesCount);
        contentValues.put("CURRENT_RANK_STATE",currentState);
        contentValues.put("NEXT_RANK_STATE",nextState);
        // The number of affected rows is ignored, so this returns true even when no row has userID
        // and nothing changed.
        sqLiteDatabase.update("USER_RANK_PROGRESS",contentValues,"ID = ?",new String[]{String.valueOf(userID)});
        return true;
    }

    public long insertRankData(int userID, int pagesCount,int currentState , int nextState){

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("ID",userID);
        contentValues.put("PAGES_COUNT",pagesCount);
        contentValues.put("CURRENT_RANK_STATE",currentState);
        contentValues.put("NEXT_RANK_STATE",nextState);
        // The result is the new rowid, which here equals userID, or -1 when the insert fails, for
        // example because that ID already exists.
        long l = sqLiteDatabase.insert("USER_RANK_PROGRESS",null,contentValues);
        return l;
    }

    public Cursor getAllRankData(){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // The caller owns the returned cursor and must close it.
        Cursor cursor = sqLiteDatabase.rawQuery("select * from USER_RANK_PROGRESS",null);
        return cursor;
    }

    public void deleteTables(){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // A null where clause removes every row but leaves the table in place.
        sqLiteDatabase.delete("USER_RANK_PROGRESS",null,null);
    }

}
