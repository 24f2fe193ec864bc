/*
 * Stores per-ID page counts with current and next rank states in the SQLite file "UserRank.db",
 * kept apart from any other database that uses the same table name. onCreate builds the table and
 * onUpgrade drops and rebuilds it. Callers insert a row for an ID once and afterwards change it
 * through updateRank. getAllRankData reads every row and deleteTables clears them.
 */
package pl.nordenex.bookshelf.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseUserRank extends SQLiteOpenHelper {


    public DataBaseUserRank(Context context) {
        super(context, "UserRank.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // ID is UNIQUE rather than a primary key, so a second insert for the same ID fails instead
        // of adding a duplicate row.
        db.execSQL("create table USER_RANK_PROGRESS (ID INTEGER UNIQUE," +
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
        // Only the three counters change. The row must already exist, since a missing ID updates
        // nothing yet true is still returned.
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
        // Returns SQLite's hidden rowid, which need not equal userID, or -1 on failure such as a
        // repeated ID.
        long l = sqLiteDatabase.insert("USER_RANK_PROGRESS",null,contentValues);
        return l;
    }

    public Cursor getAllRankData(){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // The caller must close the cursor once it has read the rows.
        Cursor cursor = sqLiteDatabase.rawQuery("select * from USER_RANK_PROGRESS",null);
        return cursor;
    }

    public void deleteTables(){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete("USER_RANK_PROGRESS",null,null);
    }

}
