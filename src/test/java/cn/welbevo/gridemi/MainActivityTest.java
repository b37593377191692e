/*
 * Drives MainActivity end to end under zh-CN by its shown texts, as a user would. find() searches
 * a popup, then dialogs newest first, then the activity. click() climbs from the text to the view
 * that takes the click, and drag() turns cell coordinates into touches at cell centres. Tests seed
 * the "settings" preferences and the Store before start(), so the activity opens on a known
 * record. They wait with until() where issuing, prefetching or hint searches finish on worker
 * threads. PUZZLE, a 4×4 with a single solution, is reused by BoardTest.
 */
package cn.welbevo.gridemi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the app offers, driven through MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class MainActivityTest {
    /**
     * A 4×4 puzzle with one solution: 2 at (0,0) and (0,3), 3 at (2,0), 9 at (2,2). The 3 and the 9
     * have one candidate each; each 2 has a second one, which blocks the solution.
     */
    static final String PUZZLE = "{\"id\":\"p4\",\"size\":4,\"clues\":["
        + "{\"cell\":{\"row\":0,\"column\":0},\"value\":2},{\"cell\":{\"row\":0,\"column\":3},\"value\":2},"
        + "{\"cell\":{\"row\":2,\"column\":0},\"value\":3},{\"cell\":{\"row\":2,\"column\":2},\"value\":9}],"
        + "\"solution\":[{\"top\":0,\"left\":0,\"bottom\":0,\"right\":1},{\"top\":0,\"left\":2,\"bottom\":0,\"right\":3},"
        + "{\"top\":1,\"left\":0,\"bottom\":3,\"right\":0},{\"top\":1,\"left\":1,\"bottom\":3,\"right\":3}]}";

    /**
     * Kept so that tests can pause, stop and destroy the activity and then start a fresh one on
     * the same saved data.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Builds the activity through setup and drains the looper, so that dialogs and views posted at
     * start are on screen.
     */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** A returning player: the tutorial done and the given puzzle current at its level. */
    MainActivity startWith(String puzzle, int level) throws Exception {
        seed(puzzle, level);
        return start();
    }

    /**
     * Marks the tutorial done, picks the level and saves one inProgress record of sequence 1
     * there, so start() opens straight on that puzzle. This Store is closed before the activity
     * opens its own.
     */
    static void seed(String puzzle, int level) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
            .putBoolean("tutorialCompleted", true).putInt("difficulty", level).commit();
        Store store = new Store(RuntimeEnvironment.getApplication());
        store.issue(null, record(puzzle, level, 1, "inProgress", 0), false, false);
        store.close();
    }

    /**
     * Builds a Store.Record from puzzle JSON with its level, sequence, status and played value.
     * Its other fields stay as Record creates them.
     */
    static Store.Record record(String puzzle, int level, int sequence, String status, long played) throws Exception {
        Store.Record r = new Store.Record();
        r.puzzle = Puzzle.parse(new JSONObject(puzzle));
        r.difficulty = level;
        r.sequence = sequence;
        r.status = status;
        r.played = played;
        return r;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until work from the app's worker threads has made done true. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds of 20 ms, about 10 seconds, draining the main looper each round so
        // that results posted by the workers are applied. If done is still false after that, the
        // assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Every view on screen, the newest window first: a popup, then dialogs, then the activity. */
    List<View> views() {
        List<View> out = new ArrayList<>();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) collect(popup.getContentView(), out);
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(dialogs);
        for (Dialog d : dialogs) if (d.isShowing()) collect(d.getWindow().getDecorView(), out);
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Walks depth first, adding each parent before its children.
     */
    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }

    /** A shown text, matched without the glyphs that lead it ("⚙    设置", "↶\n撤销", "✓   入门"). */
    TextView find(String text) {
        return find(text, 0);
    }

    TextView find(String text, int skip) {
        // The pattern strips a leading run of characters that are neither letters, numbers nor
        // "{". skip counts down only on shown texts that match, so skip = 1 returns the second
        // match.
        for (View v : views())
            if (v instanceof TextView t && t.isShown() && (t.getText().toString().equals(text)
                || t.getText().toString().replaceFirst("^[^\\p{L}\\p{N}{]+", "").equals(text)) && skip-- == 0)
                return t;
        return null;
    }

    void click(String text) {
        click(text, 0);
    }

    /** Clicks a text, or the row that holds it; skip passes over earlier texts that read the same. */
    void click(String text, int skip) {
        press(text, skip);
        idle();
    }

    /** Clicks as click does, without running the main looper after, so what the workers post waits. */
    void press(String text, int skip) {
        View v = find(text, skip);
        assertNotNull("not shown: " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View parent) v = parent;
        v.performClick();
    }

    /** Whether an alert with this message is showing. */
    static boolean alerted(String message) {
        // True when any showing AlertDialog has exactly this message.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog a && a.isShowing() && message.equals(String.valueOf(shadowOf(a).getMessage())))
                return true;
        return false;
    }

    AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at. The result is null when that dialog is not an
        // AlertDialog or is no longer showing.
        return d instanceof AlertDialog a && a.isShowing() ? a : null;
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.board.dispatchTouchEvent(e);
        e.recycle();
    }

    float cell() {
        // Pixels per cell, taken from the board's width. drag uses this value for both axes.
        return activity.board.getWidth() / (float) activity.board.puzzle.size;
    }

    /** Drags across the board from one cell to another; the same cell twice is a tap. */
    void drag(int r1, int c1, int r2, int c2) {
        float cell = cell();
        // Each touch lands on a cell's centre. With 100 px cells, row 2, column 1 is at x 150, y
        // 250.
        touch(MotionEvent.ACTION_DOWN, (c1 + .5f) * cell, (r1 + .5f) * cell);
        touch(MotionEvent.ACTION_MOVE, (c2 + .5f) * cell, (r2 + .5f) * cell);
        touch(MotionEvent.ACTION_UP, (c2 + .5f) * cell, (r2 + .5f) * cell);
        idle();
    }

    void solve() {
        // Drags each solution region from its top-left cell to its bottom-right one, going over a
        // copy of the list.
        for (Puzzle.Region r : new ArrayList<>(activity.puzzle().solution)) drag(r.t, r.l, r.b, r.r);
    }

    @Test public void tutorial() throws Exception {
        start();
        // A new player starts in the tutorial, on a 3×3 board that takes no input until the first
        // step is passed.
        assertTrue(activity.tutorial);
        assertEquals(3, activity.board.puzzle.size);
        assertNotNull(find("每个数字表示它所在矩形的面积。"));
        assertTrue(activity.board.disabled);
        click("下一步");
        drag(0, 0, 0, 2);
        assertEquals(1, activity.tutorialRegions.size());
        assertNotNull(find("继续填满剩下的行，完成棋盘。"));
        drag(1, 0, 1, 2);
        // A row can also be dragged from right to left.
        drag(2, 2, 2, 0);
        assertNotNull(find("做得好！棋盘已填满。"));
        click("开始游戏");
        assertFalse(activity.tutorial);
        // Starting the game issues the puzzle on a worker, so the test waits for the first record:
        // level 0, sequence 1.
        until(() -> activity.record != null);
        assertEquals(0, activity.record.difficulty);
        assertEquals(1, activity.record.sequence);
    }

    @Test public void skipTutorial() throws Exception {
        start();
        click("跳过教学");
        until(() -> activity.record != null);
        // Skipping stores tutorialCompleted and also issues a first puzzle.
        assertTrue(activity.prefs.getBoolean("tutorialCompleted", false));
        assertNotNull(find("让每个数字找到它的方格"));
    }

    @Test public void issueGeneratedThenCached() throws Exception {
        start();
        click("跳过教学");
        until(() -> activity.record != null);
        Puzzle first = activity.record.puzzle;
        // A generated puzzle's size lies within the level-0 range of Puzzle.SIZES. Solving it with
        // no regions placed finds exactly one solution.
        assertTrue(first.size >= Puzzle.SIZES[0][0] && first.size <= Puzzle.SIZES[0][1]);
        assertEquals(1, first.solve(Collections.emptyList()).count);
        // The prefetch fills the cache; the next puzzle issued is the cached one.
        until(() -> activity.store.cached(0) != null);
        String cached = activity.store.cached(0).id;
        solve();
        click("下一题");
        until(() -> activity.record.sequence == 2);
        // The cached puzzle, not a new one, becomes sequence 2.
        assertEquals(cached, activity.record.puzzle.id);
    }

    @Test public void retryWhenNoPuzzleComes() throws Exception {
        start();
        // A worker whose thread is interrupted generates nothing and can prove no backup puzzle.
        ExecutorService working = activity.executor;
        // Each worker thread is interrupted before it runs its task, so issuing yields nothing.
        activity.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override protected void beforeExecute(Thread t, Runnable r) { t.interrupt(); }
        };
        click("跳过教学");
        until(() -> !activity.loading);
        assertNull(activity.record);
        // Loading ends with no record and with this alert.
        assertTrue(alerted("暂时无法准备新题，请重试。当前进度未改变。"));
        // The interrupting executor is shut down before the original is restored for the retry.
        activity.executor.shutdownNow();
        activity.executor = working;
        click("重试");
        until(() -> activity.record != null);
    }

    @Test public void placeByDragAndRefuseWrong() throws Exception {
        startWith(PUZZLE, 0);
        // The rectangle (0,0)-(0,1) matches the clue 2 at (0,0) and is placed.
        drag(0, 0, 0, 1);
        assertEquals(1, activity.regions().size());
        // Cells (1,1) and (1,2) hold no number, so this rectangle is refused and the rule message
        // shows.
        drag(1, 1, 1, 2);
        assertEquals(1, activity.regions().size());
        assertNotNull(find("每个矩形需要包含一个数字，面积与数字相同，且不能重叠。"));
        // Saved as the user places it.
        assertEquals(1, activity.store.current(0).regions.size());
    }

    @Test public void cornerMode() throws Exception {
        startWith(PUZZLE, 0);
        // Switches to corner selection through the settings sheet.
        click("•••");
        click("设置");
        click("矩形选择方式");
        click("双角点选");
        click("关闭");
        assertTrue(activity.board.corners);
        drag(0, 0, 0, 0);
        // The first tap marks a corner and asks for the second. Cancelling then clears the corner.
        assertNotNull(find("已选择第一个角"));
        click("取消");
        assertNull(activity.board.corner);
        drag(0, 3, 0, 3);
        // Confirming the single cell (0,3) as a rectangle is refused, because its area of 1 does
        // not match the clue 2.
        click("确认单格");
        assertTrue(activity.regions().isEmpty());
        assertNotNull(find("每个矩形需要包含一个数字，面积与数字相同，且不能重叠。"));
        drag(0, 3, 0, 3);
        drag(0, 2, 0, 2);
        // Two corner taps, right cell first, give the rectangle (0,2)-(0,3) with its sides in
        // order.
        assertEquals(List.of(new Puzzle.Region(0, 2, 0, 3)), activity.regions());
    }

    @Test public void editRectangle() throws Exception {
        startWith(PUZZLE, 0);
        // A vertical rectangle of two cells is placed for the clue 2 at (0,0), then tapped to
        // select it.
        drag(0, 0, 1, 0);
        drag(0, 0, 0, 0);
        click("重画矩形");
        assertNotNull(find("重新框选矩形  ·  取消重画"));
        drag(0, 0, 0, 1);
        // The redrawn rectangle replaces the selected one instead of being added beside it.
        assertEquals(List.of(new Puzzle.Region(0, 0, 0, 1)), activity.regions());
        drag(0, 1, 0, 1);
        // A tap selects (0,0)-(0,1), and clearing removes it.
        click("清除矩形");
        assertTrue(activity.regions().isEmpty());
    }

    @Test public void undoRedo() throws Exception {
        startWith(PUZZLE, 0);
        // Undo takes back one placement at a time. Redo restores both, and the store follows.
        drag(0, 0, 0, 1);
        drag(0, 2, 0, 3);
        click("撤销");
        assertEquals(List.of(new Puzzle.Region(0, 0, 0, 1)), activity.regions());
        click("撤销");
        assertTrue(activity.regions().isEmpty());
        click("重做");
        click("重做");
        assertEquals(2, activity.regions().size());
        assertEquals(2, activity.store.current(0).regions.size());
    }

    @Test public void hint() throws Exception {
        startWith(PUZZLE, 0);
        click("提示");
        // The hint search runs on a worker. Its first stage highlights the clue 3 at row 2, column
        // 0 and marks the record's hintUsed.
        until(() -> activity.hintStage == 1);
        assertEquals(2, activity.board.hint.r);
        assertEquals(0, activity.board.hint.c);
        assertNotNull(find("看看高亮的数字。"));
        assertTrue(activity.record.hintUsed);
        click("提示");
        assertNotNull(find("数字 3 根据面积、棋盘边界及每个矩形只能有一个数字，只能组成 1 个矩形。再点提示可填入。"));
        click("提示");
        // The third stage places the one rectangle the clue 3 can have: rows 1 to 3 of column 0.
        assertEquals(List.of(new Puzzle.Region(1, 0, 3, 0)), activity.regions());
        click("提示");
        // A fourth press starts over at stage 1. Closing the hint resets the stage to 0 and
        // removes the highlight.
        until(() -> activity.hintStage == 1);
        click("关闭提示");
        assertEquals(0, activity.hintStage);
        assertNull(activity.board.hint);
    }

    @Test public void hintMessages() throws Exception {
        startWith(PUZZLE, 0);
        // The rectangle (0,0)-(1,0) differs from the solution's (0,0)-(0,1), so the hint reports
        // that the layout cannot be completed.
        drag(0, 0, 1, 0);
        click("提示");
        until(() -> find("当前布局无法完成，请检查已填区域。") != null);
        // The activity is destroyed before the next one starts on the new seed.
        controller.pause().stop().destroy();
        // Two clues of 2 in a 2×2 grid: two layouts, no single forced step.
        startWith("{\"id\":\"two\",\"size\":2,\"clues\":[{\"cell\":{\"row\":0,\"column\":0},\"value\":2},"
            + "{\"cell\":{\"row\":1,\"column\":1},\"value\":2}]}", 1);
        click("提示");
        until(() -> find("暂时没有可解释的确定步骤，请检查当前布局。") != null);
    }

    @Test public void completeAndCelebrate() throws Exception {
        startWith(PUZZLE, 0);
        solve();
        // Solving marks the record completed in the store at once. It also shows the celebration
        // with its Confetti view.
        assertEquals("completed", activity.store.current(0).status);
        assertTrue(activity.celebrationDialog instanceof CelebrationDialog);
        assertTrue(activity.celebrationDialog.isShowing());
        assertTrue(views().stream().anyMatch(v -> v instanceof CelebrationDialog.Confetti));
        click("欣赏棋盘");
        // Dismissing the celebration clears the field and leaves the finished board on screen.
        assertNull(activity.celebrationDialog);
        assertNotNull(find("完成啦"));
        click("下一题");
        // The next puzzle is sequence 2 and is in progress.
        until(() -> activity.record.sequence == 2);
        assertEquals("inProgress", activity.record.status);
    }

    @Test public void chooseLevel() throws Exception {
        startWith(PUZZLE, 0);
        // The level button reads the level name, a line break, and then the puzzle number.
        click("入门 ⌄\n第 1 题");
        click("普通");
        // Choosing level 2 issues that level's first puzzle, with a size at least the level's
        // minimum in Puzzle.SIZES.
        until(() -> activity.record.difficulty == 2);
        assertEquals(1, activity.record.sequence);
        assertTrue(activity.record.puzzle.size >= Puzzle.SIZES[2][0]);
        assertNotNull(find("普通 ⌄\n第 1 题"));
        click("普通 ⌄\n第 1 题");
        click("入门");
        // Back at level 0, the saved p4 is current again as soon as the click is handled. The
        // level is stored as 0.
        assertEquals("p4", activity.record.puzzle.id);
        assertEquals(0, activity.prefs.getInt("difficulty", -1));
    }

    @Test public void moreMenu() throws Exception {
        startWith(PUZZLE, 0);
        drag(0, 0, 0, 1);
        click("•••");
        click("重新开始本题");
        // Restarting a board that holds a rectangle asks first, and this second click confirms.
        click("重新开始");
        assertTrue(activity.regions().isEmpty());
        // An empty board restarts without asking.
        click("•••");
        click("重新开始本题");
        // With an empty board there is no confirmation to find.
        assertNull(find("重新开始"));
        click("•••");
        click("跳过本题");
        // Skipping asks too. The second click confirms it, a sequence 2 is issued, and the third
        // entry of store.counts() becomes 1.
        click("跳过本题");
        until(() -> activity.record.sequence == 2);
        assertEquals(1, activity.store.counts()[2]);
        assertEquals("skipped", activity.store.page(0, "skipped", 0, 30).get(0).status);
        click("•••");
        click("设置");
        // The settings item opens a GameSheets.Sheet.
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameSheets.Sheet);
    }

    @Test public void settings() throws Exception {
        startWith(PUZZLE, 0);
        click("•••");
        click("设置");
        // The prefs below are read with a default of true and come back false, so one click on
        // each switch turns it off.
        click("游戏音效");
        click("触觉反馈");
        click("动画效果");
        click("格子边线");
        click("外观主题");
        // Picking this theme stores theme 1.
        click("晴空奶蓝");
        assertFalse(activity.prefs.getBoolean("soundEnabled", true));
        assertFalse(activity.prefs.getBoolean("hapticsEnabled", true));
        assertFalse(activity.prefs.getBoolean("animationsEnabled", true));
        assertEquals(1, activity.prefs.getInt("theme", 0));
        click("关于游戏");
        assertNotNull(find("版本 1.0.1"));
        click("隐私政策");
        // The privacy page opens through an Intent that carries its address.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://studio.example/products/gridemi/privacy/android/", page.getDataString());
        click("设置");
        click("重新查看新手教学");
        assertTrue(activity.tutorial);
        // The replayed tutorial keeps the grid switched off and draws with activity.base[1].
        assertFalse(activity.board.grid);
        assertEquals(activity.base[1], activity.board.colors[0]);
    }

    @Test public void languageEnglish() throws Exception {
        startWith(PUZZLE, 0);
        click("•••");
        click("设置");
        // skip 1 passes the first shown "语言" and clicks the second.
        click("语言", 1);
        click("English");
        assertNotNull(find("Settings"));
        click("Close");
        // The sheet and the main screen both switch to English as soon as the choice is made.
        assertNotNull(find("Give every number its rectangle"));
        assertNotNull(find("Each rectangle holds exactly one number"));
        assertNotNull(find("Beginner ⌄\nPuzzle 1"));
        assertNotNull(find("Undo"));
    }

    @Test public void history() throws Exception {
        // No level is written here. Every seeded record below is level 0.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
            .putBoolean("tutorialCompleted", true).commit();
        Store seed = new Store(RuntimeEnvironment.getApplication());
        // Thirty skipped, one completed, then the current one; the skipped ones differ in a clue.
        for (int i = 1; i <= 32; i++) {
            // Sequences 1 to 30 are skipped, 31 is completed and 32 is current. played grows with
            // the sequence, 1000 per step.
            String status = i <= 30 ? "skipped" : i == 31 ? "completed" : "inProgress";
            Store.Record r = record(PUZZLE.replace("p4", "h" + i), 0, i, status, 1000L * i);
            // The completed record holds its solution as regions.
            if (i == 31) r.regions = new ArrayList<>(r.puzzle.solution);
            else r.puzzle.clues.add(new Puzzle.Clue(3, 3, 100 + i));
            seed.issue(null, r, false, false);
        }
        seed.close();
        start();
        click("◷");
        assertNotNull(find("32"));
        GameSheets.Sheet sheet = (GameSheets.Sheet) ShadowDialog.getLatestDialog();
        ScrollView scroll = (ScrollView) sheet.body.getParent();
        // The sheet lists 30 rows at first. Scrolling to the bottom loads the remaining 2.
        assertEquals(30, rows(sheet));
        scroll.scrollTo(0, 100000);
        idle();
        assertEquals(32, rows(sheet));
        click("状态");
        click("已完成");
        // Filtering by status leaves the one completed record.
        assertEquals(1, rows(sheet));
        click("入门 · 第 31 题");
        // Opening a completed record starts a "view" session, a skipped one starts "revisit", and
        // the current one starts "main".
        assertEquals("view", activity.session);
        assertNotNull(find("已完成题目"));
        click("◷");
        click("入门 · 第 30 题");
        assertEquals("revisit", activity.session);
        click("◷");
        click("入门 · 第 32 题");
        assertEquals("main", activity.session);
    }

    /** History rows: the items that open a record. */
    int rows(GameSheets.Sheet sheet) {
        List<View> all = new ArrayList<>();
        collect(sheet.body, all);
        int n = 0;
        for (View v : all)
            if (v instanceof TextView t && t.getText().toString().startsWith("入门 · 第")) n++;
        return n;
    }

    /** The 4×4 puzzle solved, then opened again from the history: the view session. */
    void viewSolvedFromHistory() throws Exception {
        startWith(PUZZLE, 0);
        solve();
        click("欣赏棋盘");
        click("◷");
        click("入门 · 第 1 题");
    }

    @Test public void replay() throws Exception {
        viewSolvedFromHistory();
        // The solved puzzle, reopened from the history, is in a "view" session.
        assertEquals("view", activity.session);
        click("重新挑战");
        // Replay asks first; this second click confirms, and the board starts empty.
        click("重新挑战");
        assertEquals("replay", activity.session);
        assertTrue(activity.regions().isEmpty());
        drag(0, 0, 0, 1);
        // Placements made during replay go to the record's replay list, and the record stays
        // completed.
        assertEquals(1, activity.store.current(0).replay.size());
        assertEquals("completed", activity.store.current(0).status);
        click("•••");
        click("返回当前题");
        assertEquals("main", activity.session);
        // Returning shows the main session's four solved rectangles again.
        assertEquals(4, activity.regions().size());
    }

    @Test public void returnWhileHintOrIssueRuns() throws Exception {
        viewSolvedFromHistory();
        // Another level's puzzle is being issued when the player returns: its result is dropped
        // and loading ends.
        click("入门 ⌄\n第 1 题");
        // press does not drain the looper, so the level-2 issue is still pending when the return
        // is clicked.
        press("普通", 0);
        click("返回当前题");
        until(() -> !activity.loading);
        assertEquals("p4", activity.record.puzzle.id);
        // No level-2 record was stored.
        assertNull(activity.store.current(2));
        // The same for a hint still searching in a replay.
        click("◷");
        click("入门 · 第 1 题");
        click("重新挑战");
        click("重新挑战");
        // Here a hint search in a replay is still running when the player returns.
        press("提示", 0);
        click("返回当前题");
        until(() -> !activity.loading);
        assertEquals("main", activity.session);
    }

    @Test public void pinchZoom() throws Exception {
        startWith(PUZZLE, 0);
        float w = activity.board.getWidth();
        // The fingers spread from 0.2 w apart to 0.6 w apart, three times the distance. The
        // board's scale ends above 1.5.
        pinch(w * .4f, w * .6f, w * .2f, w * .8f);
        assertTrue(activity.board.scale > 1.5f);
        // The scale is saved with the record.
        assertEquals(activity.board.scale, activity.store.current(0).scale, 1e-4);
        assertNotNull(find("恢复全局视图"));
        controller.pause().stop().destroy();
        start();
        // A new activity restores the saved scale. Resetting the view sets both the board and the
        // record back to 1.
        assertTrue(activity.board.scale > 1.5f);
        click("恢复全局视图");
        assertEquals(1f, activity.board.scale, 0);
        assertEquals(1f, activity.store.current(0).scale, 0);
    }

    void pinch(float from1, float from2, float to1, float to2) {
        float y = activity.board.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[0].id = 0;
        p[1].id = 1;
        send(now, MotionEvent.ACTION_DOWN, 1, p, from1, from2, y);
        // POINTER_DOWN, with pointer index 1 shifted into the action, adds the second finger.
        // POINTER_UP below lifts it before the last UP.
        send(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, p, from1, from2, y);
        send(now, MotionEvent.ACTION_MOVE, 2, p, to1, to2, y);
        send(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, p, to1, to2, y);
        send(now, MotionEvent.ACTION_UP, 1, p, to1, to2, y);
        idle();
    }

    void send(long now, int action, int count, MotionEvent.PointerProperties[] p, float x1, float x2, float y) {
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = x1;
        c[0].y = y;
        c[1].x = x2;
        c[1].y = y;
        // Only the first count pointers of p and c are used, so the one-finger DOWN and UP carry
        // just x1.
        MotionEvent e = MotionEvent.obtain(now, now, action, count, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.board.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test public void progressComesBack() throws Exception {
        startWith(PUZZLE, 0);
        drag(0, 0, 0, 1);
        controller.pause().stop().destroy();
        start();
        assertEquals(List.of(new Puzzle.Region(0, 0, 0, 1)), activity.regions());
        assertEquals("p4", activity.record.puzzle.id);
    }

    @Test public void unreadableStoreClearsNothing() throws Exception {
        // Before start, a database file is made with version 9 and a single table, kept, holding
        // one row.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("game.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE kept(value TEXT)");
        db.execSQL("INSERT INTO kept VALUES('mine')");
        db.setVersion(9);
        db.close();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
            .putBoolean("tutorialCompleted", true).commit();
        start();
        // The app reports that it cannot read the save. The file keeps both its version and its
        // row.
        assertTrue(alerted("无法读取本地存档。现有数据不会被清除。"));
        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(9, db.getVersion());
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "kept"));
        db.close();
    }

    @Test public void adsConsentAgeAndBanner() throws Exception {
        startWith(PUZZLE, 0);
        // The first dialog asks for ad consent. Accepting it opens the birth-date dialog.
        AlertDialog consent = alert();
        assertEquals("广告与隐私", shadowOf(consent).getTitle().toString());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog age = alert();
        assertEquals("出生日期", shadowOf(age).getTitle().toString());
        List<View> fields = new ArrayList<>();
        collect(age.getWindow().getDecorView(), fields);
        // Only the three EditTexts are kept, in view order: year, month, day.
        fields.removeIf(v -> !(v instanceof EditText));
        ((EditText) fields.get(0)).setText("2001");
        ((EditText) fields.get(1)).setText("2");
        ((EditText) fields.get(2)).setText("30");
        age.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Day 30 of month 2 is not a date, so the dialog stays open. Day 28, below, is accepted.
        assertTrue(age.isShowing());
        ((EditText) fields.get(2)).setText("28");
        age.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(age.isShowing());
        // The age screen is stored and ads are allowed. The banner's container holds an AdView and
        // sits in activity.root.
        assertTrue(activity.prefs.getBoolean("ageScreened", false));
        assertTrue(activity.adsCoordinator.isAllowed());
        ViewGroup slot = activity.adsCoordinator.getBannerContainer();
        assertTrue(slot.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals(activity.root, slot.getParent());
        // Hidden while the celebration shows.
        solve();
        assertEquals(View.INVISIBLE, slot.getVisibility());
        click("欣赏棋盘");
        // Dismissing the celebration shows the banner again.
        assertEquals(View.VISIBLE, slot.getVisibility());
        // The settings then offer the ad privacy options.
        click("•••");
        click("设置");
        click("广告隐私选项");
        // Opening the ad privacy options leaves the banner visible.
        assertEquals(View.VISIBLE, slot.getVisibility());
    }

    @Test public void declineAds() throws Exception {
        startWith(PUZZLE, 0);
        // Declining stores adsAsked, keeps ads off and loads no banner.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.adsCoordinator.isAllowed());
        assertTrue(activity.prefs.getBoolean("adsAsked", false));
        assertEquals(0, activity.adsCoordinator.getBannerContainer().getChildCount());
        // The settings' switch asks again, through the age screen.
        click("•••");
        click("设置");
        click("允许展示广告");
        // The switch goes through the birth-date dialog again.
        assertEquals("出生日期", shadowOf(alert()).getTitle().toString());
    }

    @Test public void soundsAndHaptics() throws Exception {
        AtomicInteger started = new AtomicInteger();
        // Every media source is reported as 100 ms long, and each created player is counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> started.incrementAndGet());
        startWith(PUZZLE, 0);
        drag(0, 0, 0, 1);
        // One placement plays one sound and performs CONFIRM haptic feedback on the board.
        assertEquals(1, started.get());
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(activity.board).lastHapticFeedbackPerformed());
        click("•••");
        click("设置");
        click("游戏音效");
        click("触觉反馈");
        click("关闭");
        drag(0, 2, 0, 3);
        // With sound and haptics turned off, another placement creates no player, and the board
        // reports no haptic feedback.
        assertEquals(1, started.get());
        assertEquals(-1, shadowOf(activity.board).lastHapticFeedbackPerformed());
    }
}
