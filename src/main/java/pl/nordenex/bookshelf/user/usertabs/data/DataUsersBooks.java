/*
 * Holds one book as shown on a user's book card, with its title, author, page count, rating, cover
 * bytes and reading state, each settable after construction.
 */
package pl.nordenex.bookshelf.user.usertabs.data;

public class DataUsersBooks {

    private String Title;
    private String Author;
    /**
     * Kept as text so AdapterUserBooks can pass it straight to setText.
     */
    private String PagesCount;
    /**
     * Boxed and may be null; AdapterUserBooks unboxes it for the rating bar, so a null there
     * fails.
     */
    private Float Rating;
    private byte[] ImageByte;
    /**
     * AdapterUserBooks treats 1 as in reading and any other value as last read.
     */
    private int ReadingState;

    public DataUsersBooks(String title, String author, String pagesCount, Float rating, byte[] imageByte, int readingState){
        this.Title        = title;
        this.Author       = author;
        this.PagesCount   = pagesCount;
        this.Rating       = rating;
        this.ImageByte    = imageByte;
        this.ReadingState = readingState;
    }


    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getAuthor() {
        return Author;
    }

    public void setAuthor(String author) {
        Author = author;
    }

    public String getPagesCount() {
        return PagesCount;
    }

    public void setPagesCount(String pagesCount) {
        PagesCount = pagesCount;
    }

    public Float getRating() {
        return Rating;
    }

    public void setRating(Float rating) {
        Rating = rating;
    }

    public byte[] getImageByte() {
        return ImageByte;
    }

    public void setImageByte(byte[] imageByte) {
        ImageByte = imageByte;
    }

    public int getReadingState() {
        return ReadingState;
    }

    public void setReadingState(int readingState) {
        ReadingState = readingState;
    }
}
