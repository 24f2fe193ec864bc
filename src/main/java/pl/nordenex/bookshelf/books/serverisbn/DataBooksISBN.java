/*
 * Holds one row of the user's ISBN book list, read from the server JSON. All five values are kept
 * as strings, including the page and scan counts, with no parsing or checks.
 */
package pl.nordenex.bookshelf.books.serverisbn;

public class DataBooksISBN {
    /**
     * PagesCount and ScannCount stay as text, exactly as the JSON values' toString produced them.
     */
    private String ISBN,BookAuthor,BookTitle,PagesCount,ScannCount;

    /**
     * The argument order is ISBN, author, title, pages, scan count, which matches the order the
     * list download passes them in.
     */
    public DataBooksISBN(String ISBN, String bookAuthor, String bookTitle, String pagesCount, String scannCount) {
        this.ISBN = ISBN;
        this.BookAuthor = bookAuthor;
        this.BookTitle = bookTitle;
        this.PagesCount = pagesCount;
        this.ScannCount = scannCount;
    }

    public String getISBN() {
        return ISBN;
    }

    public void setISBN(String ISBN) {
        this.ISBN = ISBN;
    }

    public String getBookAuthor() {
        return BookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        BookAuthor = bookAuthor;
    }

    public String getBookTitle() {
        return BookTitle;
    }

    public void setBookTitle(String bookTitle) {
        BookTitle = bookTitle;
    }

    public String getPagesCount() {
        return PagesCount;
    }

    public void setPagesCount(String pagesCount) {
        PagesCount = pagesCount;
    }

    public String getScannCount() {
        return ScannCount;
    }

    public void setScannCount(String scannCount) {
        ScannCount = scannCount;
    }
}
