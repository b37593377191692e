package cn.welbevo.gridemi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The app's jobs (../shared/JOBS.md 1–16), driven through MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until work from the app's worker threads has made done true. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Every view of the activity's window and of each dialog that is showing. */
    List<View> views() {
        List<View> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }

    TextView find(String text) {
        for (View v : views())
            if (v instanceof TextView t && t.isShown() && t.getText().toString().equals(text)) return t;
        return null;
    }

    void click(String text) {
        TextView t = find(text);
        assertNotNull("no " + text, t);
        t.performClick();
        idle();
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.board.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags across the board from one cell to another. */
    void drag(int r1, int c1, int r2, int c2) {
        float cell = activity.board.getWidth() / (float) activity.board.puzzle.size;
        touch(MotionEvent.ACTION_DOWN, (c1 + .5f) * cell, (r1 + .5f) * cell);
        touch(MotionEvent.ACTION_MOVE, (c2 + .5f) * cell, (r2 + .5f) * cell);
        touch(MotionEvent.ACTION_UP, (c2 + .5f) * cell, (r2 + .5f) * cell);
        idle();
    }

    @Test public void job1Tutorial() throws Exception {
        start();
        assertTrue(activity.tutorial);
        assertEquals(3, activity.board.puzzle.size);
        assertNotNull(find("每个数字表示它所在矩形的面积。"));
        click("下一步");
        drag(0, 0, 0, 2);
        assertEquals(1, activity.tutorialRegions.size());
        assertNotNull(find("继续填满剩下的行，完成棋盘。"));
        drag(1, 0, 1, 2);
        drag(2, 2, 2, 0);
        click("开始游戏");
        assertFalse(activity.tutorial);
        until(() -> activity.record != null);
        assertEquals(0, activity.record.difficulty);
        assertEquals(1, activity.record.sequence);
    }
}
