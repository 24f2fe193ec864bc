/*
 * Pairs a label with its value text for one row of the while-reading details list shown by
 * ListAdapterBookWhileRead.
 */
package pl.nordenex.bookshelf.books.details.whiledetails;

public class DataDetailWRead {
    private String Title;
    private String Details;

    public DataDetailWRead(String title, String details) {
        Title = title;
        Details = details;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDetails() {
        return Details;
    }

    public void setDetails(String details) {
        Details = details;
    }
}
