package pl.nordenex.bookshelf.books.serverisbn;

import pl.nordenex.bookshelf.books.ActivityBarCodeScanner;

/**
 * The barcode scanner of ActivityBarCodeScanner for adding a book to the app's shared base: it
 * returns the server's answer alone, without asking the outside ISBN services.
 */
public class ActivityBarCodeScannerAdding extends ActivityBarCodeScanner {

    @Override
    public void processFinish(boolean output, int which, String bookTitle, String bookAuth, String countPages) {
        // 0 ends the look-up chain with the answer in hand
        super.processFinish(output, 0, bookTitle, bookAuth, countPages);
    }
}
