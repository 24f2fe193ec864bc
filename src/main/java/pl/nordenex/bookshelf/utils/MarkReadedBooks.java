/*
 * A background task that walks every stored book, adds up a page total, and picks the IDs of the
 * smallest and largest qualifying books. It then recomputes the user's rank from that total and
 * stores both the rank and the two book IDs. Rows with column 9 equal to 0 contribute column 3,
 * and all other rows contribute column 4. The rank result (updateRankData, rankType) is handed to
 * asyncResponse in onPostExecute on the UI thread.
 */
package pl.nordenex.bookshelf.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.databases.DataBaseHelperMaths;
import pl.nordenex.bookshelf.databases.DataBaseUserRank;

public class MarkReadedBooks extends AsyncTask<Void, Void, Void> {

    private Functions.AsyncResponse asyncResponse = null;
    private DataBaseHelperBooks dataBaseHelperBooks;
    private DataBaseHelperMaths dataBaseHelperMaths;
    private DataBaseUserRank dataBaseUserRank;
    private boolean updateRankData;
    private int rankType;

    public MarkReadedBooks(Context context, Functions.AsyncResponse asyncResponse) {
        dataBaseHelperMaths = new DataBaseHelperMaths(context);
        dataBaseHelperBooks = new DataBaseHelperBooks(context);
        dataBaseUserRank = new DataBaseUserRank(context);
        this.asyncResponse = asyncResponse;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        int countPages = 0;
        // min starts at Integer.MAX_VALUE so the first qualifying row always replaces it. If no
        // row qualifies, both IDs stay 0.
        int min = Integer.MAX_VALUE;
        int max = 0;
        int booksID_min = 0;
        int booksID_max = 0;
        Cursor result = dataBaseHelperBooks.getAllBooksData();
        while (result.moveToNext()) {
            int markend = result.getInt(9);
            if (markend == 0) {
                // Only rows with column 3 above 1 compete for min and max, but every row with
                // column 9 equal to 0 still adds column 3 to the total.
                if (result.getInt(3) > 1) {
                    int maxTemp = result.getInt(3);
                    int minTemp = result.getInt(3);
                    int idTemp = result.getInt(0);
                    if (min > minTemp) {
                        min = minTemp;
                        booksID_min = idTemp;
                    }
                    if (max < maxTemp) {
                        max = maxTemp;
                        booksID_max = idTemp;
                    }
                }
                countPages += result.getInt(3);
            } else {
                countPages += result.getInt(4);
            }
        }
        result.close();

        dataBaseUserRank.getWritableDatabase();
        dataBaseHelperMaths.getWritableDatabase();
        Cursor resultRanking = dataBaseUserRank.getAllRankData();
        int rankTypeOld = 0;
        if (resultRanking.getCount() > 0) {
            // The loop keeps column 2 of the last rank row, so the previous rank comes from the
            // final row. An empty table leaves 0.
            while (resultRanking.moveToNext()) {
                rankTypeOld = resultRanking.getInt(2);
            }
        }

        rankType = Functions.getUserRankType(countPages);
        // The rank is written only when it changed. The code inserts under ID 0 first, and treats
        // a -1 result as failure by updating instead. updateRankData stays false unless that
        // update path runs.
        if (rankType > rankTypeOld || rankType < rankTypeOld) {
            long isRankDataInserted = dataBaseUserRank.insertRankData(0, countPages, rankType, rankType + 1);
            if (isRankDataInserted == -1) {
                updateRankData = dataBaseUserRank.updateRank(0, countPages, rankType, rankType + 1);

            }
        }

        // The same insert-first, update-on-minus-one pattern applies to the min/max book IDs
        // stored under ID 0.
        long isInserted = dataBaseHelperMaths.insertBooksIDs(0, booksID_min, booksID_max);
        System.out.print("is inserted " + isInserted);
        if (isInserted == -1) {
            dataBaseHelperMaths.updateBooks(0, booksID_max, booksID_min);
        }

        resultRanking.close();
        dataBaseHelperMaths.close();
        dataBaseUserRank.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // rankType is reported even when the rank did not change and nothing was written.
        asyncResponse.processFinish(updateRankData, rankType);
    }
}
