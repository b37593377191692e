/*
 * Checks the Puzzle rules on the fixture parsed from MainActivityTest.PUZZLE and on small puzzles
 * built by setting size and adding clues directly. accepts judges one region against those already
 * placed, complete judges a whole tiling, candidates lists the regions a clue could take, Solver
 * counts solutions under a budget, and analysis returns two scores. assertIssuable applies these
 * checks per level, through SIZES and BANDS, to generated puzzles and to every puzzle in
 * backup.json.
 */
package cn.welbevo.gridemi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.welbevo.gridemi.Puzzle.Region;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The puzzle rules that placing, hints, completion and issuing rest on. */
public class PuzzleTest {
    /**
     * Parses a fresh Puzzle on each call, so no test sees changes another made.
     */
    static Puzzle puzzle() throws Exception {
        return Puzzle.parse(new JSONObject(MainActivityTest.PUZZLE));
    }

    @Test public void acceptsOnlyARectangleOfItsClueInsideTheGridAndFree() throws Exception {
        Puzzle p = puzzle();
        List<Region> none = Collections.emptyList();
        assertTrue(p.accepts(new Region(0, 0, 0, 1), none));
        assertFalse(p.accepts(new Region(0, 3, 0, 4), none));        // off the grid
        assertFalse(p.accepts(new Region(0, 1, 0, 0), none));        // inverted
        assertFalse(p.accepts(new Region(0, 0, 0, 0), none));        // area 1 for a 2
        assertFalse(p.accepts(new Region(0, 0, 0, 3), none));        // two clues
        assertFalse(p.accepts(new Region(1, 1, 1, 2), none));        // no clue
        assertFalse(p.accepts(new Region(0, 0, 1, 0), List.of(new Region(1, 0, 3, 0)))); // overlap
    }

    @Test public void completeNeedsTheWholeGridTiled() throws Exception {
        Puzzle p = puzzle();
        assertTrue(p.complete(p.solution));
        assertFalse(p.complete(p.solution.subList(0, 3)));
        List<Region> overlapping = new ArrayList<>(p.solution);
        // The list keeps its length, so the false result comes from the cells covered, not from
        // the number of regions.
        overlapping.set(0, new Region(0, 0, 1, 0));
        assertFalse(p.complete(overlapping));
    }

    @Test public void candidatesAreTheFittingShapesThatHoldTheClue() {
        Puzzle p = new Puzzle();
        p.size = 5;
        p.clues.add(new Puzzle.Clue(2, 2, 6));
        // On a 5-wide grid a 6-cell rectangle can only be 2×3 or 3×2, since 1×6 and 6×1 do not
        // fit. A 2×3 holding cell (2,2) has two row starts, 1 and 2, and three column starts, 0 to
        // 2, which gives six.
        List<Region> all = p.candidates(p.clues.get(0));
        // 2×3 and 3×2 only, six placements each.
        assertEquals(12, all.size());
        for (Region r : all) {
            assertEquals(6, r.area());
            assertTrue(r.contains(p.clues.get(0).cell));
        }
    }

    @Test public void solverCountsUpToTwoAndStopsAtItsBudget() throws Exception {
        Puzzle p = puzzle();
        Puzzle.Solver one = p.solve(Collections.emptyList());
        assertEquals(1, one.count);
        assertEquals(new HashSet<>(p.solution), new HashSet<>(one.solution));
        // The fixture's single solution does not contain this prefix, so no completion exists.
        assertEquals(0, p.solve(List.of(new Region(0, 0, 1, 0))).count);
        assertEquals(0, p.solve(List.of(new Region(1, 1, 1, 2))).count); // an invalid prefix
        Puzzle two = new Puzzle();
        two.size = 2;
        two.clues.add(new Puzzle.Clue(0, 0, 2));
        two.clues.add(new Puzzle.Clue(1, 1, 2));
        // Two horizontal or two vertical dominoes both tile this 2×2 grid, so exactly two
        // solutions exist.
        assertEquals(2, two.solve(Collections.emptyList()).count);
        // Built directly so that budget can be set before searching. A budget of 1 stops the
        // search on the fixture before it finishes, which sets exhausted.
        Puzzle.Solver tired = new Puzzle.Solver(p);
        tired.budget = 1;
        tired.search(new ArrayList<>());
        assertTrue(tired.exhausted);
    }

    @Test public void analysisScoresExtraCandidatesAndUnforcedClues() throws Exception {
        // Candidate counts 2, 2, 1, 1, everything forced by propagation: (1+1+0+0+0)/4.
        assertArrayEquals(new double[]{.5, 0}, puzzle().analysis(), 1e-9);
        Puzzle two = new Puzzle();
        two.size = 2;
        two.clues.add(new Puzzle.Clue(0, 0, 2));
        two.clues.add(new Puzzle.Clue(1, 1, 2));
        assertArrayEquals(new double[]{2, 2}, two.analysis(), 1e-9);
    }

    /** What issue() asks of a puzzle before it takes it. */
    static void assertIssuable(Puzzle p, int level) {
        assertTrue(p.size >= Puzzle.SIZES[level][0] && p.size <= Puzzle.SIZES[level][1]);
        for (Puzzle.Clue clue : p.clues) assertTrue(clue.value >= 2);
        Puzzle.Solver s = p.solve(Collections.emptyList());
        // A search that ran out of budget could have missed a second solution, so a puzzle only
        // counts when the search finished with exactly one.
        assertTrue(s.count == 1 && !s.exhausted);
        assertEquals(new HashSet<>(p.solution), new HashSet<>(s.solution));
        double[] m = p.analysis();
        assertTrue(m[0] >= Puzzle.BANDS[level][0] && m[0] <= Puzzle.BANDS[level][1]);
        // Below level 2 the second score must be zero. From level 2 up, any value passes.
        assertTrue(level >= 2 || m[1] == 0);
    }

    @Test public void generatedAndBundledPuzzlesKeepTheirLevelsRules() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        JSONObject backup = new JSONObject(Files.readString(Paths.get("src/main/assets/backup.json")));
        for (int level = 0; level < 5; level++) {
            Puzzle p = Puzzle.generate(level, new HashSet<>());
            assertIssuable(p, level);
            JSONArray bundled = backup.getJSONArray(Puzzle.KEYS[level]);
            assertTrue(bundled.length() > 0);
            for (int i = 0; i < bundled.length(); i++) {
                // Each bundled entry must carry generatorVersion 3 and pass the rules a generated
                // puzzle does.
                assertEquals(3, bundled.getJSONObject(i).getInt("generatorVersion"));
                assertIssuable(Puzzle.parse(bundled.getJSONObject(i)), level);
            }
        }
    }
}
