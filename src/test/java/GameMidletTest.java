/*
 * Drives the built game through MicroEmulator and checks it by reading and writing its private
 * fields with reflection. Each test gets its own MIDlet: startMidlet launches the emulator on a
 * daemon thread, waits for a new GameMidlet instance, keeps its canvas and waits for the menu;
 * endMidlet asks it to exit unless a test already ended it. Flow tests press keys through hold and
 * hitNextNote and poll fields with waitFor until the game's frames react. Rule tests lock the
 * canvas, set fields and call the canvas's private methods directly, so no game frame runs in
 * between.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built MIDlet suite JAR in MicroEmulator's headless mode, feeds it the keypad and the
 * lifecycle calls through the emulator, and reads the game's own state.
 */
public class GameMidletTest {
    /**
     * MIDP reports a digit key by its character code, so 50 is '2', 52 '4', 53 '5', 54 '6' and 56
     * '8': the keypad's direction keys around '5' as fire.
     */
    private static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;
    /** The key of each lane: 7, 4, 5, 6 and 9. */
    private static final int[] LANE_KEYS = {55, 52, 53, 54, 57};

    /**
     * Both are replaced in startMidlet for every test; canvas stays an Object because its class is
     * reached only through reflection, and call invokes its methods.
     */
    private MIDlet midlet;
    private Object canvas;

