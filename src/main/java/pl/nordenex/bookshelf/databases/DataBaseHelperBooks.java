/*
 * Keeps the reading list in Books.db. Each book is one row in read_books, and quotes point to a
 * book through BOOK_ID in QUOTES. UNSYNCHED_BOOKS and UNSYNCHED_QUOTES queue book or quote IDs
 * with an action type, and SYNC_STATE holds a counter. insertBookToSynch and insertQuoteToSynch
 * add queue entries, and deleteSynched and deleteSynchedQuote remove every entry for an ID. Books
 * can also be written with an ID supplied from outside, either failing on an existing ID or
 * replacing that row. Methods that return a Cursor leave closing it to the caller.
 */
package pl.nordenex.bookshelf.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelperBooks extends SQLiteOpenHelper {


    public DataBaseHelperBooks(Context context) {
        super(context, "Books.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ID is AUTOINCREMENT, so deleted IDs are not reused. The DEFAULTs for IS_FINISHED, RATING
        // and the two dates apply only when an insert leaves the column out. Every insert here
        // supplies them all, so a null date string is stored as NULL, not as the current time.
        db.execSQL("create table read_books (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "TITLE TEXT, AUTHOR TEXT, PAGE_COUNT INTEGER, CURRENT_PAGE_COUNT INTEGER, IS_FULL_DATE INTEGER, READ_START TEXT," +
                " READ_END TEXT, IMAGE BLOB, IS_FINISHED INTEGER DEFAULT 1, RATING REAL DEFAULT 2.5, CREATE_DATE TEXT default CURRENT_TIMESTAMP," +
                " UPDATE_DATE TEXT default CURRENT_TIMESTAMP)"
        );
        // syncState changes only a row whose ID is 0, and onCreate inserts no rows here, so the
        // counter moves only after such a row exists.
        db.execSQL("CREATE TABLE SYNC_STATE (ID INTEGER DEFAULT 0, SYNC_NUMBER INTEGER DEFAULT 0)");
        // A book can be queued several times; each insertBookToSynch call adds a new row with its
        // own ID.
        db.execSQL("CREATE TABLE UNSYNCHED_BOOKS (ID INTEGER PRIMARY KEY AUTOINCREMENT, BOOK_ID INTEGER, ACTION_TYPE INTEGER)");
        db.execSQL("CREATE TABLE QUOTES (ID INTEGER PRIMARY KEY AUTOINCREMENT, BOOK_ID INTEGER, " +
                "PAGE TEXT, " +
                "QUOTE TEXT)");
        db.execSQL("CREATE TABLE UNSYNCHED_QUOTES (ID INTEGER PRIMARY KEY AUTOINCREMENT, QUOTE_ID INTEGER, " +
                "ACTION_TYPE INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all five tables and recreates them empty, which loses every
        // book, quote and queue entry.
        db.execSQL("DROP TABLE IF EXISTS read_books");
        db.execSQL("DROP TABLE IF EXISTS SYNC_STATE");
        db.execSQL("DROP TABLE IF EXISTS UNSYNCHED_BOOKS");
        db.execSQL("DROP TABLE IF EXISTS QUOTES");
        db.execSQL("DROP TABLE IF EXISTS UNSYNCHED_QUOTES");
        onCreate(db);
    }

    /**
     * Dodawanie cytatów, synchronizacja, edytowanie cytatów
     */

    public boolean insertQuoteToSynch(long quote, int actionType) {
        // Returns false only when the insert fails, which SQLiteDatabase.insert reports as -1.
        // Nothing checks that the quote exists in QUOTES.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("QUOTE_ID", quote);
        contentValues.put("ACTION_TYPE", actionType);
        long result = db.insert("UNSYNCHED_QUOTES", null, contentValues);
        return result != -1;
    }

    public Cursor getAllUnsynchedQuotes() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from UNSYNCHED_QUOTES", null);
        return res;
    }

    public Integer deleteSynchedQuote(int quoteId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every queued entry for this quote ID, whatever its action type, and returns the
        // number of rows deleted; 0 means nothing was queued.
        return db.delete("UNSYNCHED_QUOTES", "QUOTE_ID= ?",
                new String[]{String.valueOf(quoteId)});
    }

    public Cursor getOneQuoteData(long quoteId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The cursor has at most one row because ID is the primary key. The quoted number is
        // compared with INTEGER affinity, so '7' matches ID 7.
        Cursor res = db.rawQuery("select * from QUOTES WHERE ID='" + quoteId + "'", null);
        return res;
    }

    public Cursor getQuotes(int bookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns every quote of the book in no set order, possibly none.
        Cursor res = db.rawQuery("select * from QUOTES WHERE BOOK_ID='" + bookId + "'", null);
        return res;
    }

    public boolean updateQuote(int quoteId, int bookId, String page, String quote) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("BOOK_ID", bookId);
        contentValues.put("PAGE", page);
        contentValues.put("QUOTE", quote);
        db.update("QUOTES", contentValues, "ID = ?",
                new String[]{String.valueOf(quoteId)});
        return true;
    }

    public long insertQuote(int bookId, String page, String quote) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("BOOK_ID", bookId);
        contentValues.put("PAGE", page);
        contentValues.put("QUOTE", quote);
        // Returns the new quote's row ID, or -1 on failure; this is the same long that
        // getOneQuoteData accepts.
        long result = db.insert("QUOTES", null, contentValues);
        return result;
    }

    public Integer deleteQuote(int quoteId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes only the quote itself; any UNSYNCHED_QUOTES entry stays until deleteSynchedQuote
        // removes it.
        return db.delete("QUOTES", "ID= ?",
                new String[]{String.valueOf(quoteId)});
    }

    /**
     * KONIEC_DODAWANIA_CYTATÓW
     */

    public Integer deleteSynched(int bookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Clears every queued entry for the book, whatever its action type, and returns the count
        // removed.
        return db.delete("UNSYNCHED_BOOKS", "BOOK_ID= ?",
                new String[]{String.valueOf(bookId)});
    }

    public boolean insertBookToSynch(int bookId, int actionType) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("BOOK_ID", bookId);
        contentValues.put("ACTION_TYPE", actionType);
        long result = db.insert("UNSYNCHED_BOOKS", null, contentValues);
        return result != -1;
    }

    public boolean syncState() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Increments SYNC_NUMBER in place with SQL arithmetic, so no read is needed first.
        db.execSQL("UPDATE SYNC_STATE SET SYNC_NUMBER=SYNC_NUMBER+1 WHERE ID=?", new String[]{String.valueOf(0)});
        return true;
    }

    public Cursor getAllUnsynchedData() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from UNSYNCHED_BOOKS", null);
        return res;
    }

    public Cursor getUnsynchedBooksName(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same query as getOneBooksData: the full row for one book ID, or an empty cursor if the
        // book has been deleted.
        Cursor res = db.rawQuery("select * from read_books WHERE ID='" + id + "'", null);
        return res;
    }

    public boolean insertBookData(String title, String author, int pageCount, int currentPageCount, int isFullDate,
                                  String readStart, String readEnd, byte[] image, int isFinished, float rating,
                                  String DateCreated, String DateUpdated) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("TITLE", title);
        contentValues.put("AUTHOR", author);
        contentValues.put("PAGE_COUNT", pageCount);
        contentValues.put("CURRENT_PAGE_COUNT", currentPageCount);
        contentValues.put("IS_FULL_DATE", isFullDate);
        contentValues.put("READ_START", readStart);
        contentValues.put("READ_END", readEnd);
        contentValues.put("IMAGE", image);
        contentValues.put("IS_FINISHED", isFinished);
        contentValues.put("RATING", rating);
        contentValues.put("CREATE_DATE", DateCreated);
        contentValues.put("UPDATE_DATE", DateUpdated);

        // ID is left out, so SQLite assigns the next AUTOINCREMENT value; getLastAddedRowId can
        // read it back right after.
        long result = db.insert("read_books", null, contentValues);
        return result != -1;
    }

    public boolean insertBookDataFromDataBase(String bookId, String title, String author, int pageCount, int currentPageCount, int isFullDate,
                                              String readStart, String readEnd, byte[] image, int isFinished, float rating,
                                              String DateCreated, String DateUpdated) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // ID arrives as a String. Because the column is INTEGER PRIMARY KEY, a numeric string such
        // as "12" is stored as the integer 12. An ID that already exists makes the insert fail,
        // and the method returns false.
        contentValues.put("ID", bookId);
        contentValues.put("TITLE", title);
        contentValues.put("AUTHOR", author);
        contentValues.put("PAGE_COUNT", pageCount);
        contentValues.put("CURRENT_PAGE_COUNT", currentPageCount);
        contentValues.put("IS_FULL_DATE", isFullDate);
        contentValues.put("READ_START", readStart);
        contentValues.put("READ_END", readEnd);
        contentValues.put("IMAGE", image);
        contentValues.put("IS_FINISHED", isFinished);
        contentValues.put("RATING", rating);
        contentValues.put("CREATE_DATE", DateCreated);
        contentValues.put("UPDATE_DATE", DateUpdated);

        long result = db.insert("read_books", null, contentValues);
        return result != -1;
    }

    public boolean insertOrUpdateBookDataFromDataBase(String bookId, String title, String author, int pageCount, int currentPageCount, int isFullDate,
                                              String readStart, String readEnd, byte[] image, int isFinished, float rating,
                                              String DateCreated, String DateUpdated) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("ID", bookId);
        contentValues.put("TITLE", title);
        contentValues.put("AUTHOR", author);
        contentValues.put("PAGE_COUNT", pageCount);
        contentValues.put("CURRENT_PAGE_COUNT", currentPageCount);
        contentValues.put("IS_FULL_DATE", isFullDate);
        contentValues.put("READ_START", readStart);
        contentValues.put("READ_END", readEnd);
        contentValues.put("IMAGE", image);
        contentValues.put("IS_FINISHED", isFinished);
        contentValues.put("RATING", rating);
        contentValues.put("CREATE_DATE", DateCreated);
        contentValues.put("UPDATE_DATE", DateUpdated);

        // CONFLICT_REPLACE deletes any existing row with this ID before inserting, so the whole
        // book is overwritten. For example, if ID "5" is already stored it is replaced, and an
        // unknown ID becomes a new row.
        long result = db.insertWithOnConflict("read_books", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return result != -1;
    }


    public Cursor getAllBooksData() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from read_books", null);
        return res;
    }

    public Cursor CountBookInMonth(String startDate, String endDate) {
        SQLiteDatabase db = this.getWritableDatabase();
        // BETWEEN compares READ_END as text and includes both ends, so the bounds must use the
        // same date format as READ_END. Rows with a NULL READ_END never count. The single result
        // row holds the count in column 0.
        Cursor res = db.rawQuery("select count(*) from read_books WHERE READ_END BETWEEN ? AND ?",
                new String[]{String.valueOf(startDate), String.valueOf(endDate)});
        return res;
    }

    public Cursor getOneBooksData(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from read_books WHERE ID='" + id + "'", null);
        return res;
    }

    public boolean updateBookData(int id, String title, String author, int pageCount, int currentPageCount, int isFullDate,
                                  String readStart, String readEnd, byte[] image, int isFinished, float rating, String date) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("TITLE", title);
        contentValues.put("AUTHOR", author);
        contentValues.put("PAGE_COUNT", pageCount);
        contentValues.put("CURRENT_PAGE_COUNT", currentPageCount);
        contentValues.put("IS_FULL_DATE", isFullDate);
        contentValues.put("READ_START", readStart);
        contentValues.put("READ_END", readEnd);
        contentValues.put("IMAGE", image);
        contentValues.put("IS_FINISHED", isFinished);
        contentValues.put("RATING", rating);
        contentValues.put("UPDATE_DATE", date);

        // UPDATE_DATE takes the given date, and CREATE_DATE keeps its stored value.
        db.update("read_books", contentValues, "ID = ?", new String[]{String.valueOf(id)});
        return true;
    }

    public boolean updateCurrentPage(int id, int currentPage, String updateDate) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("CURRENT_PAGE_COUNT", currentPage);
        contentValues.put("UPDATE_DATE", updateDate);
        db.update("read_books", contentValues, "ID = ?", new String[]{String.valueOf(id)});
        return true;
    }

    public boolean updateReadState(int id, int currentPage, String updateDate, int isFinished) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("CURRENT_PAGE_COUNT", currentPage);
        contentValues.put("UPDATE_DATE", updateDate);
        contentValues.put("IS_FINISHED", isFinished);
        // Unlike updateCurrentPage, this also sets IS_FINISHED, so page and state change in one
        // statement.
        db.update("read_books", contentValues, "ID = ?", new String[]{String.valueOf(id)});
        return true;
    }

    public boolean abandonBook(int id, int isFinished, String updateDate, int pageCount, int currentPage, String readStartEnd) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("IS_FINISHED", isFinished);
        contentValues.put("PAGE_COUNT", pageCount);
        contentValues.put("CURRENT_PAGE_COUNT", currentPage);
        contentValues.put("UPDATE_DATE", updateDate);
        // The single readStartEnd value is written to both READ_START and READ_END.
        contentValues.put("READ_START", readStartEnd);
        contentValues.put("READ_END", readStartEnd);

        db.update("read_books", contentValues, "ID = ?", new String[]{String.valueOf(id)});
        long result = db.update("read_books", contentValues, "ID = ?", new String[]{String.valueOf(id)});
        return result != -1;
    }

    public boolean updateBookThumb(int id, byte[] thumb, String date) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("IMAGE", thumb);
        contentValues.put("UPDATE_DATE", date);

        db.update("read_books", contentValues, "ID = ?", new String[]{String.valueOf(id)});
        return true;
    }


    public Integer deleteBook(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes only the book row; its quotes and queue entries stay.
        return db.delete("read_books", "ID = ?", new String[]{String.valueOf(id)});
    }

    public int getLastAddedRowId() {
        int lastId = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        // last_insert_rowid() works per connection. It gives the row ID of the latest successful
        // insert into any table through this helper's connection, or 0 if there was none, so it
        // has to be read right after the insert it refers to.
        Cursor cursor = db.rawQuery("select last_insert_rowid()", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    lastId = cursor.getInt(0);
                }
            } finally {
                // The finally block closes the cursor even when reading from it throws.
                cursor.close();
            }
        }
        return lastId;
    }

    public Cursor selecyGroupBy(String year, int isFinished) {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor res = db.rawQuery("SELECT * " +
                "FROM read_books " +
                "WHERE strftime('%Y', READ_END)=? " +
                "AND IS_FINISHED='" + isFinished + "'", new String[]{String.valueOf(year)});
        return res;
    }

    public Cursor selectGroupByMonth(String month, int isFinished) {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor res = db.rawQuery("SELECT * " +
                "FROM read_books " +
                "WHERE strftime('%m', READ_END)=? " +
                "AND IS_FINISHED='" + isFinished + "'", new String[]{String.valueOf(month)});
        return res;
    }

    public Cursor selectOldesBook(int isFinished) {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor res = db.rawQuery("SELECT * " +
                "FROM read_books " +
                "WHERE IS_FINISHED='" + isFinished + "' ORDER BY READ_END ASC LIMIT 1", null);
        return res;
    }

    public Cursor selectPerYear(String month) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Matches one 'YYYY-MM' year and month, and is fixed to IS_FINISHED 0 rather than taking
        // the state as an argument like the two queries above.
        Cursor res = db.rawQuery("SELECT * " +
                "FROM read_books " +
                "WHERE strftime('%Y-%m', READ_END)=? " +
                "AND IS_FINISHED=0", new String[]{String.valueOf(month)});
        return res;
    }

    public void deleteTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties all five tables but keeps them. AUTOINCREMENT counters live in sqlite_sequence,
        // which is not cleared, so new IDs continue after the old ones.
        db.delete("read_books", null, null);
        db.delete("SYNC_STATE", null, null);
        db.delete("UNSYNCHED_BOOKS", null, null);
        db.delete("QUOTES", null, null);
        db.delete("UNSYNCHED_QUOTES", null, null);
    }

    public long getRowsCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts all books, whatever their IS_FINISHED value.
        long count = DatabaseUtils.queryNumEntries(db, "read_books");
        return count;
    }
}
