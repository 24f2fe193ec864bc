package pl.nordenex.bookshelf.utils;

import android.content.Context;

import pl.nordenex.bookshelf.utils.bookapi.ServerBooksISBN;

/**
 * Whether the ISBN is already in the app's shared book base: the ServerBooksISBN look-up, reduced
 * to its yes or no.
 */
public class CheckIfBookISBNExist extends ServerBooksISBN {

    public interface TaskBookExist {
        void onTaskCompleted(Boolean doesBookExist);
    }

    public CheckIfBookISBNExist(Context context, TaskBookExist taskBookExist, String isbn) {
        super(isbn, (output, which, bookTitle, bookAuthor, pagesCount) -> taskBookExist.onTaskCompleted(output));
    }
}
