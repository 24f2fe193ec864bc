/*
 * Holds one book's id, name and author. The id and name are fixed at construction, and only the
 * author has a setter.
 */
package pl.nordenex.bookshelf.stats.object;

public class DataStatsDialog {
    private String bookName, bookAuthor;
    private int boookId;


    public DataStatsDialog(int boookId, String bookName, String bookAuthor) {
        this.boookId = boookId;
        this.bookName =  bookName;
        this.bookAuthor = bookAuthor;
    }

    public String getBookName() {
        return bookName;
    }

    public int getBoookId() {
        return boookId;
    }


    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }
}
