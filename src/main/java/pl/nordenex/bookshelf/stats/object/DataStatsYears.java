/*
 * Holds one year as text, set once and read back.
 */
package pl.nordenex.bookshelf.stats.object;

public class DataStatsYears {
    private String year;

    public DataStatsYears(String year) {
        this.year = year;
    }

    public String getYear() {
        return year;
    }
}