    /**
     * Polled by waitFor; it may throw because the reflective reads happen inside it.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    @Before
    public void startMidlet() throws Exception {
        // The previous test's MIDlet can still be current in MIDletBridge, so the wait below
        // accepts only a different instance.
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        // The suite JAR path comes from the midlet.jar system property; the thread is a daemon so
        // a running emulator does not keep the JVM alive after the tests.
        Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory", System.getProperty("midlet.jar")}));
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the MIDlet to start", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != before && m.getClass().getName().equals("GameMidlet");
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get(midlet, "canvas");
        // Every test starts on the menu, past the splash, logo and loading screens.
        waitForMenu();
    }

    @After
    public void endMidlet() throws Exception {
        // Tests that end the MIDlet themselves leave another MIDlet current, and then nothing more
        // is done.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            set(canvas, "exitRequested", true);
            waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        }
    }

    @Test
    public void startGoesThroughSplashLogoAndLoadingToTheMenu() throws Exception {
        assertEquals("the menu came from the loading screen", 0, num(midlet, "prevScreen"));
        assertEquals(4, num(canvas, "menuTick"));
        for (Object image : (Object[]) get(midlet, "images")) {
            assertNotNull(image);
        }
        assertNull("the splash ended", get(canvas, "agentImage"));
        for (Object image : (Object[]) get(canvas, "logoFrames")) {
            assertNull("the logo ended", image);
        }
        assertEquals(0, num(midlet, "selectedIndex"));

        // A device may hand each paint a fresh Graphics: the frame is drawn through that one.
        Image frame = Image.createImage(176, 220);
        // paint is called by reflection on an offscreen 176 by 220 image; the pixel at (0, 0)
        // comes back as ARGB, where 0xff000000 is opaque black.
        call("paint", frame.getGraphics());
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals("the menu's black background", 0xff000000, pixel[0]);
    }

    @Test
    public void menuCursorMovesOnTheGridWithWrapAndFireOpensItsItem() throws Exception {
        // Each pair is {key, expected cursor}. The four items form a 2 by 2 grid: 0 and 1 on top,
        // 2 and 3 below. From 3, DOWN wraps to 1; from 1, UP wraps to 3; UP from 3 goes back to 1.
        // Fire on item 1 opens the options page.
        int[][] moves = {{RIGHT, 1}, {LEFT, 0}, {DOWN, 2}, {RIGHT, 3}, {DOWN, 1}, {UP, 3}, {UP, 1}};
        for (int[] move : moves) {
            hold(move[0]);
            waitFor("cursor " + move[1], () -> num(midlet, "selectedIndex") == move[1]);
        }
        hold(FIRE);
        waitFor("the options", () -> num(midlet, "menuPage") == 1);
    }

    @Test
    public void optionsRowsToggleLanesSoundModeAndBack() throws Exception {
        // Item 1 opens the options, whose four rows are lanes, sound, mode and back; UP from row 0
        // wraps to row 3.
        hold(RIGHT);
        hold(FIRE);
        waitFor("the options", () -> num(midlet, "menuPage") == 1);
        hold(UP);
        waitFor("the last row by wrap", () -> num(midlet, "selectedIndex") == 3);
        hold(DOWN);
        waitFor("the lane row", () -> num(midlet, "selectedIndex") == 0);
        // The lane row toggles the two outer lanes together: one FIRE turns them off, the next
        // turns them on again.
        hold(FIRE);
        waitFor("outer lanes off", () -> !((boolean[]) get(midlet, "laneEnabled"))[0]);
        assertArrayEquals(new boolean[] {false, true, true, true, false}, (boolean[]) get(midlet, "laneEnabled"));
        hold(FIRE);
        waitFor("all lanes on", () -> ((boolean[]) get(midlet, "laneEnabled"))[4]);

        hold(DOWN);
        hold(FIRE);
        waitFor("sound off", () -> !(Boolean) get(canvas, "soundOn"));
        hold(FIRE);
        waitFor("sound on", () -> (Boolean) get(canvas, "soundOn"));

        hold(DOWN);
        hold(FIRE);
        waitFor("mode 1", () -> num(midlet, "modeIndex") == 1);
        hold(FIRE);
        waitFor("mode 0", () -> num(midlet, "modeIndex") == 0);

        hold(DOWN);
        hold(FIRE);
        // The back row returns to menu page 0 with the cursor reset to item 0.
        waitFor("the menu", () -> num(midlet, "menuPage") == 0 && (Boolean) get(midlet, "menuReady"));
        assertEquals(0, num(midlet, "selectedIndex"));
    }

    @Test
    public void helpSceneScrollsByTenWithinItsBoundsAndFireReturns() throws Exception {
        // DOWN then FIRE opens item 2, the help scene.
        hold(DOWN);
        hold(FIRE);
        waitFor("the help scene", () -> num(midlet, "screen") == 2);
        // Each DOWN lowers scrollPos by 10 until -180: the 18th press reaches -180, and the 19th
        // gives max(-190, -180), so it stays there.
        for (int i = 1; i <= 19; i++) {
            int expected = Math.max(-10 * i, -180);
            hold(DOWN);
            waitFor("scroll " + expected, () -> num(canvas, "scrollPos") == expected);
        }
        // Going back up, the 19th UP gives min(10, 0) and stops at the top bound of 0.
        for (int i = 1; i <= 19; i++) {
            int expected = Math.min(-180 + 10 * i, 0);
            hold(UP);
            waitFor("scroll " + expected, () -> num(canvas, "scrollPos") == expected);
        }
        hold(FIRE);
        waitFor("the menu", () -> num(midlet, "screen") == 1 && num(midlet, "menuPage") == 0);
    }

    @Test
    public void chartSelectCyclesWithWrapAndFireLoadsTheChart() throws Exception {
        // FIRE on item 0 opens chart select.
        hold(FIRE);
        waitFor("chart select", () -> num(midlet, "screen") == 3 && num(midlet, "gameState") == 4);
        // Three charts: LEFT from 0 wraps to 2, RIGHT from 2 wraps to 0, then RIGHT selects 1.
        int[][] moves = {{LEFT, 2}, {RIGHT, 0}, {RIGHT, 1}};
        for (int[] move : moves) {
            hold(move[0]);
            waitFor("chart " + move[1], () -> num(midlet, "selectedIndex") == move[1]);
        }
        hold(FIRE);
        waitForPlay("play");
        // Chart 1 has 27 notes, 4 of them for mode 1 only: 57 points for a run of 12, 10 for each
        // of the other 11.
        assertEquals(23, num(midlet, "noteCount"));
        assertEquals(167, num(midlet, "maxScore"));
    }

    @Test
    public void playJudgesPressedNotesAndMissesThoseLeftAlone() throws Exception {
        startChart();
        // Held by reference: the waits and asserts below see the game's later updates through
        // these same arrays.
        int[] judgeCounts = (int[]) get(midlet, "judgeCounts");
        int[] levelStats = (int[]) get(midlet, "levelStats");
        for (int i = 0; i < 4; i++) {
            int judge = hitNextNote();
            assertTrue("judge " + judge, judge == 0 || judge == 1);
        }
        int perfects = judgeCounts[0], goods = judgeCounts[1];
        assertEquals(4, perfects + goods);
        assertEquals(perfects, num(midlet, "hitRun"));
        // The gauge is segments of 4 points, starting at 13 segments; a perfect adds 2 points and
        // a good 1. For 3 perfects and 1 good, 13 * 4 + 6 + 1 = 59, which is 14 segments and 3
        // points.
        assertEquals(13 * 4 + 2 * perfects + goods, levelStats[1] * 4 + levelStats[2]);
        int segments = levelStats[1];
        int perfectPoints = ((int[]) get(midlet, "scoreParts"))[0];

        // The fifth note gets no press: the miss ends the run, sets the point value back to 1,
        // costs a segment and its carried points, and leaves the perfect points alone.
        waitFor("the next note to be missed", () -> judgeCounts[3] == 1);
        assertEquals(0, num(midlet, "hitRun"));
        assertEquals(1, num(midlet, "pointValue"));
        assertEquals(segments - 1, levelStats[1]);
        assertEquals(0, levelStats[2]);
        assertEquals(perfectPoints, ((int[]) get(midlet, "scoreParts"))[0]);
    }

    @Test
    public void resultsClearOrFailByTheGaugeAndOfferReplayOrMenu() throws Exception {
        startChart();
        int noteCount = num(midlet, "noteCount");
        for (int i = 0; i < noteCount; i++) {
            hitNextNote();
        }
        waitFor("the results", () -> num(midlet, "gameState") == 2);
        // Hitting every note leaves the gauge at 17 or more segments, which gives rankOutcome 2.
        assertEquals(2, num(midlet, "rankOutcome"));
        assertTrue(((int[]) get(midlet, "levelStats"))[1] >= 17);
        // On the results, resultIndex 0 starts a replay and -1 returns to the menu, as the FIRE
        // presses below show.
        chooseOnResults(RIGHT, -1);
        chooseOnResults(LEFT, 0);
        hold(FIRE);
        waitForPlay("the replay");
        // The replay starts over with empty counts, a gauge of 13 segments and the same chart.
        assertArrayEquals(new int[4], (int[]) get(midlet, "judgeCounts"));
        assertArrayEquals(new int[2], (int[]) get(midlet, "scoreParts"));
        assertEquals(13, ((int[]) get(midlet, "levelStats"))[1]);
        assertEquals(0, num(midlet, "maxHitRun"));
        assertEquals(noteCount, num(midlet, "noteCount"));

        // No key is pressed in the replay, so every note is missed and the result is rankOutcome
        // 1.
        waitFor("the results", () -> num(midlet, "gameState") == 2);
        assertEquals(1, num(midlet, "rankOutcome"));
        assertEquals(noteCount, ((int[]) get(midlet, "judgeCounts"))[3]);
        chooseOnResults(RIGHT, -1);
        hold(FIRE);
        waitFor("the menu", () -> num(midlet, "screen") == 1 && (Boolean) get(midlet, "menuReady"));
    }

    @Test
    public void inPlayBackCommandReturnsToTheMenuAndExitEndsTheMidlet() throws Exception {
        // Read before play starts; commands[0] goes back to the menu and commands[1] exits, as
        // used below.
        Command[] commands = (Command[]) get(canvas, "commands");
        startChart();
        display().commandAction(commands[0], (Displayable) canvas);
        waitForMenu();
        startChart();
        display().commandAction(commands[1], (Displayable) canvas);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void exitFromTheMenusFourthItemEndsTheMidlet() throws Exception {
        // DOWN then RIGHT moves from item 0 through 2 to item 3, the exit item.
        hold(DOWN);
        hold(RIGHT);
        waitFor("the fourth item", () -> num(midlet, "selectedIndex") == 3);
        hold(FIRE);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void pauseOrHideInPlaySendsToTheMenuAndStartAppGoesOn() throws Exception {
        startChart();
        // The lifecycle calls go through the emulator's MIDletAccess, as the platform would make
        // them.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        waitForMenu();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // Lets the display events that startApp queued run before the menu is checked.
        settle();
        waitForMenu();
        startChart();

        // Showing another Displayable hides the canvas in the middle of play; the game goes to the
        // menu screen, and startApp makes the canvas current again.
        display().setCurrent(new Form("other"));
        settle();
        assertEquals(1, num(midlet, "screen"));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        settle();
        assertEquals(canvas, display().getCurrent());
        waitForMenu();
        startChart();
    }

    @Test
    public void judgingWindowsAndTheNearestNoteWin() throws Exception {
        // In a note row, [0] is -1 for an empty slot, [1] is the target time in ms, and [2] holds
        // the lane in its low four bits, with 16 set once judged.
        int[][] notes = (int[][]) get(midlet, "notes");
        // {target - time of the press, judge}; -1: no note is judged.
        int[][] cases = {{75, 0}, {-75, 0}, {76, 1}, {-199, 1}, {200, 2}, {-200, 2}, {299, 2}, {-299, 2}, {300, -1}, {-300, -1}};
        // The canvas monitor keeps the game's own frame from running while fields are set and the
        // judged results are read.
        synchronized (canvas) {
            for (int[] c : cases) {
                clearNotes(notes);
                notes[0] = new int[] {0, 1000, 2, -1, 0};
                set(midlet, "lastJudge", -1);
                // The press time is 1000 - c[0]; for {76, 1} the press is at 924, 76 ms early,
                // which is past the perfect window of 75 and so a good.
                press(2, 1000 - c[0]);
                assertEquals("press at " + c[0] + " ms before the target", c[1], num(midlet, "lastJudge"));
            }
            clearNotes(notes);
            notes[0] = new int[] {0, 1000, 2, -1, 0};
            notes[1] = new int[] {0, 1150, 2, -1, 0};
            notes[2] = new int[] {0, 1100, 3, -1, 0};
            // At 1100, note 1 (target 1150, 50 ms away) is nearer than note 0 (target 1000, 100 ms
            // away), so only note 1 gets flag 16; note 2 hits exactly at 1100 but sits in lane 3.
            press(2, 1100);
            assertEquals("the nearest note is judged", 16 | 2, notes[1][2]);
            assertEquals(2, notes[0][2]);
            assertEquals("another lane's note is not", 3, notes[2][2]);
            set(midlet, "keysPrev", ((int[]) get(midlet, "keyMasks"))[2]);
            call("judgeKeys");
            assertEquals("a held key judges nothing more", 2, notes[0][2]);

            // Left alone, a note is missed once its target is 300 ms past.
            set(midlet, "noteLead", 400);
            set(midlet, "timeNow", 1299);
            // At 1299 the target is 299 ms past, still inside the window; at 1300 feedNotes marks
            // it judged with lastJudge 3, the miss.
            call("feedNotes");
            assertEquals(2, notes[0][2]);
            set(midlet, "timeNow", 1300);
            call("feedNotes");
            assertEquals(16 | 2, notes[0][2]);
            assertEquals(3, num(midlet, "lastJudge"));
        }
    }

    @Test
    public void runAndScoreFollowThePointTableUpToMaxScore() throws Exception {
        startChart();
        // scoreParts[0] collects the perfect points and scoreParts[1] the good points.
        int[] scoreParts = (int[]) get(midlet, "scoreParts");
        synchronized (canvas) {
            resetRun(scoreParts);
            // Three perfects at point value 1 make a run of 3 and 3 points.
            judge(0, 0, 0);
            assertEquals(3, num(midlet, "hitRun"));
            assertEquals(3, scoreParts[0]);
            judge(1);
            assertEquals("a good keeps the run", 3, num(midlet, "hitRun"));
            assertEquals("and adds the point value to the second part", 1, scoreParts[1]);
            // The fourth perfect raises the point value to 2: 3 + 2 = 5 points.
            judge(0);
            assertEquals(2, num(midlet, "pointValue"));
            assertEquals(5, scoreParts[0]);
            // Judge 2 breaks the run and the point value, while maxHitRun keeps the 4 reached.
            judge(2);
            assertEquals(0, num(midlet, "hitRun"));
            assertEquals(1, num(midlet, "pointValue"));
            assertEquals(4, num(midlet, "maxHitRun"));
            for (int i = 0; i < 14; i++) {
                judge(0);
            }
            assertEquals("runs of 13 and more earn 10", 10, num(midlet, "pointValue"));

            // An all-perfect chart makes the perfect points equal maxScore: a score of 100000.
            resetRun(scoreParts);
            int noteCount = num(midlet, "noteCount");
            assertEquals(19, noteCount);
            for (int i = 0; i < noteCount; i++) {
                judge(0);
            }
            assertEquals(num(midlet, "maxScore"), scoreParts[0]);
        }
    }

    @Test
    public void gaugeCountsPointsIntoSegmentsBetweenOneAnd24() throws Exception {
        int[] levelStats = (int[]) get(midlet, "levelStats");
        synchronized (canvas) {
            // The gauge is set by hand: 13 segments and 0 points.
            levelStats[1] = 13;
            levelStats[2] = 0;
            call("addLevel", 1);
            call("addLevel", 1);
            call("addLevel", 1);
            assertArrayEquals(new int[] {13, 3}, new int[] {levelStats[1], levelStats[2]});
            call("addLevel", 2);
            assertArrayEquals("four points make a segment, the rest carries", new int[] {14, 1}, new int[] {levelStats[1], levelStats[2]});
            call("removeLevel");
            assertArrayEquals("a miss costs a segment and the points", new int[] {13, 0}, new int[] {levelStats[1], levelStats[2]});
            // 24 segments is the cap: 2 + 2 points would make a segment, but the count stays at
            // 24.
            levelStats[1] = 24;
            levelStats[2] = 2;
            call("addLevel", 2);
            assertEquals(24, levelStats[1]);
            // 1 segment is the floor: a miss does not take it lower.
            levelStats[1] = 1;
            call("removeLevel");
            assertEquals(1, levelStats[1]);
        }
    }

    @Test
    public void modeAndLaneFiltersDecideWhichNotesCount() throws Exception {
        // Mode 0 with the outer lanes off: chart 0 has 11 such notes of its 22.
        synchronized (canvas) {
            set(midlet, "laneEnabled", new boolean[] {false, true, true, true, false});
        }
        startChart();
        assertEquals(11, num(midlet, "noteCount"));
        assertEquals(11, drainChart());
        int[][] hits = (int[][]) get(midlet, "hits");
        // hits[lane][1] stays -1 for a lane that got no note.
        assertEquals("no outer lane note", -1, hits[0][1]);
        assertEquals(-1, hits[4][1]);

        display().commandAction(((Command[]) get(canvas, "commands"))[0], (Displayable) canvas);
        waitForMenu();
        synchronized (canvas) {
            set(midlet, "laneEnabled", new boolean[] {true, true, true, true, true});
            set(midlet, "modeIndex", 1);
        }
        startChart();
        assertEquals("mode 1 plays every note", 22, num(midlet, "noteCount"));
        assertEquals(11, ((int[]) get(midlet, "levelStats"))[1]);
        assertEquals(22, drainChart());
    }

    /** Feeds the whole chart at once; every note fed is missed, so the misses count them. */
    private int drainChart() throws Exception {
        // Each round moves timeNow far ahead, so every note fed in is already more than 300 ms
        // past its target and is counted as a miss; after songPlaying turns false, feedNotes runs
        // once more before the judge counts are summed.
        synchronized (canvas) {
            while ((Boolean) get(midlet, "songPlaying")) {
                set(midlet, "timeNow", 1000000);
                call("feedNotes");
            }
            call("feedNotes");
            int[] judgeCounts = (int[]) get(midlet, "judgeCounts");
            return judgeCounts[0] + judgeCounts[1] + judgeCounts[2] + judgeCounts[3];
        }
    }

