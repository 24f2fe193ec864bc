package pl.nordenex.bookshelf.stats.object;

/**
 * One card of the "all" stats grid. Type 0 is a plain number, type 1 a month (details) and
 * type 2 a book (details and author).
 */
public class DataStats {
    private int type;
    private String title, desciptrion, content, details, author;

    public DataStats(int type, String title, String desciptrion, String content, String details, String author) {
        this.type = type;
        this.title = title;
        this.desciptrion = desciptrion;
        this.content = content;
        this.details = details;
        this.author = author;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDesciptrion() {
        return desciptrion;
    }

    public String getContent() {
        return content;
    }

    public String getDetails() {
        return details;
    }

    public String getAuthor() {
        return author;
    }
}
