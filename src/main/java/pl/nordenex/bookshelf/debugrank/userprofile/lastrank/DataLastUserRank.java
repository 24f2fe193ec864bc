/*
 * Holds one ranking row: a title, a subtitle, and the rank for the current and previous period.
 * ListAdapterLastUserRank reads a value of -1 in either rank as no data and compares the two ranks
 * to draw a trend.
 */
package pl.nordenex.bookshelf.debugrank.userprofile.lastrank;

public class DataLastUserRank {

    private String Title;
    private String SubTitle;
    private int ThisRank;
    private int LastRank;

    public DataLastUserRank(String Title,
                            String SubTitle,
                            int ThisRank,
                            int LastRank) {
        this.Title = Title;
        this.ThisRank = ThisRank;
        this.LastRank = LastRank;
        this.SubTitle = SubTitle;
    }

    public String getTitle() {
        return Title;
    }

    public String getSubTitle() {
        return SubTitle;
    }

    public int getThisRank() {
        return ThisRank;
    }

    public int getLastRank() {
        return LastRank;
    }
}