    /**
     * A press edge: the lane's mask is down now and nothing was down before, at the given time.
     */
    private void press(int lane, int time) throws Exception {
        set(midlet, "timeNow", time);
        set(midlet, "keysPrev", 0);
        set(midlet, "keysNow", ((int[]) get(midlet, "keyMasks"))[lane]);
        call("judgeKeys");
    }

    /**
     * Every slot gets the -1 that marks it empty, and lane bits of 8, past the five lanes.
     */
    private static void clearNotes(int[][] notes) {
        for (int[] note : notes) {
            note[0] = -1;
            note[2] = 8;
        }
    }

    /**
     * Back to the state at the start of a chart: no run and point value 1.
     */
    private void resetRun(int[] scoreParts) throws Exception {
        set(midlet, "hitRun", 0);
        set(midlet, "maxHitRun", 0);
        set(midlet, "pointValue", 1);
        scoreParts[0] = 0;
        scoreParts[1] = 0;
    }

    /** Judges slot 49 as a lane-0 note that no press can match again. */
    private void judge(int... judges) throws Exception {
        ((int[][]) get(midlet, "notes"))[49][2] = 16;
        for (int judge : judges) {
            call("hitNote", 49, judge);
        }
    }

    /** From the menu, fire twice: chart select, then chart 0 (or the one left selected). */
    private void startChart() throws Exception {
        // The first FIRE opens chart select from menu item 0; the second loads the chart under the
        // cursor.
        hold(FIRE);
        waitFor("chart select", () -> num(midlet, "screen") == 3 && num(midlet, "gameState") == 4);
        hold(FIRE);
        waitForPlay("play");
    }

