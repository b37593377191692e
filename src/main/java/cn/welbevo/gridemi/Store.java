/*
 * Stores puzzle play history, the puzzle currently assigned to each difficulty, and at most one
 * cached unplayed puzzle per difficulty in SQLite. Each row keeps the full object as JSON text
 * next to a few columns used for filtering. Records are turned into JSON by Record.json and
 * rebuilt by Record.parse. put inserts or updates a record by puzzle id, and issue uses it inside
 * one transaction to switch a difficulty to a new record. Both cached and cache refuse any puzzle
 * whose fingerprint already appears in history.
 */
package cn.welbevo.gridemi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class Store extends SQLiteOpenHelper {

    Store(Context context) { this(context, "game.sqlite"); }

    /**
     * Schema version 2; onUpgrade accepts only the step from 1 to 2.
     */
    Store(Context context, String name) { super(context, name, null, 2); }

    @Override public void onCreate(SQLiteDatabase db) {
        // The UNIQUE fingerprint column means the same puzzle cannot be stored twice under
        // different ids. UNIQUE(difficulty,sequence) allows one record per sequence number within
        // a difficulty. The index matches the filter and ordering used by page.
        db.execSQL("CREATE TABLE history(id TEXT PRIMARY KEY, difficulty INTEGER NOT NULL, sequence INTEGER NOT NULL, status TEXT NOT NULL, played INTEGER NOT NULL, fingerprint TEXT NOT NULL UNIQUE, data TEXT NOT NULL, UNIQUE(difficulty,sequence))");
        db.execSQL("CREATE INDEX history_filter ON history(difficulty,status,played DESC)");
        // Difficulty is the primary key, so each difficulty points at no more than one history id,
        // and a replacing insert overwrites that pointer.
        db.execSQL("CREATE TABLE current(difficulty INTEGER PRIMARY KEY, id TEXT NOT NULL)");
        createCache(db);
    }
    private void createCache(SQLiteDatabase db) { db.execSQL("CREATE TABLE puzzle_cache(difficulty INTEGER PRIMARY KEY, id TEXT NOT NULL, fingerprint TEXT NOT NULL UNIQUE, version INTEGER NOT NULL, data TEXT NOT NULL)"); }
    /**
     * Any other pair, such as 2 to 3 or 1 to 3, throws instead of migrating.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int old, int next) { if (old == 1 && next == 2) createCache(db); else throw new SQLiteException("Unsupported database version"); }

    Puzzle cached(int difficulty) {
        // Rows whose version column is not 3 are ignored. The NOT IN subquery hides a cached
        // puzzle once its fingerprint has been recorded in history.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM puzzle_cache WHERE difficulty=? AND version=3 AND fingerprint NOT IN (SELECT fingerprint FROM history)", new String[] { String.valueOf(difficulty) })) {
            if (c.moveToFirst()) {
                // If the stored JSON is malformed, the JSONException is caught below and null is
                // returned.
                Puzzle puzzle = Puzzle.parse(new JSONObject(c.getString(0)));
                // A cached puzzle with any clue below 2 is not used
                for (Puzzle.Clue clue : puzzle.clues) if (clue.value < 2) return null;
                return puzzle;            }
        } catch (JSONException ignored) { }
        return null;
    }

    /**
     * Replaces the cached puzzle for this difficulty by deleting and then inserting, so each
     * difficulty keeps at most one row. If insertOrThrow fails, for example because another
     * difficulty's cache row already has this fingerprint, the exception propagates and the delete
     * is rolled back.
     */
    void cache(int difficulty, Puzzle puzzle) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // An early return skips setTransactionSuccessful, but finally still calls
            // endTransaction, so nothing is committed.
            try (Cursor duplicate = db.rawQuery("SELECT 1 FROM history WHERE fingerprint=?", new String[] { puzzle.fingerprint() })) { if (duplicate.moveToFirst()) return; }
            ContentValues values = new ContentValues();
            values.put("difficulty", difficulty);
            values.put("id", puzzle.id);
            values.put("fingerprint", puzzle.fingerprint());
            values.put("version", 3);
            values.put("data", puzzle.json().toString());
            db.delete("puzzle_cache", "difficulty=?", new String[] { String.valueOf(difficulty) });
            db.insertOrThrow("puzzle_cache", null, values);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Takes the database from the caller so it can run inside issue's transaction. It tries an
     * update by id first and inserts only when no row matched. The insert throws if the
     * fingerprint or the (difficulty, sequence) pair already belongs to another row.
     */
    void put(SQLiteDatabase db, Record r) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("id", r.puzzle.id);
        values.put("difficulty", r.difficulty);
        values.put("sequence", r.sequence);
        values.put("status", r.status);
        values.put("played", r.played);
        values.put("fingerprint", r.puzzle.fingerprint());
        values.put("data", r.json().toString());
        if (db.update("history", values, "id=?", new String[] { r.puzzle.id }) == 0) db.insertOrThrow("history", null, values);
    }

    void save(Record r) throws JSONException { put(getWritableDatabase(), r); }

    /**
     * The abandoned record is saved as skipped only when abandon is true and a record is given.
     * When move is true, the cache row is removed only if its id equals the next puzzle's id.
     * Because all writes share one transaction, a failure in any of them leaves every table
     * unchanged.
     */
    void issue(Record abandoned, Record next, boolean abandon, boolean move) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (abandon && abandoned != null) {
                // A JSON round trip yields a separate copy, so the caller's abandoned object keeps
                // its own status and played time.
                Record clone = Record.parse(abandoned.json().toString());
                clone.status = "skipped";
                clone.played = System.currentTimeMillis();
                put(db, clone);
            }
            put(db, next);
            if (move) db.delete("puzzle_cache", "difficulty=? AND id=?", new String[] { String.valueOf(next.difficulty), next.puzzle.id });
            ContentValues values = new ContentValues();
            values.put("difficulty", next.difficulty);
            values.put("id", next.puzzle.id);
            db.insertWithOnConflict("current", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Returns null when the difficulty has no current row or its history row is missing. A parse
     * failure is rethrown unchecked.
     */
    Record current(int difficulty) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT h.data FROM history h JOIN current c ON c.id=h.id WHERE c.difficulty=?", new String[] { String.valueOf(difficulty) })) {
            return c.moveToFirst() ? Record.parse(c.getString(0)) : null;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * A negative difficulty disables the difficulty filter, and an empty status disables the
     * status filter. For example, page(-1, "", 0, 20) returns the 20 most recently played records
     * across all difficulties. Ties on played are broken by id in descending order.
     */
    List<Record> page(int difficulty, String status, int offset, int limit) {
        List<Record> records = new ArrayList<>();
        // Bound arguments are passed as text, so the CAST is what makes the less-than-zero test a
        // numeric comparison.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM history WHERE (CAST(? AS INTEGER)<0 OR difficulty=?) AND (?='' OR status=?) ORDER BY played DESC,id DESC LIMIT ? OFFSET ?", new String[] { difficulty + "", difficulty + "", status, status, limit + "", offset + "" })) {
            while (c.moveToNext()) records.add(Record.parse(c.getString(0)));
        } catch (Exception e) { throw new IllegalStateException(e); }
        return records;
    }

    Set<String> fingerprints() {
        Set<String> values = new HashSet<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT fingerprint FROM history", null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    int[] counts() {
        // Each comparison gives 1 or 0 per row, so the sums count matching statuses. The result
        // array holds the total, then completed, then skipped.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*),SUM(status='completed'),SUM(status='skipped') FROM history", null)) {
            c.moveToFirst();
            return new int[] { c.getInt(0), c.getInt(1), c.getInt(2) };
        }
    }

    /**
     * Holds one play of a puzzle. It keeps three view states (scale plus x and y offsets) for
     * normal play, revisit and replay. The revisit and replay region lists stay null until they
     * are set.
     */
    static final class Record {
        Puzzle puzzle;
        int difficulty;
        int sequence;
        String status = "inProgress";
        boolean hintUsed;
        boolean firstHint;
        long played = System.currentTimeMillis();
        long completed;
        List<Puzzle.Region> regions = new ArrayList<>();
        float scale = 1f, x, y;
        float revisitScale = 1f, revisitX, revisitY;
        float replayScale = 1f, replayX, replayY;
        List<Puzzle.Region> revisit;
        List<Puzzle.Region> replay;

        JSONObject json() throws JSONException {
            JSONObject object = new JSONObject()
                    .put("puzzle", puzzle.json()).put("difficulty", difficulty).put("sequence", sequence)
                    .put("status", status).put("hintUsed", hintUsed).put("firstHint", firstHint)
                    .put("played", played).put("completed", completed).put("regions", Puzzle.jsonRegions(regions))
                    .put("scale", scale).put("x", x).put("y", y)
                    .put("revisitScale", revisitScale).put("revisitX", revisitX).put("revisitY", revisitY)
                    .put("replayScale", replayScale).put("replayX", replayX).put("replayY", replayY);
            // These keys are written only when the list is non-null, so parse can restore null by
            // checking has.
            if (revisit != null) object.put("revisit", Puzzle.jsonRegions(revisit));
            if (replay != null) object.put("replay", Puzzle.jsonRegions(replay));
            return object;
        }

        /**
         * The puzzle, difficulty, sequence and status fields are required, and getJSONObject,
         * getInt and getString throw when any is missing. Missing booleans parse as false, missing
         * times as 0, and missing scales as 1.
         */
        static Record parse(String raw) throws JSONException {
            JSONObject object = new JSONObject(raw);
            Record record = new Record();
            record.puzzle = Puzzle.parse(object.getJSONObject("puzzle"));
            record.difficulty = object.getInt("difficulty");
            record.sequence = object.getInt("sequence");
            record.status = object.getString("status");
            record.hintUsed = object.optBoolean("hintUsed");
            record.firstHint = object.optBoolean("firstHint");
            record.played = object.optLong("played");
            record.completed = object.optLong("completed");
            record.regions = Puzzle.regions(object.optJSONArray("regions"));
            if (object.has("revisit")) record.revisit = Puzzle.regions(object.optJSONArray("revisit"));
            if (object.has("replay")) record.replay = Puzzle.regions(object.optJSONArray("replay"));
            record.scale = (float) object.optDouble("scale", 1);
            // optDouble without a fallback returns NaN for a missing key, so absent offsets become
            // NaN, not 0.
            record.x = (float) object.optDouble("x");
            record.y = (float) object.optDouble("y");
            record.revisitScale = (float) object.optDouble("revisitScale", 1);
            record.revisitX = (float) object.optDouble("revisitX");
            record.revisitY = (float) object.optDouble("revisitY");
            record.replayScale = (float) object.optDouble("replayScale", 1);
            record.replayX = (float) object.optDouble("replayX");
            record.replayY = (float) object.optDouble("replayY");
            return record;
        }
    }
}
