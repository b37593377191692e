/*
 * Models a square rectangle-partition puzzle. Clue cells carry numbers, and a solution splits the
 * grid into non-overlapping rectangles that each hold exactly one clue whose number equals the
 * rectangle's area. accepts is the single placement rule that candidates, complete, Solver and
 * analysis all build on. generate carves a random partition, turns it into clues, and keeps it
 * only if Solver finds exactly one solution within budget and analysis scores it inside the
 * level's band. Puzzles round-trip through JSON, and fingerprint identifies clue layouts for
 * duplicate checks.
 */
package cn.welbevo.gridemi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Puzzle {
    /**
     * The four tables are indexed by level 0 to 4. SIZES holds the inclusive min and max grid
     * side, and BANDS holds the inclusive analysis score range that generate accepts.
     */
    static final String[] KEYS = {"beginner", "easy", "normal", "hard", "expert"};
    static final String[] NAMES = {"入门", "简单", "普通", "困难", "专家"};
    static final int[][] SIZES = {{4, 5}, {5, 6}, {6, 8}, {8, 10}, {9, 12}};
    static final double[][] BANDS = {{0, .6}, {.15, .9}, {.45, 1.3}, {.80, 2.0}, {1.25, 100}};

    static final class Cell {
        final int r; final int c;
        Cell(int r, int c) { this.r = r; this.c = c; }
    }

    static final class Clue {
        final Cell cell; final int value;
        Clue(int r, int c, int v) { cell = new Cell(r, c); value = v; }
    }

    static final class Region {
        /**
         * Bounds are inclusive rows t..b and columns l..r, so the area of (0,0,1,2) is 2 × 3 = 6.
         */
        final int t; final int l; final int b; final int r;
        Region(int t, int l, int b, int r) { this.t = t; this.l = l; this.b = b; this.r = r; }
        static Region between(Cell a, Cell b) {
            return new Region(Math.min(a.r, b.r), Math.min(a.c, b.c), Math.max(a.r, b.r), Math.max(a.c, b.c));
        }
        int area() { return (b - t + 1) * (r - l + 1); }
        boolean contains(Cell k) { return k.r >= t && k.r <= b && k.c >= l && k.c <= r; }
        /**
         * This tests for overlap of inclusive intervals on both axes. Regions that only touch
         * along an edge do not overlap: with b=2 and o.t=3, b >= o.t fails.
         */
        boolean overlaps(Region o) { return t <= o.b && b >= o.t && l <= o.r && r >= o.l; }
        JSONObject json() throws JSONException {
            return new JSONObject().put("top", t).put("left", l).put("bottom", b).put("right", r);
        }
        static Region parse(JSONObject o) {
            // Missing keys read as 0.
            return new Region(o.optInt("top"), o.optInt("left"), o.optInt("bottom"), o.optInt("right"));
        }
        /**
         * Value equality lets regions be compared and hashed by their bounds.
         */
        @Override public boolean equals(Object o) {
            if (!(o instanceof Region)) return false;
            Region g = (Region) o;
            return t == g.t && l == g.l && b == g.b && r == g.r;
        }
        @Override public int hashCode() { return Objects.hash(t, l, b, r); }
    }

    String id = UUID.randomUUID().toString();
    int size;
    List<Clue> clues = new ArrayList<>();
    List<Region> solution = new ArrayList<>();

    /**
     * Sorts a copy by row, then column, so clue order doesn't matter; id and solution are left
     * out. The tutorial gives "3:0,0,3;1,0,3;2,0,3;".
     */
    String fingerprint() {
        List<Clue> ordered = new ArrayList<>(clues);
        ordered.sort(Comparator.<Clue>comparingInt(k -> k.cell.r).thenComparingInt(k -> k.cell.c));
        StringBuilder out = new StringBuilder(size + ":");
        for (Clue k : ordered) out.append(k.cell.r).append(',').append(k.cell.c).append(',').append(k.value).append(';');
        return out.toString();
    }

    /**
     * A 3×3 puzzle with one clue of 3 per row in column 0, solved by three full-width rows.
     */
    static Puzzle tutorial() {
        Puzzle out = new Puzzle();
        out.size = 3;
        for (int r = 0; r < 3; r++) {
            out.clues.add(new Clue(r, 0, 3));
            out.solution.add(new Region(r, 0, r, 2));
        }
        return out;
    }

    static Puzzle parse(JSONObject o) {
        Puzzle out = new Puzzle();
        // Keeps the freshly generated random id when the JSON has none.
        out.id = o.optString("id", out.id);
        out.size = o.optInt("size");
        JSONArray values = o.optJSONArray("clues");
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject k = values.optJSONObject(i);
            JSONObject cell = k.optJSONObject("cell");
            out.clues.add(new Clue(cell.optInt("row"), cell.optInt("column"), k.optInt("value")));
        }
        out.solution = regions(o.optJSONArray("solution"));
        return out;
    }

    JSONObject json() throws JSONException {
        JSONObject out = new JSONObject().put("id", id).put("size", size);
        JSONArray values = new JSONArray();
        for (Clue k : clues) values.put(new JSONObject()
                .put("cell", new JSONObject().put("row", k.cell.r).put("column", k.cell.c))
                .put("value", k.value));
        out.put("clues", values);
        out.put("solution", jsonRegions(solution));
        return out;
    }

    static List<Region> regions(JSONArray values) {
        List<Region> out = new ArrayList<>();
        for (int i = 0; values != null && i < values.length(); i++) out.add(Region.parse(values.optJSONObject(i)));
        return out;
    }

    static JSONArray jsonRegions(List<Region> regions) throws JSONException {
        JSONArray out = new JSONArray();
        for (Region r : regions) out.put(r.json());
        return out;
    }

    boolean accepts(Region rect, List<Region> placed) {
        // Rejects regions outside the grid or with inverted bounds. It then requires exactly one
        // clue inside whose value equals the area, and finally no overlap with anything in placed.
        if (rect.t < 0 || rect.l < 0 || rect.b >= size || rect.r >= size || rect.t > rect.b || rect.l > rect.r) return false;
        int inside = 0; int value = 0;
        for (Clue k : clues) if (rect.contains(k.cell)) {
            inside++;
            value = k.value;
        }
        // With no clue inside, value stays 0, which no area equals; two or more clues fail on the
        // count.
        if (inside != 1 || value != rect.area()) return false;
        for (Region old : placed) if (rect.overlaps(old)) return false;
        return true;
    }

    /**
     * Each region is checked against those before it, so none overlap. With a total area of size²,
     * they tile the grid, and because each holds one clue, every clue is covered. An empty list
     * fails for any positive size.
     */
    boolean complete(List<Region> solution) {
        int cells = 0;
        List<Region> placed = new ArrayList<>();
        for (Region rect : solution) {
            if (!accepts(rect, placed)) return false;
            placed.add(rect);
            cells += rect.area();
        }
        return cells == size * size;
    }

    List<Region> candidates(Clue clue) {
        List<Region> out = new ArrayList<>();
        // Tries each height that divides the value, with width value / h. The top-left corners
        // range so the rectangle holds the clue cell and stays inside the grid. For a 4 at (1,1)
        // on a 3×3 grid: h=1 gives width 4, which is skipped; h=2, w=2 gives corners in rows 0..1
        // and columns 0..1, four rectangles; h=4 is past the loop bound.
        for (int h = 1; h <= Math.min(clue.value, size); h++) {
            if (clue.value % h != 0) continue;
            int w = clue.value / h;
            if (w > size) continue;
            for (int t = Math.max(0, clue.cell.r - h + 1); t <= Math.min(clue.cell.r, size - h); t++)
                for (int l = Math.max(0, clue.cell.c - w + 1); l <= Math.min(clue.cell.c, size - w); l++) {
                    Region rect = new Region(t, l, t + h - 1, l + w - 1);
                    // Passing an empty placed list means only the grid, single-clue and area rules
                    // filter here, not overlaps.
                    if (accepts(rect, Collections.emptyList())) out.add(rect);
                }
        }
        return out;
    }

    /**
     * Counts solutions by depth-first search and stops at two, since only uniqueness matters.
     */
    static final class Solver {
        final Puzzle puzzle;
        /**
         * Runs parallel to puzzle.clues: entry i lists clue i's candidates.
         */
        final List<List<Region>> candidates = new ArrayList<>();
        /**
         * Each search call spends one unit. When the budget goes negative or the thread is
         * interrupted, exhausted is set and count no longer settles uniqueness.
         */
        int budget = 100000;
        int count;
        boolean exhausted;
        List<Region> solution;
        Solver(Puzzle puzzle) {
            this.puzzle = puzzle;
            for (Clue clue : puzzle.clues) candidates.add(puzzle.candidates(clue));
        }
        void search(List<Region> placed) {
            if (count >= 2 || exhausted) return;
            if (Thread.currentThread().isInterrupted() || --budget < 0) { exhausted = true; return; }
            // Branch on the uncovered clue with the fewest legal placements.
            List<Region> choices = null;
            for (int i = 0; i < puzzle.clues.size(); i++) {
                Clue clue = puzzle.clues.get(i);
                boolean covered = false;
                for (Region rect : placed) if (rect.contains(clue.cell)) covered = true;
                if (covered) continue;
                List<Region> legal = new ArrayList<>();
                for (Region rect : candidates.get(i)) if (puzzle.accepts(rect, placed)) legal.add(rect);
                // Strict < keeps the first clue on ties. A clue with no legal placements yields an
                // empty list, which wins and ends this branch without recursing.
                if (choices == null || legal.size() < choices.size()) choices = legal;
            }
            // null means every clue is covered; complete still checks that the regions fill the
            // whole grid.
            if (choices == null) {
                if (puzzle.complete(placed)) {
                    count++;
                    // Copied because placed keeps changing as the search backtracks.
                    solution = new ArrayList<>(placed);
                }
                return;
            }
            for (Region choice : choices) {
                placed.add(choice);
                search(placed);
                // Undoes the placement so the shared list is back to its entry state for the next
                // choice.
                placed.remove(placed.size() - 1);
                if (count >= 2 || exhausted) return;
            }
        }
    }

    /**
     * The prefix is checked in order. If any region fails, the solver comes back unsearched, with
     * count 0 and exhausted false.
     */
    Solver solve(List<Region> prefix) {
        Solver solver = new Solver(this);
        List<Region> placed = new ArrayList<>();
        for (Region old : prefix) if (!accepts(old, placed)) return solver;
        else placed.add(old);
        solver.search(placed);
        return solver;
    }

    /**
     * Returns {score, unforced}. Score is the sum of extra candidates per clue, plus clues not fixed
     * by single-option propagation, divided by the clue count. Candidate counts 1, 2, 3, 1 with
     * everything propagated give (0+1+2+0+0)/4 = 0.75.
     */
    double[] analysis() {
        double total = 0;
        // This sum is the candidate-surplus part of the score, counted on an empty grid.
        for (Clue clue : clues) total += Math.max(0, candidates(clue).size() - 1);
        List<Region> forcedRegions = new ArrayList<>();
        // Each pass fixes the first uncovered clue that has exactly one placement compatible with
        // the forced regions, then rescans from the start, since a new region can leave other
        // clues with one option. The loop stops when a pass fixes nothing.
        while (true) {
            Clue target = null;
            for (Clue clue : clues) {
                boolean used = false;
                for (Region old : forcedRegions) if (old.contains(clue.cell)) used = true;
                if (!used) {
                    List<Region> options = new ArrayList<>();
                    for (Region rect : candidates(clue)) if (accepts(rect, forcedRegions)) options.add(rect);
                    if (options.size() == 1) {
                        forcedRegions.add(options.get(0));
                        target = clue;
                        break;
                    }
                }
            }
            if (target == null) break;
        }
        double unforced = clues.size() - forcedRegions.size();
        // The Math.max(1, …) keeps a puzzle with no clues from dividing by zero.
        return new double[]{(total + unforced) / Math.max(1, clues.size()), unforced};
    }

    static Puzzle generate(int level, Set<String> seen) {
        Random random = new Random();
        // Returns null after 400 rejected attempts, or sooner once the thread is interrupted.
        for (int attempt = 0; attempt < 400 && !Thread.currentThread().isInterrupted(); attempt++) {
            int span = SIZES[level][0] + random.nextInt(SIZES[level][1] - SIZES[level][0] + 1);
            List<Region> regions = new ArrayList<>();
            regions.add(new Region(0, 0, span - 1, span - 1));
            // The target region count is uniform over max(4, 2·span − 2) .. 2·span + 2, so span 5
            // gives 8..12.
            int target = Math.max(4, 2 * span - 2) + random.nextInt(2 * span + 3 - Math.max(4, 2 * span - 2));
            // Keeps splitting one region in two until the target count is reached or no region can
            // be split.
            while (regions.size() < target) {
                List<Integer> split = new ArrayList<>();
                List<List<Region[]>> choices = new ArrayList<>();
                for (int i = 0; i < regions.size(); i++) {
                    Region old = regions.get(i); List<Region[]> out = new ArrayList<>();
                    for (int t = old.t; t < old.b; t++) {
                        Region a = new Region(old.t, old.l, t, old.r), b = new Region(t + 1, old.l, old.b, old.r);
                        // Both halves must have an area of at least 2, so no clue is ever 1.
                        if (a.area() >= 2 && b.area() >= 2) out.add(new Region[]{a, b});
                    }
                    for (int l = old.l; l < old.r; l++) {
                        Region a = new Region(old.t, old.l, old.b, l), b = new Region(old.t, l + 1, old.b, old.r);
                        if (a.area() >= 2 && b.area() >= 2) out.add(new Region[]{a, b});
                    }
                    // choices[k] holds the cuts for region split[k]. The region is picked
                    // uniformly first, then one of its cuts.
                    if (!out.isEmpty()) { split.add(i); choices.add(out); }
                }
                if (split.isEmpty()) break;
                int index = random.nextInt(split.size());
                // Declared int so that regions.remove removes by position, not by object.
                int remove = split.get(index);
                regions.remove(remove);
                Region[] pair = choices.get(index).get(random.nextInt(choices.get(index).size()));
                Collections.addAll(regions, pair);
            }
            Puzzle out = new Puzzle(); out.size = span;
            // Each region becomes one clue at a random cell inside it, valued at its area, so the
            // carved regions are one valid solution.
            for (Region rect : regions) out.clues.add(new Clue(
                    rect.t + random.nextInt(rect.b - rect.t + 1),
                    rect.l + random.nextInt(rect.r - rect.l + 1),
                    rect.area()
            ));
            // Skips clue layouts already listed in seen.
            if (seen.contains(out.fingerprint())) continue;
            Solver solver = out.solve(Collections.emptyList());
            // Requires exactly one solution found within budget, because an exhausted search
            // proves nothing.
            if (solver.count != 1 || solver.exhausted) continue;
            double[] value = out.analysis();
            if (value[0] < BANDS[level][0] || value[0] > BANDS[level][1]) continue;
            // Levels 0 and 1 also require the whole puzzle to be fixed by single-option
            // propagation.
            if (level < 2 && value[1] != 0) continue;
            // Since the solution is unique, this holds the same regions as the carved partition,
            // possibly in another order.
            out.solution = solver.solution;
            return out;
        }
        return null;
    }
}
