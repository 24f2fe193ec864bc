/*
 * Pairs a count with a title; both are set once and then only read.
 */
package pl.nordenex.bookshelf.utils;

public class DataTemplate {
    private int count;
    private String title;

    public DataTemplate(int count, String title) {
        this.count = count;
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }
}
