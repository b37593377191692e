/*
 * Runs Store against Robolectric's application context, with one Store per test that is closed
 * afterwards. The helpers build records whose puzzles differ in both id and content, because the
 * store rejects a repeated puzzle even under a new id. The tests cover issuing with and without
 * skipping the previous record, the current record per level, paged and filtered history with its
 * counts, the per-level cache, and opening a version-1 database.
 */
package cn.welbevo.gridemi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SQLite store under issuing, skipping, history and the prefetch cache. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * JUnit creates a new instance for each test, so each test opens its own Store.
     */
    final Store store = new Store(RuntimeEnvironment.getApplication());

    @After public void close() {
        store.close();
    }

    /** A distinct puzzle each: the one of MainActivityTest with one more clue, of value 10 + n. */
    static Puzzle puzzle(int n) throws Exception {
        // replace changes every p4 in the fixture text, which gives the id pn that the assertions
        // expect.
        Puzzle p = Puzzle.parse(new JSONObject(MainActivityTest.PUZZLE.replace("p4", "p" + n)));
        // The extra clue makes the content differ for each n, so no two helper puzzles count as
        // the same puzzle.
        p.clues.add(new Puzzle.Clue(3, 3, 10 + n));
        return p;
    }

    static Store.Record record(int n, int level, int sequence, String status, long played) throws Exception {
        Store.Record r = new Store.Record();
        r.puzzle = puzzle(n);
        r.difficulty = level;
        r.sequence = sequence;
        r.status = status;
        r.played = played;
        return r;
    }

    @Test public void issueSkipAndCurrent() throws Exception {
        assertNull(store.current(0));
        Store.Record first = record(1, 0, 1, "inProgress", 1);
        store.issue(null, first, false, false);
        assertEquals("p1", store.current(0).puzzle.id);
        Store.Record second = record(2, 0, 2, "inProgress", 2);
        // A true third argument marks the previous record skipped in the database. The caller's
        // Record keeps its own status.
        store.issue(first, second, true, false);
        assertEquals("p2", store.current(0).puzzle.id);
        assertEquals("inProgress", first.status);
        assertEquals("skipped", store.page(0, "skipped", 0, 30).get(0).status);
        // The same puzzle under another id, or the same number at a level, rolls the whole issue back.
        Store.Record again = record(1, 1, 1, "inProgress", 3);
        again.puzzle.id = "again";
        assertThrows(Exception.class, () -> store.issue(second, again, true, false));
        assertThrows(Exception.class, () -> store.issue(second, record(3, 0, 2, "inProgress", 3), true, false));
        assertEquals("p2", store.current(0).puzzle.id);
        assertNull(store.current(1));
        // The counts are total, completed and skipped. Skipped p1 and in-progress p2 give 2, 0, 1,
        // and neither failed issue changes them.
        assertArrayEquals(new int[]{2, 0, 1}, store.counts());
    }

    @Test public void historyPagesAndFilters() throws Exception {
        // p1 to p7 go in, with odd ids at level 1 and even ids at level 0. p1 to p3 are completed
        // and the rest skipped. p1 and p2 are played at 100, and the others at their own number.
        for (int i = 1; i <= 7; i++)
            store.issue(null, record(i, i % 2, i, i <= 3 ? "completed" : "skipped", i <= 2 ? 100 : i), false, false);
        // Newest first; equal times are ordered by id, so no page repeats or skips a row.
        assertEquals(List.of("p2", "p1", "p7"), ids(store.page(-1, "", 0, 3)));
        assertEquals(List.of("p6", "p5", "p4"), ids(store.page(-1, "", 3, 3)));
        assertEquals(List.of("p3"), ids(store.page(-1, "", 6, 3)));
        // Level 0 holds the even ids. p2 at 100 comes first, then p6 and p4.
        assertEquals(List.of("p2", "p6", "p4"), ids(store.page(0, "", 0, 30)));
        assertEquals(List.of("p2", "p1", "p3"), ids(store.page(-1, "completed", 0, 30)));
        // Level -1 and an empty status match everything. Level 1 with completed leaves p1 and p3.
        assertEquals(List.of("p1", "p3"), ids(store.page(1, "completed", 0, 30)));
        assertArrayEquals(new int[]{7, 3, 4}, store.counts());
    }

    static List<String> ids(List<Store.Record> records) {
        return records.stream().map(r -> r.puzzle.id).toList();
    }

    @Test public void cacheOffersOnlyAPuzzleNotYetPlayed() throws Exception {
        store.cache(0, puzzle(1));
        assertEquals("p1", store.cached(0).id);
        assertNull(store.cached(1));
        store.cache(0, puzzle(2));
        assertEquals("p2", store.cached(0).id);
        // Once issued, it leaves the cache, and a played puzzle is never cached again.
        Store.Record issued = record(2, 0, 1, "inProgress", 1);
        issued.puzzle = store.cached(0);
        // Issuing with the fourth argument true removes the cached puzzle from the cache.
        store.issue(null, issued, false, true);
        assertNull(store.cached(0));
        // puzzle(2) is now in history, so caching it stores nothing.
        store.cache(0, puzzle(2));
        assertNull(store.cached(0));
        Puzzle ones = puzzle(3);
        // A value-1 clue in place of clue 4 makes cache refuse this puzzle as well.
        ones.clues.set(4, new Puzzle.Clue(3, 3, 1));
        store.cache(0, ones);
        assertNull(store.cached(0));
    }

    @Test public void upgradesFromVersionOne() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
            RuntimeEnvironment.getApplication().getDatabasePath("old.sqlite"), null);
        // The version-1 schema has only history and current, so the caching below depends on Store
        // bringing the file up to date when it opens it.
        db.execSQL("CREATE TABLE history(id TEXT PRIMARY KEY, difficulty INTEGER NOT NULL, sequence INTEGER NOT NULL, status TEXT NOT NULL, played INTEGER NOT NULL, fingerprint TEXT NOT NULL UNIQUE, data TEXT NOT NULL, UNIQUE(difficulty,sequence))");
        db.execSQL("CREATE TABLE current(difficulty INTEGER PRIMARY KEY, id TEXT NOT NULL)");
        db.setVersion(1);
        db.close();
        Store old = new Store(RuntimeEnvironment.getApplication(), "old.sqlite");
        old.cache(2, puzzle(1));
        assertEquals("p1", old.cached(2).id);
        old.close();
    }
}
