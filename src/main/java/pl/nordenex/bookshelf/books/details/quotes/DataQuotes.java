/*
 * Holds one quote in memory: its own id, the id of the book it belongs to, the page text and the
 * quote text, each with a plain getter and setter.
 */
package pl.nordenex.bookshelf.books.details.quotes;

public class DataQuotes {
    private int bookId;
    /**
     * Stored as text, exactly as typed into the quote dialog's page field.
     */
    private String pagesNumber;
    private String quote;
    private int id;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getPagesNumber() {
        return pagesNumber;
    }

    public void setPagesNumber(String pagesNumber) {
        this.pagesNumber = pagesNumber;
    }

    public String getQuote() {
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Arguments run id, bookId, page, quote, which matches cursor columns 0 to 3 as read in
     * FragmentBookQuotes.
     */
    public DataQuotes(int id, int bookId, String pagesNumber, String quote) {
        this.id = id;
        this.bookId = bookId;
        this.pagesNumber = pagesNumber;
        this.quote = quote;
    }
}
