/*
 * Runs the game screen for a rectangle-partition puzzle. It loads the player's current record for
 * the saved difficulty from Store, rebuilds the whole view tree in render whenever state changes,
 * and sends board gestures through place, edit and update into that record. Puzzle generation and
 * hint searches run on one single-thread executor, and prefetching of the next puzzle runs on
 * another. Their results are posted back to the UI thread and dropped if epoch or prefetchEpoch
 * has moved on since submission. The session string picks which region list of the record is
 * active, and every record change is made on a JSON-parsed copy that is swapped back if saving
 * fails. Tutorial mode replaces the record with the built-in tutorial puzzle and an unsaved region
 * list until finishTutorial stores its preference.
 */
package cn.welbevo.gridemi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welbevo.vippurchase.Resolution;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Text colour for every label made by button and text, and the fill behind prominent buttons.
     */
    final int ink = Color.rgb(48, 99, 82);
    /**
     * Six region colours. render rotates them by a theme-dependent offset into board.colors, so
     * board colour i is base[(i + offset) % 6].
     */
    final int[] base = new int[]{-4987180, -3679753, -9301, -1650704, -339511, -1840968};

    Store store;
    SharedPreferences prefs;
    AdsCoordinator adsCoordinator;
    AppText appText;
    /**
     * Completion dialog currently owned by the screen, or null. A successful issue dismisses it,
     * and a failed issue re-enables its continue action.
     */
    Dialog celebrationDialog;
    Store.Record record;
    /**
     * Region the player chose to redraw. It is hidden from the board and removed from the list
     * before the replacement is checked in place.
     */
    Puzzle.Region redraw;
    /**
     * Active region list of the record: "main", "revisit", "replay" or "view". regions, update,
     * render and the viewport listener all branch on it.
     */
    String session = "main";
    int difficulty;
    /**
     * Bumped by issue and clearTransient. Background work captures it and drops its result if it
     * changed meanwhile.
     */
    int epoch;
    /**
     * Bumped by every cancelPrefetch, so a prefetch result that arrives after cancellation is
     * never cached.
     */
    int prefetchEpoch;
    /**
     * True while a puzzle is being issued or a hint searched. issue, choose, modes, more, history
     * and hint return early while it is set, and the board is disabled.
     */
    boolean loading;
    boolean tutorial;
    /**
     * Tutorial progress: 0 shows the intro with the board locked, 1 asks for the first rectangle,
     * and 2 follows the first non-empty update.
     */
    int step;
    Puzzle.Cell hintCell;
    Puzzle.Region hintRegion;
    /**
     * 0 means no hint, 1 means a clue is highlighted, and 2 means the explanation is shown. A
     * further hint tap at 2 places hintRegion.
     */
    int hintStage;
    String feedback = "";
    List<Puzzle.Region> tutorialRegions = new ArrayList<>();
    String hintExplanation = "";
    /**
     * Snapshots of the region list taken before each change. place, clear, undo and redo push
     * them, and clearTransient empties both stacks.
     */
    ArrayDeque<List<Puzzle.Region>> undo = new ArrayDeque<>();
    ArrayDeque<List<Puzzle.Region>> redo = new ArrayDeque<>();
    /**
     * Both executors are single-threaded, so issues and hint searches run strictly one after
     * another in submission order, apart from prefetching.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    ExecutorService prefetchExecutor = Executors.newSingleThreadExecutor();
    Future<?> prefetchTask;
    LinearLayout root, center;
    TextView message;
    Board board;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(-2689563);
        getWindow().setNavigationBarColor(-200992);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Ads permission granted without a passed age check is withdrawn, and adsAsked is reset so
        // onResume asks again.
        if (prefs.getBoolean("adsAllowed", false) &&
            !prefs.getBoolean("ageScreened", false))
            prefs.edit().putBoolean("adsAllowed", false)
                .putBoolean("adsAsked", false).apply();
        // AppText is created before any tr or fmt call that should translate. Until then those
        // helpers return their input unchanged.
        appText = new AppText(this);
        adsCoordinator = new AdsCoordinator(this);
        adsCoordinator.start();
        try {
            // If Store or the record lookup throws, only the alert below is shown and no puzzle is
            // issued.
            store = new Store(this);
            difficulty = prefs.getInt("difficulty", 0);
            record = store.current(difficulty);
            tutorial = !prefs.getBoolean("tutorialCompleted", false);
            render();
            // An existing record or the tutorial means there is nothing to generate, so a new
            // puzzle is issued only when both are absent. An already finished record gets its
            // celebration posted so it appears after the first layout pass.
            if (tutorial || record != null) {
                if (!tutorial) {
                    prefetch(difficulty);
                    if (complete())
                        getWindow().getDecorView().post(this::celebrate);
                }
                return;
            }
            issue(difficulty, false);
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                .setMessage(tr("无法读取本地存档。现有数据不会被清除。"))
                .setPositiveButton(tr("知道了"), null).show();
        }
    }

    /**
     * Flat TextView styled as a button. Reporting Button as its accessibility class makes screen
     * readers announce it as one. The label goes through tr, so callers pass untranslated keys.
     */
    TextView button(String s, Runnable r) {
        TextView b = new TextView(this) {
            @Override public CharSequence getAccessibilityClassName() {
                return Button.class.getName();
            }
        };
        b.setText(tr(s));
        b.setTextColor(ink);
        b.setTextSize(16);
        b.setGravity(Gravity.CENTER);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setDefaultFocusHighlightEnabled(false);
        b.setPadding(dp(12), dp(10), dp(12), dp(10));
        b.setOnClickListener(v -> r.run());
        return b;
    }

    LinearLayout col() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * Converts dp to pixels, rounding to nearest. For example, 12 dp at density 2.75 gives 12 *
     * 2.75 + 0.5 = 33.5, which truncates to 33.
     */
    int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Returns the raw format string, with placeholders left in, while appText is null.
     */
    String fmt(String format, Object... values) {
        return appText == null ? format : appText.format(format, values);
    }

    void gap(LinearLayout l, int h) {
        l.addView(new View(this), new LinearLayout.LayoutParams(1, dp(h)));
    }

    void prominent(TextView b) {
        b.setTextColor(Color.WHITE);
        b.setBackground(rounded(ink, 12));
    }

    GradientDrawable rounded(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        return d;
    }

    LinearLayout row() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Zero-width view with weight 1 that pushes the row's following children to its far end.
     */
    void spacer(LinearLayout r) {
        r.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    }

    TextView text(String value, int size) {
        TextView t = new TextView(this);
        t.setText(tr(value));
        t.setTextColor(ink);
        t.setTextSize(size);
        return t;
    }

    String tr(String value) {
        return appText == null ? value : appText.get(value);
    }

    /**
     * A view session counts as complete whenever a puzzle exists, which locks the board and picks
     * the finished footer. Otherwise the puzzle judges the active region list.
     */
    boolean complete() {
        Puzzle p = puzzle();
        return p != null && (session.equals("view") || p.complete(regions()));
    }

    Puzzle puzzle() {
        return tutorial ? Puzzle.tutorial() : record == null ? null : record.puzzle;
    }

    /**
     * Returns the live list for the active session, not a copy, so callers copy it before changing
     * it. Revisit falls back to the finished regions until it has its own list, and replay starts
     * empty.
     */
    List<Puzzle.Region> regions() {
        if (tutorial) return tutorialRegions;
        if (record == null) return new ArrayList<>();
        if (session.equals("revisit"))
            return record.revisit != null ? record.revisit : record.regions;
        if (session.equals("replay"))
            return record.replay != null ? record.replay : new ArrayList<>();
        return record.regions;
    }

    /**
     * Resets per-puzzle interaction state. The epoch bump makes any in-flight issue or hint result
     * be ignored.
     */
    void clearTransient() {
        undo.clear();
        redo.clear();
        redraw = null;
        hintRegion = null;
        hintCell = null;
        hintStage = 0;
        feedback = "";
        epoch++;
    }

    /**
     * Each call creates its own MediaPlayer, released when playback completes. Any failure to open
     * or play the asset is swallowed, so sound never interrupts play. Haptics depend only on their
     * own setting and on a board existing.
     */
    void sound(String id, boolean vibrate) {
        if (prefs.getBoolean("soundEnabled", true)) try {
            AssetFileDescriptor d = getAssets().openFd(id + ".wav");
            MediaPlayer p = new MediaPlayer();
            p.setDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength());
            // Closing the asset descriptor is allowed once setDataSource has returned.
            d.close();
            p.setOnCompletionListener(m -> m.release());
            p.setVolume(.35f, .35f);
            p.prepare();
            p.start();
        } catch (Exception ignored) {}
        if (vibrate && prefs.getBoolean("hapticsEnabled", true) && board != null)
            board.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
    }

    /**
     * Shows nothing once the activity is finishing.
     */
    void error(String value) {
        if (!isFinishing()) new AlertDialog.Builder(this)
            .setTitle(tr("提示"))
            .setMessage(tr(value))
            .setPositiveButton(tr("知道了"), null).show();
    }

    /**
     * Tutorial progress is never written, yet true is still returned. On failure it reports the
     * error and returns false, so callers can restore the record they held before.
     */
    boolean save() {
        try {
            if (!tutorial && record != null) store.save(record);
            return true;
        } catch (Exception e) {
            error("存档失败，请重试。当前进度未改变。");
            return false;
        }
    }

    /**
     * Reads the whole asset in 8 KB chunks into memory, then decodes it as UTF-8.
     */
    String readAsset(String name) throws IOException {
        try (InputStream input = getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) output.write(chunk, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * prefetchEpoch is bumped first, so even a task that ignores the interrupt has its result
     * dropped on the UI thread.
     */
    void cancelPrefetch() {
        prefetchEpoch++;
        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }
    }

    /**
     * Generates one puzzle for target in the background and hands it to store.cache, unless one is
     * already cached. issue later takes it from store.cached. The fingerprint set is read on the
     * UI thread before submission, and any store failure just skips prefetching.
     */
    void prefetch(int target) {
        cancelPrefetch();
        if (tutorial || isFinishing()) return;
        try {
            if (store.cached(target) != null) return;
            Set<String> avoid = store.fingerprints();
            int generation = prefetchEpoch;
            prefetchTask = prefetchExecutor.submit(() -> {
                Puzzle generated = Puzzle.generate(target, avoid);
                // An interrupt from cancelPrefetch stops the result from being posted at all.
                if (generated == null || Thread.currentThread().isInterrupted())
                    return;
                runOnUiThread(() -> {
                    // The generation check runs on the UI thread, so a cancel that happens after
                    // the post still wins.
                    if (generation != prefetchEpoch || isFinishing() || isDestroyed())
                        return;
                    try { store.cache(target, generated); }
                    catch (Exception ignored) {}
                });
            });
        } catch (Exception ignored) {}
    }

    /**
     * Replaces the record for level with a new puzzle. It uses a cached prefetch if present, else
     * a freshly generated puzzle, else the first acceptable entry from the bundled backup asset.
     * Selection runs on executor, and the result is stored and shown on the UI thread. after is
     * forwarded to store.issue and is true only from the skip action.
     */
    void issue(int level, boolean after) {
        // A second call while one is in flight is ignored.
        if (loading) return;
        // Cancelled so a stale prefetch cannot be cached while this issue runs. prefetch is
        // restarted after success.
        cancelPrefetch();
        loading = true;
        render();
        // The epoch is captured here. Any later issue, choose or clearTransient bumps it, and then
        // this result is thrown away; loading still ends.
        int e = ++epoch;
        Set<String> avoid;
        Puzzle cached = null;
        try {
            avoid = store.fingerprints();
            // A failing cache read only means there is no prefetched puzzle. Only a failing
            // fingerprint read aborts the issue.
            try { cached = store.cached(level); } catch (Exception ignored) {}
        } catch (Exception ex) {
            // Without fingerprints nothing is generated, so loading ends here and the celebration
            // dialog's continue action becomes usable again.
            loading = false;
            if (celebrationDialog instanceof CelebrationDialog)
                ((CelebrationDialog) celebrationDialog).enableContinue();
            render();
            error("无法读取历史记录。");
            return;
        }
        final Puzzle prefetched = cached;
        executor.execute(() -> {
            Puzzle p = prefetched != null
                ? prefetched : Puzzle.generate(level, avoid);
            // Fall back to the bundled puzzles when generation fails.
            if (p == null) try {
                // backup.json maps each Puzzle.KEYS entry to an array of puzzle objects, scanned
                // in order until one passes every check.
                JSONObject backup = new JSONObject(readAsset("backup.json"));
                JSONArray array = backup.getJSONArray(Puzzle.KEYS[level]);
                for (int i = 0; i < array.length(); i++) {
                    Puzzle c = Puzzle.parse(array.getJSONObject(i));
                    // A candidate needs a size within the level's SIZES range, generatorVersion 3,
                    // and no clue below 2. Entries whose fingerprint is in avoid are skipped.
                    boolean v = c.size >= Puzzle.SIZES[level][0] &&
                        c.size <= Puzzle.SIZES[level][1] &&
                        array.getJSONObject(i).optInt("generatorVersion") == 3;
                    for (Puzzle.Clue clue : c.clues) if (clue.value < 2) v = false;
                    if (!v || avoid.contains(c.fingerprint())) continue;
                    // It must also have exactly one solution found without the solver being
                    // exhausted, equal as a set to its stored solution. Its first analysis value
                    // must lie inside the level's BANDS. Levels 0 and 1 also need the second
                    // analysis value to be 0.
                    Puzzle.Solver s = c.solve(Collections.emptyList());
                    double[] m = c.analysis();
                    if (s.count == 1 && !s.exhausted &&
                        new HashSet<>(s.solution).equals(
                            new HashSet<>(c.solution)) &&
                        m[0] >= Puzzle.BANDS[level][0] &&
                        m[0] <= Puzzle.BANDS[level][1] &&
                        (level >= 2 || m[1] == 0)) {
                        p = c;
                        break;
                    }
                }
            } catch (Exception ignored) {}
            Puzzle generated = p;
            runOnUiThread(() -> {
                // A torn-down activity gets no update, and nothing else is touched.
                if (isFinishing() || isDestroyed()) return;
                loading = false;
                // loading clears before the epoch check, so a superseded result still leaves the
                // screen out of its loading state.
                if (e != epoch) { render(); return; }
                if (generated != null) {
                    try {
                        Store.Record current = store.current(level);
                        Store.Record next = new Store.Record();
                        next.puzzle = generated;
                        next.difficulty = level;
                        // Sequence numbers count puzzles per level. The first is 1, and each later
                        // one is the current record's sequence plus one, for example 7 after 6.
                        next.sequence = current == null ? 1 : current.sequence + 1;
                        // store.issue receives the outgoing record, the new one, the after flag,
                        // and whether the puzzle came from the prefetch cache.
                        store.issue(record, next, after, prefetched != null);
                        record = next;
                        difficulty = level;
                        prefs.edit().putInt("difficulty", level).apply();
                        session = "main";
                        // clearTransient bumps epoch again, so any other result still in flight
                        // for the old record is dropped.
                        clearTransient();
                        if (celebrationDialog != null) {
                            celebrationDialog.dismiss();
                            celebrationDialog = null;
                        }
                        render();
                        // The next puzzle for this level is prefetched straight away.
                        prefetch(level);
                        return;
                    } catch (Exception ignored) {}
                }
                if (celebrationDialog instanceof CelebrationDialog)
                    ((CelebrationDialog) celebrationDialog).enableContinue();
                render();
                error(generated == null
                    ? "暂时无法准备新题，请重试。当前进度未改变。"
                    : "存档失败，请重试。当前进度未改变。");
            });
        });
    }

    /**
     * Switches to target, reusing its stored current record or issuing a new puzzle when there is
     * none. A reused finished record shows its celebration again.
     */
    void choose(int target) {
        if (loading) return;
        try {
            Store.Record r = store.current(target);
            if (r == null) issue(target, false);
            else {
                record = r;
                difficulty = target;
                prefs.edit().putInt("difficulty", target).apply();
                session = "main";
                clearTransient();
                render();
                prefetch(target);
                if (complete()) celebrate();
            }
        } catch (Exception e) {
            error("无法读取本地存档。现有数据不会被清除。");
        }
    }

    /**
     * Single path for changing the region list, returning whether the change stuck. The tutorial
     * just swaps its list and advances step. Otherwise the active list of a record copy is
     * replaced, completion is recorded, and the copy is saved. The previous record is restored if
     * saving fails.
     */
    boolean update(List<Puzzle.Region> next) {
        if (tutorial) {
            tutorialRegions = next;
            if (step == 1 && !next.isEmpty()) step = 2;
        } else {
            if (session.equals("view")) return false;
            final Store.Record previous = record;
            try {
                // The JSON round trip gives a deep copy, so previous stays untouched for rollback.
                record = Store.Record.parse(record.json().toString());
            } catch (Exception ignored) {
                error("存档失败，请重试。当前进度未改变。");
                return false;
            }
            if (session.equals("revisit")) record.revisit = next;
            else if (session.equals("replay")) record.replay = next;
            else record.regions = next;
            // Finishing in main or revisit marks the record completed, copies the list into
            // regions, drops revisit, and sets firstHint from the current hintUsed. A replay
            // completion leaves status and regions alone.
            if (puzzle().complete(next) && !session.equals("replay")) {
                record.status = "completed";
                record.regions = next;
                record.revisit = null;
                record.firstHint = record.hintUsed;
                record.completed = System.currentTimeMillis();
            }
            record.played = System.currentTimeMillis();
            if (!save()) {
                record = previous;
                render();
                return false;
            }
        }
        // Any accepted change clears the hint and feedback, so a highlight from the old layout is
        // not kept.
        hintCell = null;
        hintRegion = null;
        hintStage = 0;
        feedback = "";
        render();
        // The completion sound and celebration are skipped in the tutorial, which shows its own
        // completion text, and in view.
        if (complete() && !tutorial && !session.equals("view")) {
            sound("complete", true);
            celebrate();
        }
        return true;
    }

    /**
     * Adds r to a copy of the active list, first removing the region being redrawn. If the puzzle
     * is finished or puzzle().accepts rejects r, nothing is stored and the rule message is shown.
     * On success the old list goes on undo and redo is cleared.
     */
    void place(Puzzle.Region r) {
        List<Puzzle.Region> old = new ArrayList<>(regions());
        List<Puzzle.Region> next = new ArrayList<>(old);
        if (redraw != null) next.remove(redraw);
        if (complete() || !puzzle().accepts(r, next)) {
            redraw = null;
            feedback = "每个矩形需要包含一个数字，面积与数字相同，且不能重叠。";
            render();
            return;
        }
        next.add(r);
        redraw = null;
        if (update(next)) {
            undo.push(old);
            redo.clear();
            render();
            // The fill sound is skipped on completion because update has already played the
            // completion sound.
            if (!complete()) sound("fill", true);
        }
    }

    /**
     * Tapping a placed region offers redraw or clear. Redraw only marks the region, and the actual
     * replacement happens in the next place call. Clear removes it through update with the usual
     * undo handling.
     */
    void edit(Puzzle.Region r) {
        new GameSheets(this).confirm("编辑矩形",
            new String[]{"重画矩形", "清除矩形"}, 1, which -> {
                if (which == 0) {
                    redraw = r;
                    hintCell = null;
                    hintStage = 0;
                    render();
                } else {
                    List<Puzzle.Region> old = new ArrayList<>(regions());
                    List<Puzzle.Region> next = new ArrayList<>(old);
                    next.remove(r);
                    if (update(next)) {
                        undo.push(old);
                        redo.clear();
                        render();
                        sound("clear", false);
                    }
                }
            });
    }

    /**
     * One hint takes three taps. The first searches and highlights a forced clue, the second shows
     * the explanation, and the third places the region. The search runs on executor against a
     * snapshot of the placed regions.
     */
    void hint() {
        if (loading || redraw != null || complete()) return;
        sound("hint", false);
        if (hintStage == 1) {
            hintStage = 2;
            render();
            return;
        }
        if (hintStage == 2 && hintRegion != null) {
            place(hintRegion);
            return;
        }
        loading = true;
        render();
        Puzzle p = puzzle();
        List<Puzzle.Region> placed = new ArrayList<>(regions());
        // Any clearTransient during the search changes epoch, and then the result is ignored;
        // loading still ends.
        int e = epoch;
        executor.execute(() -> {
            // A forced clue is looked for only when the current layout still has a solution and
            // the solver did not exhaust its search.
            Puzzle.Solver current = p.solve(placed);
            Puzzle.Clue forcedClue = null;
            Puzzle.Region forcedRegion = null;
            List<Puzzle.Region> forcedAttempts = null, forcedRejected = null;
            if (current.count > 0 && !current.exhausted) {
                // A clue is forced when exactly one of its candidate rectangles is accepted beside
                // the placed regions. Clues inside a placed region are skipped, and the first
                // forced clue in p.clues order wins. For example, a clue with 4 candidates, 3 of
                // them overlapping placed regions, yields the remaining one.
                for (Puzzle.Clue c : p.clues) {
                    boolean occupied = false;
                    for (Puzzle.Region r : placed) occupied |= r.contains(c.cell);
                    if (occupied) continue;
                    List<Puzzle.Region> attempts = p.candidates(c);
                    List<Puzzle.Region> valid = new ArrayList<>();
                    List<Puzzle.Region> rejected = new ArrayList<>();
                    for (Puzzle.Region candidate : attempts)
                        if (p.accepts(candidate, placed)) valid.add(candidate);
                        else rejected.add(candidate);
                    if (valid.size() == 1) {
                        forcedClue = c;
                        forcedRegion = valid.get(0);
                        forcedAttempts = attempts;
                        forcedRejected = rejected;
                        break;
                    }
                }
            }
            Puzzle.Clue cell = forcedClue;
            Puzzle.Region target = forcedRegion;
            List<Puzzle.Region> attempts = forcedAttempts, excluded = forcedRejected;
            runOnUiThread(() -> {
                loading = false;
                if (e != epoch) { render(); return; }
                // Requesting a hint sets hintUsed even when no forced step is found. Replay, view
                // and the tutorial leave the record unchanged.
                if (!tutorial && !session.equals("replay")
                    && !session.equals("view")) {
                    record.hintUsed = true;
                    save();
                }
                if (cell != null) {
                    hintCell = cell.cell;
                    hintRegion = target;
                    hintStage = 1;
                    feedback = "看看高亮的数字。";
                    // No rejected candidates means the shape and board alone forced the rectangle.
                    // Otherwise up to three rejected positions are listed and the remaining count
                    // is summarised.
                    if (excluded.isEmpty()) hintExplanation = fmt(
                        "数字 {0} 根据面积、棋盘边界及每个矩形只能有一个数字，只能组成 1 个矩形。再点提示可填入。",
                        cell.value);
                    else {
                        StringBuilder places = new StringBuilder();
                        for (int i = 0; i < Math.min(3, excluded.size()); i++) {
                            Puzzle.Region option = excluded.get(i);
                            if (i > 0) places.append("、");
                            // Each listed position shows option's t, l, b and r plus one, so
                            // values 0, 2, 1, 3 appear as 1, 3, 2, 4.
                            places.append(fmt(
                                "第 {0} 行第 {1} 列至第 {2} 行第 {3} 列",
                                option.t + 1, option.l + 1,
                                option.b + 1, option.r + 1));
                        }
                        String more = excluded.size() > 3
                            ? fmt("等 {0} 个位置", excluded.size()) : "";
                        hintExplanation = fmt(
                            "数字 {0} 有 {1} 个符合面积和线索规则的位置；{2}{3}与已填区域重叠，排除后只剩 1 个。再点提示可填入。",
                            cell.value, attempts.size(), places, more);
                    }
                } else {
                    // No forced clue: a solver with no solutions and no exhaustion means the
                    // layout cannot be finished, otherwise no explainable step was found.
                    feedback = current.count == 0 && !current.exhausted
                        ? "当前布局无法完成，请检查已填区域。"
                        : "暂时没有可解释的确定步骤，请检查当前布局。";
                }
                render();
            });
        });
    }

    /**
     * Rebuilds the entire content view on every call: the header, an optional session bar, the
     * board with its helper controls and message, and a footer chosen by mode. A new Board is
     * created each time, so anything that must survive a rebuild lives in fields or the record.
     * Does nothing until store exists.
     */
    void render() {
        if (store == null) return;
        // theme must be 0, 1 or 2. It indexes the background gradients below and sets the board
        // colour offset.
        int theme = prefs.getInt("theme", 0);
        int[][] themes = {
            {-2689563, -197904, -5159},
            {-2692100, -328966, -331554},
            {-335637, -1291, -1317897}
        };
        root = col();
        root.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TL_BR, themes[theme]));
        // Padding tracks the system insets because the window is laid out behind the status and
        // navigation bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                0, insets.getSystemWindowInsetTop() + dp(12),
                0, insets.getSystemWindowInsetBottom() + dp(8));
            return insets;
        });
        setContentView(root);
        root.requestApplyInsets();

        LinearLayout header = row();
        header.setPadding(dp(27), 0, dp(20), 0);
        TextView brand;
        if (tutorial) {
            brand = text("新手教学", 18);
            brand.setTypeface(null, Typeface.BOLD);
        } else {
            // The difficulty label falls back to the stored difficulty and puzzle 1 while no
            // record exists. Tapping it opens the mode sheet.
            brand = button(tr(Puzzle.NAMES[record == null ? difficulty : record.difficulty]) +
                " ⌄\n" + fmt("第 {0} 题",
                record == null ? 1 : record.sequence), this::modes);
            brand.setGravity(Gravity.LEFT);
            header.addView(brand);
            spacer(header);
            TextView history = button("◷", this::history);
            history.setContentDescription(tr("解题记录"));
            history.setBackground(rounded(0x99ffffff, 40));
            header.addView(history);
            // brand is reused for the more button, which is the one added after the if. In the
            // tutorial, brand is the title text instead.
            brand = button("•••", this::more);
            brand.setContentDescription(tr("更多"));
            brand.setBackground(rounded(0x99ffffff, 40));
        }
        header.addView(brand);
        root.addView(header);

        if (!tutorial && !session.equals("main")) {
            LinearLayout tools = row();
            tools.setPadding(dp(27), 0, dp(27), 0);
            tools.addView(text(session.equals("revisit") ? "历史回访" :
                session.equals("replay") ? "重新挑战" : "已完成题目", 12));
            spacer(tools);
            tools.addView(button("返回当前题", this::returnMain));
            root.addView(tools);
        }

        center = col();
        center.setGravity(Gravity.CENTER);
        root.addView(center, new LinearLayout.LayoutParams(-1, 0, 1));
        Puzzle p = puzzle();
        if (p != null) {
            TextView prompt = text(tutorial ? "认识数方" : "让每个数字找到它的方格", 14);
            prompt.setGravity(Gravity.CENTER);
            center.addView(prompt);
            gap(center, 18);
            List<Puzzle.Region> shown = new ArrayList<>(regions());
            if (redraw != null) shown.remove(redraw);
            // Viewport changes are saved into the active session's scale and offsets on a record
            // copy. The copy is rolled back and the view rebuilt if saving fails.
            board = new Board(this, p, shown, new Board.Listener() {
                @Override public void place(Puzzle.Region r) { MainActivity.this.place(r); }
                @Override public void select(Puzzle.Region r) { edit(r); }
                @Override public void viewport(float s, float x, float y) {
                    if (record == null || tutorial) return;
                    Store.Record previous = record;
                    try {
                        record = Store.Record.parse(record.json().toString());
                    } catch (Exception ignored) {
                        error("存档失败，请重试。当前进度未改变。");
                        return;
                    }
                    if (session.equals("revisit")) {
                        record.revisitScale = s;
                        record.revisitX = x;
                        record.revisitY = y;
                    } else if (session.equals("replay")) {
                        record.replayScale = s;
                        record.replayX = x;
                        record.replayY = y;
                    } else {
                        record.scale = s;
                        record.x = x;
                        record.y = y;
                    }
                    if (!save()) {
                        record = previous;
                        render();
                    }
                }
            });
            // The board is locked once complete, while loading, and on the tutorial intro step.
            board.disabled = complete() || loading ||
                (tutorial && step == 0);
            board.corners = !tutorial && prefs.getBoolean("corners", false);
            board.grid = prefs.getBoolean("grid", true);
            board.hint = hintCell;
            board.colors = new int[6];
            // Theme 1 shifts the colours by 1 and theme 2 by 3. For example, theme 2 makes board
            // colour 0 equal base[3].
            int offset = theme == 1 ? 1 : theme == 2 ? 3 : 0;
            for (int i = 0; i < 6; i++)
                board.colors[i] = base[(i + offset) % 6];
            if (!tutorial && record != null) {
                if (session.equals("revisit")) board.setViewport(
                    record.revisitScale, record.revisitX, record.revisitY);
                else if (session.equals("replay")) board.setViewport(
                    record.replayScale, record.replayX, record.replayY);
                else board.setViewport(
                    record.scale, record.x, record.y);
            }
            DisplayMetrics m = getResources().getDisplayMetrics();
            // fontScale is at least 1, so larger system fonts reserve more height for the text
            // around the board.
            float fontScale = Math.max(1f, m.scaledDensity / m.density);
            // Board width is the screen width minus 50 dp, capped by the height left after
            // reserving 280 dp times fontScale, and never below 100 dp. For example, 1080 by 2340
            // px at density 3 and font scale 1 gives min(930, 1500) = 930.
            int maximum = Math.max(dp(100), Math.min(
                m.widthPixels - dp(50), m.heightPixels -
                dp(fontScale * 280)));
            LinearLayout.LayoutParams boardLp =
                new LinearLayout.LayoutParams(maximum, -2);
            boardLp.gravity = Gravity.CENTER_HORIZONTAL;
            center.addView(board, boardLp);

            LinearLayout cornerBar = row();
            cornerBar.setGravity(Gravity.CENTER);
            cornerBar.addView(text("已选择第一个角", 12));
            // In corner mode, after the first corner is tapped, confirming places a one-cell
            // region at that corner.
            cornerBar.addView(button("确认单格", () -> {
                if (board.corner != null) {
                    Puzzle.Cell c = board.corner;
                    board.corner = null;
                    place(Puzzle.Region.between(c, c));
                }
            }));
            cornerBar.addView(button("取消", () -> {
                board.corner = null;
                board.invalidate();
                cornerBar.setVisibility(View.GONE);
            }));
            center.addView(cornerBar);
            cornerBar.setVisibility(View.GONE);
            // Reset goes back to scale 1 at the origin, saves that through the listener, and
            // rebuilds.
            TextView resetView = button(
                "恢复全局视图", () -> {
                    board.setViewport(1, 0, 0);
                    board.listener.viewport(1, 0, 0);
                    render();
                });
            center.addView(resetView);
            // At first only the scale decides visibility. After any board state change, nonzero
            // offsets also show the reset button.
            resetView.setVisibility(board.scale > 1.01f ? View.VISIBLE : View.GONE);
            board.onStateChanged = () -> {
                cornerBar.setVisibility(board.corners && board.corner != null
                    ? View.VISIBLE : View.GONE);
                resetView.setVisibility(board.scale > 1.01f ||
                    Math.abs(board.x) > .01f || Math.abs(board.y) > .01f
                    ? View.VISIBLE : View.GONE);
            };
            if (redraw != null) center.addView(button(
                tr("重新框选矩形") + "  ·  " + tr("取消重画"), () -> {
                redraw = null;
                render();
            }));
            gap(center, 18);
            // Message priority outside the tutorial: completion, then the hint explanation at
            // stage 2, then feedback, then the default rule line.
            String text = tutorial ?
                (complete() ? "做得好！棋盘已填满。" :
                step == 0 ? "每个数字表示它所在矩形的面积。" :
                step == 1 ? "拖动框出包含数字 3 的一整行。" :
                "继续填满剩下的行，完成棋盘。") :
                complete() ? "✓ " + tr("完成啦") :
                hintStage == 2 ? hintExplanation :
                feedback.isEmpty() ? "每个矩形只包含一个数字" : feedback;
            message = text(text, complete() ? 20 : 14);
            message.setGravity(Gravity.CENTER);
            message.setPadding(dp(24), 0, dp(24), 0);
            center.addView(message);
            if (hintStage > 0) center.addView(button("关闭提示", () -> {
                hintStage = 0;
                hintCell = null;
                hintRegion = null;
                feedback = "";
                render();
            }));
        } else {
            // With no puzzle, a retry button issues again for the current difficulty. Its label
            // reflects whether loading is in progress.
            center.addView(button(loading ? "正在准备题目…" : "重试",
                () -> issue(difficulty, false)));
        }

        LinearLayout foot = row();
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(dp(25), 0, dp(25), dp(15));
        // The footer depends on mode: tutorial controls, view actions, undo, redo and hint while
        // unfinished, return (plus replay) for finished non-main sessions, or next puzzle for a
        // finished main puzzle.
        if (tutorial) {
            foot.addView(button("跳过教学", this::finishTutorial));
            spacer(foot);
            if (complete() || step == 0) {
                TextView next = button(complete() ? "开始游戏" : "下一步", () -> {
                    if (complete()) finishTutorial();
                    else { step = 1; render(); }
                });
                prominent(next);
                foot.addView(next);
            }
        } else if (session.equals("view")) {
            foot.addView(button("返回当前题", this::returnMain));
            TextView retry = button("重新挑战", this::confirmReplay);
            prominent(retry);
            foot.addView(retry);
        } else if (!complete()) {
            // Undo applies the top snapshot through update and pops it only after the save
            // succeeded, pushing the current list onto redo. Redo mirrors this. Both are off
            // during a redraw.
            tool(foot, "↶\n撤销", !undo.isEmpty() && redraw == null, () -> {
                List<Puzzle.Region> now = new ArrayList<>(regions());
                if (update(undo.peek())) {
                    undo.pop();
                    redo.push(now);
                    render();
                    sound("undo", false);
                }
            });
            tool(foot, "↷\n重做", !redo.isEmpty() && redraw == null, () -> {
                List<Puzzle.Region> now = new ArrayList<>(regions());
                if (update(redo.peek())) {
                    redo.pop();
                    undo.push(now);
                    render();
                    sound("undo", false);
                }
            });
            tool(foot, "♧\n提示", !loading && redraw == null, this::hint);
        } else if (!session.equals("main")) {
            foot.addView(button("返回当前题", this::returnMain));
            if (session.equals("replay"))
                foot.addView(button("再次挑战", this::confirmReplay));
        } else {
            TextView next = button("下一题", () -> issue(difficulty, false));
            prominent(next);
            foot.addView(next);
        }
        root.addView(foot);
        if (adsCoordinator != null) adsCoordinator.attach(root);
    }

    /**
     * Labels of the form symbol, newline, word translate only the word, which also becomes the
     * content description.
     */
    void tool(LinearLayout parent, String label, boolean enabled, Runnable action) {
        int split = label.indexOf("\n");
        String localized = split < 0 ? tr(label) :
            label.substring(0, split + 1) + tr(label.substring(split + 1));
        TextView b = button(localized, action);
        if (split >= 0) b.setContentDescription(tr(label.substring(split + 1)));
        b.setTextSize(15);
        b.setEnabled(enabled);
        b.setAlpha(enabled ? 1 : .35f);
        parent.addView(b, new LinearLayout.LayoutParams(0, dp(60), 1));
    }

    /**
     * Marks the tutorial done, then issues a first puzzle or resumes the existing record with
     * prefetch and a possible celebration.
     */
    void finishTutorial() {
        prefs.edit().putBoolean("tutorialCompleted", true).apply();
        tutorial = false;
        clearTransient();
        render();
        if (record == null) issue(difficulty, false);
        else {
            prefetch(difficulty);
            if (complete()) celebrate();
        }
    }

    void modes() {
        if (loading) return;
        redraw = null;
        render();
        new GameSheets(this).difficulty();
    }

    /**
     * Menu entries are matched by their text in the callback, so a new entry needs a matching
     * branch. Any unmatched text falls through to returnMain.
     */
    void more() {
        if (loading) return;
        List<String> menu = new ArrayList<>();
        menu.add("重新开始本题");
        if (session.equals("main") && !complete()) menu.add("跳过本题");
        menu.add("设置");
        if (!session.equals("main")) menu.add("返回当前题");
        new GameSheets(this).more(root, menu.toArray(new String[0]),
            !complete(), which -> {
                String selected = menu.get(which);
                if (selected.equals("永久 VIP · 去广告")) vip();
                else if (selected.equals("设置")) {
                    redraw = null;
                    render();
                    settings();
                } else if (selected.equals("跳过本题"))
                    new GameSheets(this).confirm("跳过本题？",
                        new String[]{"跳过本题"}, 0, ok -> issue(difficulty, true));
                else if (selected.equals("重新开始本题")) {
                    // Restart empties the active list through update, clears both history stacks,
                    // and saves a reset viewport. Without placed regions it runs without asking.
                    Runnable restart = () -> {
                        redraw = null;
                        if (update(new ArrayList<>())) {
                            undo.clear();
                            redo.clear();
                            if (board != null) {
                                board.listener.viewport(1, 0, 0);
                            }
                            render();
                        }
                    };
                    if (regions().isEmpty()) restart.run();
                    else new GameSheets(this).confirm("重新开始本题？",
                        new String[]{"重新开始"}, 0,
                        ok -> restart.run());
                }
                else returnMain();
            });
    }

    /**
     * Starts a replay: a record copy gets an empty replay list and a reset replay viewport. The
     * session switches to replay only after that copy is saved.
     */
    void confirmReplay() {
        new GameSheets(this).confirm(
            "重新挑战这道题？", new String[]{"重新挑战"}, -1, ok -> {
                final Store.Record previous = record;
                try {
                    record = Store.Record.parse(previous.json().toString());
                } catch (Exception ignored) {
                    error("存档失败，请重试。当前进度未改变。");
                    return;
                }
                record.replay = new ArrayList<>();
                record.replayScale = 1;
                record.replayY = 0;
                record.replayX = 0;
                record.played = System.currentTimeMillis();
                if (!save()) {
                    record = previous;
                    return;
                }
                session = "replay";
                clearTransient();
                render();
            });
    }

    /**
     * Leaves revisit, replay or view by reloading the current record of the active difficulty.
     */
    void returnMain() {
        record = store.current(difficulty);
        session = "main";
        clearTransient();
        render();
    }

    /**
     * Shows at most one dialog, and only for a finished record outside the tutorial and view. Its
     * continue action issues the next puzzle in main or returns to the current puzzle otherwise.
     * The other action just closes it. The ads coordinator is told while it is visible.
     */
    void celebrate() {
        if (celebrationDialog != null && celebrationDialog.isShowing()) return;
        if (record == null || !complete() || tutorial || session.equals("view")) return;
        celebrationDialog = new CelebrationDialog(this,
            tr(Puzzle.NAMES[record.difficulty]), record.sequence,
            session.equals("main"),
            prefs.getBoolean("animationsEnabled", true), () -> {
            if (session.equals("main")) issue(difficulty, false);
            else {
                celebrationDialog.dismiss();
                celebrationDialog = null;
                returnMain();
            }
        }, () -> {
            celebrationDialog.dismiss();
            celebrationDialog = null;
        });
        if (adsCoordinator != null) {
            adsCoordinator.setCelebrationVisible(true);
            celebrationDialog.setOnDismissListener(dialog ->
                adsCoordinator.setCelebrationVisible(false));
        }
        celebrationDialog.show();
    }

    /**
     * Builds the purchase dialog. update redraws the price text and buttons from the coordinator's
     * billing state and serves as the billing-changed callback until dismissal. restoring and
     * restoreMessage are one-element arrays so the lambdas can change them.
     */
    void vip() {
        if (adsCoordinator == null) return;
        LinearLayout layout = col();
        layout.setPadding(dp(28), dp(18), dp(28), dp(18));
        TextView title = text("永久 VIP", 24);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        layout.addView(title);
        TextView detail = text("一次购买，永久移除横幅广告。可在使用同一 Google 账号的设备上恢复购买。", 16);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, dp(18), 0, dp(18));
        layout.addView(detail);
        TextView price = text("正在获取价格…", 16);
        price.setGravity(Gravity.CENTER);
        layout.addView(price);
        final boolean[] restoring = {false};
        final String[] restoreMessage = {null};
        TextView buy = button(fmt("{0} · 永久去广告", "VIP"), () -> {
            restoreMessage[0] = null;
            if (!adsCoordinator.purchase()) error("商品暂不可用，请稍后重试。");
        });
        prominent(buy);
        layout.addView(buy);
        TextView restore = button("恢复购买", () -> {
            restoreMessage[0] = null;
            restoring[0] = true;
            price.setText(tr("正在恢复购买…"));
            adsCoordinator.restore();
        });
        layout.addView(restore);
        AlertDialog d = new AlertDialog.Builder(this)
            .setTitle("VIP")
            .setView(layout)
            .setPositiveButton(tr("关闭"), null).create();
        Runnable update = () -> {
            if (adsCoordinator == null) return;
            Resolution resolution =
                adsCoordinator.purchaseResolution();
            // Once a restore was requested and the resolution is no longer CHECKING, the outcome
            // becomes a message once. It is kept until the next buy or restore tap.
            if (restoring[0] &&
                resolution != Resolution.CHECKING) {
                restoring[0] = false;
                restoreMessage[0] = RestoreFeedback.message(
                    resolution,
                    adsCoordinator.purchasePending(),
                    adsCoordinator.isVip());
            }
            if (adsCoordinator.isVip()) {
                price.setText(tr(restoreMessage[0] == null
                    ? "已拥有永久 VIP"
                    : restoreMessage[0]));
                buy.setVisibility(View.GONE);
            } else {
                String p = adsCoordinator.purchasePrice();
                if (restoring[0]) p = tr("正在恢复购买…");
                else if (restoreMessage[0] != null) p = tr(restoreMessage[0]);
                else if (p == null) p = tr("商品暂不可用，请稍后重试。");
                price.setText(p);
                buy.setVisibility(View.VISIBLE);
                buy.setEnabled(adsCoordinator.isPurchaseReady());
            }
        };
        adsCoordinator.setBillingChanged(update);
        d.setOnDismissListener(dialog -> adsCoordinator.setBillingChanged(null));
        d.show();
        adsCoordinator.loadProducts();
        update.run();
    }

    /**
     * Allows ads at once if the age screen was passed earlier. Otherwise it shows AgeScreen, and a
     * non-null group allows ads and is remembered. result always receives the final decision.
     */
    void requestAdvertisingConsent(Consumer<Boolean> result) {
        if (adsCoordinator == null) {
            result.accept(false);
            return;
        }
        if (prefs.getBoolean("ageScreened", false)) {
            adsCoordinator.setAllowed(true);
            result.accept(true);
            return;
        }
        AgeScreen.show(this, group -> {
            boolean allowed = group != null;
            if (allowed) prefs.edit().putBoolean("ageScreened", true).apply();
            adsCoordinator.setAllowed(allowed);
            result.accept(allowed);
        });
    }

    void settings() {
        new GameSheets(this).settings();
    }

    void history() {
        if (loading) return;
        redraw = null;
        render();
        new GameSheets(this).history();
    }

    @Override protected void onResume() {
        super.onResume();
        if (adsCoordinator != null) {
            adsCoordinator.onResume();
            // The ads question is shown on each resume while ads are enabled and adsAsked is still
            // false.
            if (adsCoordinator.adsEnabled()
                && !prefs.getBoolean("adsAsked", false))
                new AlertDialog.Builder(this)
                    .setTitle(tr("广告与隐私"))
                    .setMessage(tr("免费版使用 Google AdMob 展示横幅广告。Google 可能处理设备信息、IP 地址及广告互动信息。你可以在设置中更改选择。"))
                    .setPositiveButton(tr("同意展示广告"),
                        (dialog, which) -> requestAdvertisingConsent(allowed -> {}))
                    .setNegativeButton(tr("暂不展示"),
                        (dialog, which) -> adsCoordinator.setAllowed(false))
                    .setCancelable(false).show();
        }
    }

    @Override protected void onPause() {
        if (adsCoordinator != null) adsCoordinator.onPause();
        super.onPause();
    }

    @Override protected void onStop() {
        // Cancels prefetching and drops any redraw or half-finished gesture, so the board starts
        // clean after the activity returns.
        cancelPrefetch();
        redraw = null;
        if (board != null) {
            board.corner = null;
            board.start = null;
            board.preview = null;
        }
        super.onStop();
    }

    /**
     * Rebuilds the view and restarts the prefetch that onStop cancelled, unless an issue is still
     * loading.
     */
    @Override protected void onStart() {
        super.onStart();
        if (store != null) {
            render();
            if (!tutorial && record != null && !loading)
                prefetch(difficulty);
        }
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts running tasks, and their UI posts also check isDestroyed before
        // touching state.
        if (adsCoordinator != null) adsCoordinator.close();
        cancelPrefetch();
        prefetchExecutor.shutdownNow();
        executor.shutdownNow();
        if (store != null) store.close();
        super.onDestroy();
    }
}
