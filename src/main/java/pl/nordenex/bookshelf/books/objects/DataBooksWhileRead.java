/*
 * Holds a book record with the same fields and accessors as the plain book type, plus two strings,
 * EstimatedEndTime and NiceInDays. Both are set only through the constructor or their setters and
 * are never computed here. Dates are kept as text, and getDate parses the end date with the
 * pattern yyyy-MM-dd. No value is checked or changed on the way in or out.
 */
package pl.nordenex.bookshelf.books.objects;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataBooksWhileRead {
    private int mID;
    private String mTitle, mAuthor;
    private int mPageCount,isFullDate;
    private String mStartDate, mEndDate;
    private int isFinished;
    private byte[] mImageByte;
    private int mCurentPageCount;
    private float ratingBook;
    private long TimeStamp;
    /**
     * EstimatedEndTime is stored as ready-made text; nothing in this class derives it from the
     * page counts or dates.
     */
    private String EstimatedEndTime;
    /**
     * NiceInDays is also stored and returned exactly as given.
     */
    private String NiceInDays;

    /**
     * The argument order matches the plain book constructor, with estimatedEndTime and niceInDays
     * added at the end. Note that mCurentPageCount is fifth and isFullDate sixth, which differs
     * from the field order.
     */
    public DataBooksWhileRead(int mID, String mTitle, String mAuthor, int mPageCount, int mCurentPageCount, int isFullDate, String mStartDate, String mEndDate, byte[] mImageByte, int isFinished, float ratingBook, long timeStamp, String estimatedEndTime, String niceInDays) {
        this.mID = mID;
        this.mTitle = mTitle;
        this.mAuthor = mAuthor;
        this.mPageCount = mPageCount;
        this.isFullDate = isFullDate;
        this.mStartDate = mStartDate;
        this.mEndDate = mEndDate;
        this.isFinished = isFinished;
        this.mImageByte = mImageByte;
        this.mCurentPageCount = mCurentPageCount;
        this.ratingBook=ratingBook;
        TimeStamp=timeStamp;
        EstimatedEndTime=estimatedEndTime;
        NiceInDays=niceInDays;
    }

    public int getIsFullDate() {
        return isFullDate;
    }

    public int getmID() {
        return mID;
    }

    /**
     * Returns the same array the record holds, so edits to it by the caller show up here.
     */
    public byte[] getmImageByte() {
        return mImageByte;
    }

    public void setmImageByte(byte[] mImageByte) {
        this.mImageByte = mImageByte;
    }

    public int getmCurentPageCount() {
        return mCurentPageCount;
    }

    public void setmCurentPageCount(int mCurentPageCount) {
        this.mCurentPageCount = mCurentPageCount;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmAuthor() {
        return mAuthor;
    }

    public void setmAuthor(String mAuthor) {
        this.mAuthor = mAuthor;
    }

    public int getmPageCount() {
        return mPageCount;
    }

    public void setmPageCount(int mPageCount) {
        this.mPageCount = mPageCount;
    }

    public String getmStartDate() {
        return mStartDate;
    }

    public void setmStartDate(String mStartDate) {
        this.mStartDate = mStartDate;
    }

    public String getmEndDate() {
        return mEndDate;
    }

    public void setmEndDate(String mEndDate) {
        this.mEndDate = mEndDate;
    }

    public int getIsFinished() {
        return isFinished;
    }

    public void setIsFinished(int isFinished) {
        this.isFinished = isFinished;
    }

    public float getRatingBook() {
        return ratingBook;
    }

    public void setRatingBook(float ratingBook) {
        this.ratingBook = ratingBook;
    }

    /**
     * Always parses mEndDate with a new yyyy-MM-dd formatter. For example, "2020-01-31" becomes
     * midnight on that date in the default time zone. Lenient parsing accepts "2020-02-30" as 1
     * March. A parse failure is rethrown as IllegalArgumentException wrapping the ParseException.
     */
    public Date getDate(String date){
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return format.parse(mEndDate);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public long getTimeStamp() {
        return TimeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        TimeStamp = timeStamp;
    }

    /**
     * Returns the text exactly as it was stored, which may be null if none was passed.
     */
    public String getEstimatedEndTime() {
        return EstimatedEndTime;
    }

    public void setEstimatedEndTime(String estimatedEndTime) {
        EstimatedEndTime = estimatedEndTime;
    }

    public String getNiceInDays() {
        return NiceInDays;
    }

    public void setNiceInDays(String niceInDays) {
        NiceInDays = niceInDays;
    }
}
