/*
 * Caches leaderboard data in Ranking.db for three periods. TABLE_MONTH, TABLE_YEAR and TABLE_ALL
 * hold one row per listed user with nickname, name, email, picture and a numeric score.
 * USER_MONTH, USER_YEAR and USER_ALL hold a rank number, a score as text and two flags, keyed by
 * email. Each insert and read method takes the table name from the caller, so one method serves
 * all three periods. deleteTable empties all six tables together.
 */
package pl.nordenex.bookshelf.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelperRanking extends SQLiteOpenHelper {


    public DataBaseHelperRanking(Context context) {
        super(context, "Ranking.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only TABLE_MONTH has NICKNAME UNIQUE; a repeated nickname fails there but is accepted in
        // TABLE_YEAR and TABLE_ALL.
        db.execSQL("create table TABLE_MONTH (ID INTEGER PRIMARY KEY AUTOINCREMENT, NICKNAME TEXT UNIQUE," +
                " NAME TEXT, EMAIL TEXT, PROFILE_IMAGE BLOB, " +
                "RANK_VALUE REAL, IS_FEMALE INT)"
        );
        db.execSQL("create table TABLE_YEAR (ID INTEGER PRIMARY KEY AUTOINCREMENT, NICKNAME TEXT," +
                " NAME TEXT, EMAIL TEXT, PROFILE_IMAGE BLOB, " +
                "RANK_VALUE REAL, IS_FEMALE INT)"
        );
        db.execSQL("create table TABLE_ALL (ID INTEGER PRIMARY KEY AUTOINCREMENT, NICKNAME TEXT," +
                " NAME TEXT, EMAIL TEXT, PROFILE_IMAGE BLOB, " +
                "RANK_VALUE REAL, IS_FEMALE INT)"
        );

        // RANK_NUM and RANK_VALUE are TEXT here, unlike the REAL RANK_VALUE of the TABLE_ tables,
        // and EMAIL is UNIQUE, so each email has at most one row per period.
        db.execSQL("create table USER_MONTH (ID INTEGER PRIMARY KEY AUTOINCREMENT, EMAIL TEXT UNIQUE, " +
                "RANK_NUM TEXT, RANK_VALUE TEXT, LOGGED INT, EXIST_IN_LIST INT)");
        db.execSQL("create table USER_YEAR (ID INTEGER PRIMARY KEY AUTOINCREMENT, EMAIL TEXT UNIQUE, " +
                "RANK_NUM TEXT, RANK_VALUE TEXT, LOGGED INT, EXIST_IN_LIST INT)");
        db.execSQL("create table USER_ALL (ID INTEGER PRIMARY KEY AUTOINCREMENT, EMAIL TEXT UNIQUE, " +
                "RANK_NUM TEXT, RANK_VALUE TEXT, LOGGED INT, EXIST_IN_LIST INT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all six tables and recreates them empty.
        db.execSQL("DROP TABLE IF EXISTS TABLE_MONTH");
        db.execSQL("DROP TABLE IF EXISTS TABLE_YEAR");
        db.execSQL("DROP TABLE IF EXISTS TABLE_ALL");
        db.execSQL("DROP TABLE IF EXISTS USER_MONTH");
        db.execSQL("DROP TABLE IF EXISTS USER_YEAR");
        db.execSQL("DROP TABLE IF EXISTS USER_ALL");
        onCreate(db);

    }

    public Cursor getAllBooksData(String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The table name is put straight into the SQL, so it must be one of the six created
        // tables; rawQuery throws for any other name.
        Cursor res = db.rawQuery("select * from " + table, null);
        return res;
    }

    public long insertUsers(String table, String nickname, String name, String email, byte[] image, float rank_value, boolean isFemale) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("NICKNAME", nickname);
        contentValues.put("NAME", name);
        contentValues.put("EMAIL", email);
        contentValues.put("PROFILE_IMAGE", image);
        contentValues.put("RANK_VALUE", rank_value);
        // The boolean is stored as 1 or 0, since SQLite has no boolean type.
        contentValues.put("IS_FEMALE", isFemale ? 1 : 0);

        // Returns the new row ID, or -1 if the insert fails, for example on a repeated nickname in
        // TABLE_MONTH.
        long result = db.insert(table, null, contentValues);
        return result;
    }

    public boolean deleteTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes all rows but keeps all six tables, so inserts can follow at once.
        long result1 = db.delete("TABLE_ALL", null, null);
        long result2 = db.delete("TABLE_YEAR", null, null);
        long result3 = db.delete("TABLE_MONTH", null, null);
        long result4 = db.delete("USER_ALL", null, null);
        long result5 = db.delete("USER_MONTH", null, null);
        long result6 = db.delete("USER_YEAR", null, null);


        return result1 != -1 && result2 != -1 && result3 != -1 && result4 != -1 && result5 != -1 && result6 != -1;

    }

    public long insertUserRankInfos(String table, String email, String rankNum, String rankVal, boolean logged, boolean existInList) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("EMAIL", email);
        contentValues.put("RANK_NUM", rankNum);
        contentValues.put("RANK_VALUE", rankVal);
        // Both flags are stored as 1 or 0.
        contentValues.put("LOGGED", logged ? 1 : 0);
        contentValues.put("EXIST_IN_LIST", existInList ? 1 : 0);


        // Returns -1 when the email already has a row in that table. Inserting the same email
        // again requires removing the old row first, and in this class only deleteTable does that.
        long result = db.insert(table, null, contentValues);
        return result;
    }

    public Cursor getAllUserRankInfos(String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same query as getAllBooksData; both read every row of the named table.
        Cursor res = db.rawQuery("select * from " + table, null);
        return res;
    }

}
