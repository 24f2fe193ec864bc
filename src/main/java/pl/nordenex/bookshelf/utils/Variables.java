/*
 * Holds shared constants: database file names, books-table column names, ranking type codes, the
 * server base address, date patterns, list and adapter view-type codes, and numeric codes for
 * book-data sources. It also has a helper that returns the current time as Unix seconds.
 */
package pl.nordenex.bookshelf.utils;

public class Variables {

    // Database Usert Details

    public static final String DATABASE_NAME_DETAILS = "UserDetails.db";
    /**
     * DATABASE_NAME_Rank ("UserRank.db") and DATABASE_NAME_RANK ("Ranking.db") differ only in
     * letter case but name different files.
     */
    public static final String DATABASE_NAME_Rank = "UserRank.db";
    public static final String DATABASE_NAME_MATHS = "BooksMaths.db";
    public static final String DATABASE_NAME_RANKING = "UsersRanking.db";
    public static final String DATABASE_NAME_RANK = "Ranking.db";
    // Data Base User
    public static final int RANKING_TYPE_BOOKS = 0;
    /**
     * The ranking type codes run 0 to 2: books, pages and month.
     */
    public static final int RANKING_TYPE_PAGES = 1;
    public static final int RANKING_TYPE_MONTH = 2;
    //database books
    public static final String DATABASE_NAME_BOOKS = "Books.db";
    public static final String DATABASE_NAME_WHISH_BOOKS = "BooksWish.db";
    /**
     * These are the column names of the books tables. Queries that read by column position, such
     * as getInt(3) in MarkReadedBooks, depend on the order in which the tables are created.
     */
    public static final String COL_BOOKS_ID = "ID";
    public static final String COL_BOOKS_TITLE = "TITLE";
    public static final String COL_BOOKS_AUTHOR = "AUTHOR";
    public static final String COL_BOOKS_PAGE_C = "PAGE_COUNT";
    public static final String COL_BOOKS_CURRENT_PAGE_C = "CURRENT_PAGE_COUNT";
    public static final String COL_BOOKS_READ_START = "READ_START";
    public static final String COL_BOOKS_READ_END = "READ_END";
    public static final String COL_BOOKS_IMAGE = "IMAGE";
    public static final String COL_BOOKS_RATE = "RATING";
    public static final String COL_BOOKS_CREATE_DATE = "CREATE_DATE";
    public static final String COL_BOOKS_UPDATE_DATE = "UPDATE_DATE";
    public static final String COL_BOOKS_IS_FULL_DATE = "IS_FULL_DATE";
    public static final String COL_BOOKS_IS_FINISHED = "IS_FINISHED";
    // Data Base Maths
    public static final String TABLE_READ_BOOKS = "read_books";
    //Server
    public static final String SERVER_ADDRESS = "https://bookshelf.example/";
    // Time formats
    public static final String TIME_FORMATT = "yyyy-MM-dd";
    /**
     * EEEE gives the full weekday name and MMMM the full month name, both localized by the Locale
     * the formatter is built with.
     */
    public static final String TIME_FORMAT_DAY_MONTH_LONG = "EEEE, dd MMMM yyyy";
    /**
     * GetEstimatedBookEnd.getDate uses this pattern; hh is the 12-hour clock hour.
     */
    public static final String TIME_FORMAT_DAY_TIME_MONTH_LONG = "EEEE hh:mm, dd MMMM yyyy";
    // Books data
    public static final int TYPE_DELETE = 1;
    // Book Adapter
    public static final int TYPE_NORMAL = 0;
    /**
     * These view-type codes let the book adapter tell ordinary rows (1) from ad rows (2).
     */
    public static final int VIEW_TYPE_AD = 2;
    public static final int VIEW_TYPE_NORMAL = 1;
    public static final int BOOK_LIST_READ_BOOKS = 0;
    public static final int BOOK_LIST_WHILE_READ_BOOKS = 1;
    /**
     * The book-data source codes are distinct ints from 0 to 3, one per source.
     */
    public static int CLASS_OPEN_LIBRARY = 1;
    public static int CLASS_GOOGLE_BOOKS = 2;
    public static int CLASS_DATA_BN = 3;
    public static int CLASS_SERVER = 0;

    /**
     * Returns the current time in whole seconds as a decimal string, so 12345678 ms gives "12345".
     * This is the unit that getDate expects.
     */
    public static String getTimeStampString() {
        return Long.valueOf(System.currentTimeMillis() / 1000L).toString();
    }
}