    private void waitForPlay(String what) throws Exception {
        waitFor(what, () -> num(midlet, "gameState") == 0 && (Boolean) get(midlet, "stageInit"));
        // The empty block returns only once the game thread has let go of the canvas monitor.
        synchronized (canvas) {
            // The frame that set stageInit has loaded the chart once the lock is free.
        }
    }

    /** Presses the lane key of the next falling note when the game's clock says it is due. */
    private int hitNextNote() throws Exception {
        int[][] notes = (int[][]) get(midlet, "notes");
        // A one-element array, so the lambda below can store the slot it finds.
        int[] slot = {-1};
        waitFor("a falling note", () -> {
            for (int i = 0; i < notes.length; i++) {
                // Picks the active, unjudged note (no bits in 0xf0) with the earliest target.
                if (notes[i][0] != -1 && (notes[i][2] & 0xf0) == 0 && (slot[0] < 0 || notes[i][1] < notes[slot[0]][1])) {
                    slot[0] = i;
                }
            }
            return slot[0] >= 0;
        });
        int target = notes[slot[0]][1], lane = notes[slot[0]][2] & 0xf;
        int mask = ((int[]) get(midlet, "keyMasks"))[lane];
        // The press goes in once the game's own clock is within 30 ms of the target.
        waitFor("the note to be due", () -> target - num(midlet, "timeNow") <= 30);
        display().keyPressed(LANE_KEYS[lane]);
        // The key stays down at least 150 ms and until a frame has read it into keysNow.
        Thread.sleep(150);
        waitFor("a frame to read the lane key", () -> (num(midlet, "keysNow") & mask) != 0);
        display().keyReleased(LANE_KEYS[lane]);
        waitFor("the note to be judged", () -> (notes[slot[0]][2] & 16) != 0);
        return num(midlet, "lastJudge");
    }

