/*
 * Holds the data for one row of the last-activity book list. ViewType tells
 * ListAdapterLastActivity which layout to use: 0 for the no-books placeholder, 1 for a book with
 * title, author and cover bytes.
 */
package pl.nordenex.bookshelf.debugrank.userprofile.lastactivity;

public class DataLastBooks {

    private String BookTitle;
    private String BookAuthor;
    private byte[] BookCover;
    private int ViewType;

    public DataLastBooks(String BookTitle,
                         String BookAuthor,
                         byte[] BookCover,
                         int ViewType) {
        this.BookTitle = BookTitle;
        this.BookAuthor = BookAuthor;
        this.BookCover = BookCover;
        this.ViewType = ViewType;
    }

    public String getBookTitle() {
        return BookTitle;
    }

    public String getBookAuthor() {
        return BookAuthor;
    }

    public byte[] getBookCover() {
        return BookCover;
    }

    public int getViewType() {
        return ViewType;
    }
}
