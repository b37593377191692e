/*
 * Tests Board's touch rules on an 800×800 board over an 8×8 puzzle, so each cell is 100 px at
 * scale 1. cell() maps a point to a cell under the viewport set by setViewport. gesture() sends a
 * down, one move and an up. The listener writes every select and place into heard as the region's
 * top, left, bottom and right.
 */
package cn.welbevo.gridemi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The board's touch rules: a point mapped to a cell under zoom and pan, tap against drag, corners. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    final List<String> heard = new ArrayList<>();
    final Board board;

    public BoardTest() throws Exception {
        Puzzle p = Puzzle.parse(new JSONObject(MainActivityTest.PUZZLE));
        // The size is changed to 8 so that cells are 100 px. The board starts with one region over
        // cells (0,0) and (0,1).
        p.size = 8;
        board = new Board(RuntimeEnvironment.getApplication(), p, new ArrayList<>(List.of(new Puzzle.Region(0, 0, 0, 1))),
            new Board.Listener() {
                @Override public void place(Puzzle.Region r) { heard.add("place " + r.t + r.l + r.b + r.r); }
                @Override public void select(Puzzle.Region r) { heard.add("select " + r.t + r.l + r.b + r.r); }
                @Override public void viewport(float s, float x, float y) { heard.add("viewport"); }
            });
        board.colors = new int[6];
        board.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), 0);
        board.layout(0, 0, 800, 800);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        board.onTouchEvent(e);
        e.recycle();
    }

    void gesture(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    @Test public void touchToCellUnderZoomAndPan() {
        // At scale 1, the point (650, 350) falls in column 6, row 3.
        assertCell(3, 6, board.cell(650, 350));
        board.setViewport(2, 0, 0);
        // Zoom 2 works about the centre: 600 maps to 400 + (600 − 400) / 2 = 500, which is cell 5
        // on both axes.
        assertCell(5, 5, board.cell(600, 600));
        board.setViewport(2, .25f, -.25f);
        // The pan shifts the result by one cell, to row 6 and column 4.
        assertCell(6, 4, board.cell(600, 600));
        // Points far outside the board clamp to the nearest edge cells.
        assertCell(0, 7, board.cell(5000, -5000));
    }

    static void assertCell(int r, int c, Puzzle.Cell cell) {
        assertEquals(r + "," + c, cell.r + "," + cell.c);
    }

    @Test public void tapSelectsDragPlaces() {
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // A move of 11 dp still counts as a tap: it selects the region holding cell (0,1).
        gesture(150, 50, 150 + 11 * density, 50);
        // A drag from cell (0,1), inside the existing region, to (0,4) is heard as neither a
        // select nor a place.
        gesture(150, 50, 450, 50);
        // From row 1, column 2 to row 2, column 4, the drag is placed as 1224.
        gesture(250, 150, 450, 250);
        board.disabled = true;
        // A disabled board ignores the same drag.
        gesture(250, 150, 450, 250);
        assertEquals(List.of("select 0001", "place 1224"), heard);
    }

    @Test public void cornersMarkedByTwoTaps() {
        board.corners = true;
        // One tap marks cell (1,2) as the first corner, and the same tap again clears it.
        gesture(250, 150, 250, 150);
        assertCell(1, 2, board.corner);
        gesture(250, 150, 250, 150);
        assertNull(board.corner);
        gesture(250, 150, 250, 150);
        // Taps at (1,2) and then (3,4) place that rectangle.
        gesture(450, 350, 450, 350);
        gesture(650, 350, 750, 350); // a drag marks nothing in corner mode
        assertEquals(List.of("place 1234"), heard);
    }
}