    private void chooseOnResults(int key, int choice) throws Exception {
        // The results screen ignores keys until stateTicks passes 60.
        waitFor("the results to take keys", () -> num(midlet, "stateTicks") > 60);
        hold(key);
        waitFor("choice " + choice, () -> num(midlet, "resultIndex") == choice);
    }

    private void waitForMenu() throws Exception {
        waitFor("the menu", () -> num(midlet, "screen") == 1 && !(Boolean) get(midlet, "needReload") && (Boolean) get(midlet, "menuReady"));
    }

    /**
     * Holds a digit key as a player does: at least 150 ms, and until the game has seen the press
     * and a frame has taken it.
     */
    private void hold(int key) throws Exception {
        // One bit per digit key counted from '0' (48): FIRE, '5', is bit 5, value 32.
        int bit = 1 << (key - 48);
        DisplayAccess display = display();
        // Waiting for the bit to clear first keeps a fast second press from merging with the
        // release of the first.
        waitFor("key " + key + " to be up", () -> (num(canvas, "keyBits") & bit) == 0);
        display.keyPressed(key);
        waitFor("key " + key + " to be down", () -> (num(canvas, "keyBits") & bit) != 0);
        int paintTick = num(canvas, "paintTick");
        Thread.sleep(150);
        // A change of paintTick shows that a frame ran while the key was down.
        waitFor("a frame to take key " + key, () -> num(canvas, "paintTick") != paintTick);
        display.keyReleased(key);
    }

    /** Waits until the display has run the events queued so far, and those that they queue. */
    private void settle() throws Exception {
        Display display = (Display) get(midlet, "display");
        CountDownLatch done = new CountDownLatch(1);
        // The outer callback runs after the events queued so far; the inner one is queued behind
        // any events those queued.
        display.callSerially(() -> display.callSerially(done::countDown));
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private void waitFor(String what, Condition condition) throws Exception {
        // Polls every 5 ms for up to 30 s; fail throws an AssertionError naming what was awaited.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    private Object call(String name, Object... args) throws Exception {
        // Only the canvas's own class is searched, matched by name and argument count; boxed
        // arguments are unboxed by invoke.
        for (Method method : canvas.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    private static int num(Object target, String name) throws Exception {
        // The field must hold an int; the boxed Integer is cast back.
        return (Integer) get(target, name);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }
}
