/*
 * A square custom view that draws a puzzle board under a zoom from 1 to 4 and a pan. It fills each
 * region with a palette colour, giving neighbours different colours while the palette lasts, then
 * draws the drag preview, a pending corner, grid lines, a hint outline and the clue numbers. One
 * finger dragged from a free cell previews a rectangle and hands it to the listener on release. A
 * tap on a region selects it, and corner mode takes two taps as opposite corners. Two fingers
 * pinch and pan, and the final viewport is reported when they lift; onStateChanged runs after most
 * gesture state changes.
 */
package cn.welbevo.gridemi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import cn.welbevo.gridemi.Puzzle.Cell;
import cn.welbevo.gridemi.Puzzle.Clue;
import cn.welbevo.gridemi.Puzzle.Region;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Board extends View {
    /**
     * place only reports a rectangle and never adds it to regions; the caller must update the list
     * and redraw.
     */
    interface Listener { void place(Region region); void select(Region region); void viewport(float scale, float x, float y); }

    /**
     * regions is read through this reference on every draw and touch, so the caller's edits show
     * after invalidate.
     */
    Puzzle puzzle; List<Region> regions; final Listener listener; Cell start, hint; Region preview;
    /**
     * colors must be set and non-empty before the first draw, or the palette lookup fails.
     * disabled blocks placing and selecting but not zoom. corners switches placement to two taps.
     */
    int[] colors; boolean corners, disabled, grid = true; Cell corner;
    /**
     * x and y are pan offsets as fractions of the board side; the origin fields are snapshots
     * taken when a two-finger gesture starts.
     */
    float scale = 1f, x, y, originScale, originX, originY, originCX, originCY, originDist;
    boolean multi; float downX, downY; Runnable onStateChanged = () -> {};
    /**
     * One Paint is shared by all drawing, so each stroke pass sets the style back to FILL
     * afterwards.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    final int ink = Color.rgb(48,99,82);

    Board(Context context, Puzzle puzzle, List<Region> regions, Listener listener) {
        super(context); this.puzzle=puzzle; this.regions=regions; this.listener=listener;
        setContentDescription(context instanceof MainActivity activity ? activity.tr("数字棋盘") : "数字棋盘");
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setViewport(float newScale, float newX, float newY) { scale=newScale; x=newX; y=newY; invalidate(); }
    /**
     * The height spec is ignored, so the view is always as tall as it is wide.
     */
    @Override protected void onMeasure(int w, int h) { int s=MeasureSpec.getSize(w); setMeasuredDimension(s,s); }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c); float side=getWidth(), cell=side/puzzle.size;
        c.save();
        Path clip = new Path();
        clip.addRoundRect(0, 0, side, side, 16f, 16f, Path.Direction.CW);
        c.clipPath(clip);
        c.drawColor(Color.argb(180, 255, 255, 255));
        // Scales around the board centre, then shifts by x and y times the side. For example, with
        // side 400, scale 2 and x = 0.25, the centre moves to 300.
        c.translate(side/2f+x*side, side/2f+y*side); c.scale(scale,scale); c.translate(-side/2f,-side/2f);
        List<Region> ordered = new ArrayList<>(regions);
        // Sorting by top, left, bottom and right makes colour choice independent of list order, so
        // colours stay stable between redraws.
        ordered.sort(Comparator.comparingInt((Region region) -> region.t)
                .thenComparingInt(region -> region.l)
                .thenComparingInt(region -> region.b)
                .thenComparingInt(region -> region.r));
        // Greedy colouring: each region takes the lowest colour not used by an edge-adjacent region.
        Map<Region, Integer> colorIndices = new HashMap<>();
        for (Region region : ordered) {
            Set<Integer> used = new HashSet<>();
            for (Region other : colorIndices.keySet()) {
                // Two regions are adjacent only when they share an edge. For example, columns 0–1
                // and 2–3 touch because 1 + 1 == 2, and they count when their rows overlap.
                // Regions that meet only at a corner do not count.
                boolean horizontal = region.r + 1 == other.l || other.r + 1 == region.l;
                boolean overlapsY = Math.max(region.t, other.t) <= Math.min(region.b, other.b);
                boolean vertical = region.b + 1 == other.t || other.b + 1 == region.t;
                boolean overlapsX = Math.max(region.l, other.l) <= Math.min(region.r, other.r);
                if ((horizontal && overlapsY) || (vertical && overlapsX)) used.add(colorIndices.get(other));
            }
            int colorIndex = 0;
            while (used.contains(colorIndex) && colorIndex < colors.length - 1) colorIndex++;
            colorIndices.put(region, colorIndex);
            drawRegion(c,region,cell,colors[colorIndex],false);
        }
        if (preview!=null) drawRegion(c,preview,cell,Color.argb(35,48,99,82),false);
        if (corner!=null) drawRegion(c, Region.between(corner,corner),cell,Color.argb(50,48,99,82),false);
        if (grid) {
            p.setColor(Color.argb(46,48,99,82)); p.setStrokeWidth(1f);
            for(int i=0;i<=puzzle.size;i++){ float v=i*cell; c.drawLine(v,0,v,side,p); c.drawLine(0,v,side,v,p); }
        }
        if (hint!=null) { p.setColor(ink); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); c.drawRoundRect(hint.c*cell+4,hint.r*cell+4,(hint.c+1)*cell-4,(hint.r+1)*cell-4,8,8,p); p.setStyle(Paint.Style.FILL); }
        p.setColor(ink); p.setTypeface(Typeface.create("sans-serif-rounded",Typeface.BOLD));
        // Digits are 44% of the cell height, capped at 28 scaled pixels.
        p.setTextSize(Math.min(cell*0.44f,28*getResources().getDisplayMetrics().scaledDensity)); p.setTextAlign(Paint.Align.CENTER);
        for(Clue clue:puzzle.clues) {
            // Subtracting half of ascent plus descent centres the digits vertically in the cell.
            c.drawText(""+clue.value,(clue.cell.c+.5f)*cell,(clue.cell.r+.5f)*cell-(p.ascent()+p.descent())/2f,p);
        }
        // The canvas is restored before the frame is drawn, so the outer border ignores zoom and
        // pan.
        c.restore();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        p.setColor(Color.argb(77,48,99,82));
        c.drawRoundRect(1, 1, side - 1, side - 1, 16f, 16f, p);
        p.setStyle(Paint.Style.FILL);
    }

    void drawRegion(Canvas c, Region region, float cell, int color, boolean mono) {
        p.setStyle(Paint.Style.FILL); p.setColor(color);
        // The 1-pixel inset leaves a visible gap between neighbouring regions.
        c.drawRect(region.l*cell+1,region.t*cell+1,(region.r+1)*cell-1,(region.b+1)*cell-1,p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(Color.argb(107,48,99,82));
        c.drawRect(region.l*cell+1,region.t*cell+1,(region.r+1)*cell-1,(region.b+1)*cell-1,p);
        p.setStyle(Paint.Style.FILL);
    }

    // Maps a touch point to the board cell under it, undoing the current zoom and pan.
    Cell cell(float px, float py) {
        float side=getWidth(), cellSize=side/puzzle.size, center=side/2f;
        // Reverses the transform used in onDraw. For example, with side 400, scale 2 and no pan, a
        // touch at x = 300 gives offsetX = 100, then 100/2 + 200 = 250, which is column 5 when
        // each cell is 50 wide.
        float offsetX=px-center-x*side, offsetY=py-center-y*side; float cx=offsetX/scale+center, cy=offsetY/scale+center;
        // Touches outside the board are clamped to the nearest edge cell.
        int row=Math.max(0,Math.min(puzzle.size-1,(int)Math.floor(cy/cellSize)));
        int column=Math.max(0,Math.min(puzzle.size-1,(int)Math.floor(cx/cellSize)));
        return new Cell(row, column);
    }

    /**
     * Requires at least two pointers in the event.
     */
    float dist(MotionEvent e) { float dx=e.getX(0)-e.getX(1); float dy=e.getY(0)-e.getY(1); return (float)Math.hypot(dx,dy); }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // The down position is kept for the tap-distance check on release.
        switch(e.getActionMasked()){ case MotionEvent.ACTION_DOWN: downX=e.getX(); downY=e.getY(); start=cell(downX,downY); multi=false; return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger clears the drag and leaves multi true, so lifting the fingers
                // places nothing.
                if(e.getPointerCount()>2){ multi=true; start=null; preview=null; corner=null; onStateChanged.run(); invalidate(); return true; }
                // originDist is at least 1 so the later pinch ratio never divides by zero.
                if(e.getPointerCount()!=2) return true; multi=true; start=null; preview=null; corner=null; originScale=scale; originX=x; originY=y;
                originCX=(e.getX(0)+e.getX(1))/2f; originCY=(e.getY(0)+e.getY(1))/2f; originDist=Math.max(1f,dist(e)); onStateChanged.run(); invalidate(); return true;
            // Scale is the pinch ratio times the starting scale, clamped to 1–4. The pan keeps the
            // content under the first midpoint beneath the new midpoint, clamped to ±(scale−1)/2
            // so the board always fills the view; at scale 3 the limit is 1, and at scale 1 the
            // pan snaps to zero. With one finger, a preview follows the drag only outside corner
            // mode and when the start cell is free.
            case MotionEvent.ACTION_MOVE: if(multi&&e.getPointerCount()==2){ float cx=(e.getX(0)+e.getX(1))/2f,cy=(e.getY(0)+e.getY(1))/2f; scale=Math.max(1f,Math.min(4f,originScale*dist(e)/originDist)); float ratio=scale/originScale; float side=getWidth(), midX=(cx-side/2f)/side, midY=(cy-side/2f)/side, oldX=(originCX-side/2f)/side, oldY=(originCY-side/2f)/side; float limit=(scale-1f)/2f; x=Math.max(-limit,Math.min(limit,midX-(oldX-originX)*ratio)); y=Math.max(-limit,Math.min(limit,midY-(oldY-originY)*ratio)); }
                else { if(disabled||corners||start==null) return true; boolean occupied=regions.stream().anyMatch(g->g.contains(start)); if(!occupied) preview=Region.between(start,cell(e.getX(),e.getY())); }
                invalidate(); return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer count still includes the lifting finger, so 2 means a pinch is
                // ending.
                if(multi&&e.getPointerCount()==2){ listener.viewport(scale,x,y); onStateChanged.run(); return true; }
                return true;
            case MotionEvent.ACTION_UP:
                // Ending a multi-finger gesture never places or selects.
                if(multi){ multi=false; onStateChanged.run(); return true; }
                // A release within 12 dp of the down point counts as a tap.
                if(disabled||start==null)return true; boolean tap=Math.hypot(e.getX()-downX,e.getY()-downY)<12*getResources().getDisplayMetrics().density;
                // A touch that starts inside an existing region never places; a tap there selects
                // the region and clears any pending corner.
                for(Region region:regions) if(region.contains(start)){ if(tap){corner=null;listener.select(region);} start=null;preview=null;invalidate();return true; }
                Cell end=cell(e.getX(),e.getY());
                // In drag mode a release on the start cell still places a one-cell region.
                if(!corners) listener.place(Region.between(start,end));
                else if(tap) {
                    // In corner mode two taps mark opposite corners of the new region.
                    if (corner == null) corner = end;
                    else {
                        Cell first = corner; corner = null;
                        // Tapping the same cell twice clears the corner without placing.
                        if (first.r != end.r || first.c != end.c) listener.place(Region.between(first, end));
                    }
                }
                start=null;preview=null;onStateChanged.run();invalidate(); return true;
            // Cancel drops all gesture state but still reports the viewport if a pinch was under
            // way.
            case MotionEvent.ACTION_CANCEL: start=null;corner=null;preview=null; if(multi) listener.viewport(scale,x,y); multi=false; onStateChanged.run();invalidate(); return true; }
        return true;
    }
}
