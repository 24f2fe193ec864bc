package pl.nordenex.bookshelf.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;

@RunWith(RobolectricTestRunner.class)
public class SyncQueueTest {

    @Test
    public void queuedBookIsListedUntilSynched() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataBaseHelperBooks db = new DataBaseHelperBooks(ctx);
        db.insertBookData("Dune", "Herbert", 600, 600, 1, "2026-01-01", "2026-02-01", null, 0, 4f, "2026-02-01", "2026-02-01");
        int id = db.getLastAddedRowId();
        SyncToOflline sync = new SyncToOflline();
        sync.insertBookToSync(ctx, id, 1);

        assertEquals(1, sync.getUnsynchedCount(ctx));
        assertEquals(1, sync.bookList(ctx).size());

        sync.deleteSynchedIds(ctx, id);
        assertEquals(0, sync.getUnsynchedCount(ctx));
    }
}
