/*
 * A five-lane falling-note rhythm game for MIDP phones, in which the MIDlet holds nearly all game
 * state in fields and a nested Canvas reads keys and runs every screen from its paint method. A
 * thread started by startApp calls repaint and serviceRepaints in a loop, and paint dispatches on
 * screen to the splash, logo, loading, menu, scroll-scene or game handler. Each handler moves to
 * the next screen by setting screen and needReload. Inside the game screen, runFrame steps
 * gameState from chart select (4) to chart load (1), play (0) and result (2). Play reads a chart
 * into dataBuffer, spawns notes into a 50-slot table as the song clock passes their times, judges
 * lane presses, and redraws mostly what changed. Key callbacks fill keyBits (held keys) and
 * keyPending (navigation presses), and all drawing goes through midlet.graphics inside a 180x189
 * area centred by offsetX and offsetY.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet {
    /**
     * Sets every default and then builds the canvas. From then on the canvas keeps a reference to
     * this MIDlet and reads and writes its fields directly, so almost all state below is shared
     * between the two classes.
     */
    public GameMidlet() {
        versionCode = 1;
        frameRate = 0;
        fpsCounter = 0;
        keyPressedBits = 0;
        ready = false;
        errorCode = 0;
        labelsArr = new String[15];
        buttonLabels = new String[1];
        levelTable = new int[1];
        scoreTable = new int[1];
        codeTable = new int[1];
        strTable = new int[1];
        nameBuf = new char[1][80];
        sizeTable = new int[1];
        keyBuf = new char[1][4];
        offsetTable = new int[1];
        crcTable = new int[1];
        fontBuf = new char[1][4];
        pageSize = new int[1];
        stageNames = new int[1][40];
        stageStars = new int[1][40];
        stageRecords = new char[1][40][80];
        stageCounts = new int[1][40];
        rankTimes = new int[1][40];
        rankTable = new int[1][40];
        scoreBoard = new int[1][40];
        hitTable = new int[1][40];
        hitCount = new int[1][40];
        scoreLog = new int[1][40];
        clearCount = new int[1][40];
        timeLog = new int[1][40];
        recordBuf = new char[1][40][80];
        levelMaps = new int[1][40];
        spriteBuf = new int[1][40];
        comboTable = new char[1][40][8];
        tileImages = new Image[1][40];
        startMs = 0;
        levelScores = new int[1];
        levelHits = new int[1];
        levelBits = new int[1];
        levelStars = new int[1];
        rankScores = new int[15];
        rankHits = new int[15];
        rankBits = new int[15];
        rankMarks = new int[15];
        rankFlags = new int[1];
        bestScores = new int[2];
        audioOn = false;
        pauseOn = false;
        muted = true;
        sfxOn = false;
        vibrate = true;
        speedStep = 1;
        stageImagesBuf = new Image[6];
        dirtyFlag = true;
        needReload = true;
        firstStart = true;
        // The Display is looked up here once, and both branches of startApp reuse it.
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    /**
     * The first call shows the canvas and starts the thread that drives every frame. Later calls,
     * after a pause, only show the canvas again, because run keeps looping until exitRequested is
     * set.
     */
    public void startApp() {
        if(firstStart) {
            firstStart = false;
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
            canvas.resume();
        }
    }

    /**
     * Returns to the menu on the next frame. needReload, menuReady and menuPage make the menu
     * rebuild from its first page.
     */
    public void pauseApp() {
        prevScreen = screen;
        screen = 1;
        needReload = true;
        menuReady = false;
        menuPage = 0;
    }

    /**
     * Releases nothing here; the frame thread ends by itself through notifyDestroyed once
     * exitRequested is set.
     */
    public void destroyApp(boolean unconditional) {
    }

    public String menuLabels[] = new String[4];
    /**
     * Lane column rectangles {x, y, w, h} in 240-wide layout units, one per lane. drawGame fills a
     * lane's rectangle in grey while its lampTimers entry is above 0, so a pressed lane flashes.
     */
    private final int panelRects[][] = {
        {
            23, 29, 20, 168
        }, {
            45, 29, 18, 168
        }, {
            63, 29, 20, 168
        }, {
            85, 29, 18, 168
        }, {
            103, 29, 20, 168
        }
    };
    /**
     * Source rectangles {x, y, w, h} of each lane's note sprite in images[0]. Lanes 0 and 4 share
     * the same cell, and so do lanes 1 and 3. The height, 15, is also used to centre the 35-high
     * burst on the note.
     */
    private final int noteRects[][] = {
        {
            0, 291, 20, 15
        }, {
            20, 291, 18, 15
        }, {
            37, 291, 20, 15
        }, {
            20, 291, 18, 15
        }, {
            0, 291, 20, 15
        }
    };
    /**
     * Layout x of each lane's notes. drawGame adds 1 when it draws a falling note and centres hit
     * bursts on this x.
     */
    private final int noteX[] = {
        22, 44, 62, 84, 102
    };
    /**
     * Two hit-burst frames in images[0], each 35x35. drawGame shows frame 0 while a note's burst
     * counter is 5 or 4 and frame 1 for 3 down to 1.
     */
    private final int burstRects[][] = {
        {
            145, 38, 35, 35
        }, {
            181, 38, 35, 35
        }
    };
    /**
     * Source position of the digit glyphs 0 to 9 in images[0], indexed by the digit value.
     * drawGame cuts a 5x5 cell at each position for the combo and the score.
     */
    private final int digitPositions[][] = {
        {
            45, 218
        }, {
            54, 218
        }, {
            63, 218
        }, {
            72, 218
        }, {
            81, 218
        }, {
            90, 218
        }, {
            99, 218
        }, {
            108, 218
        }, {
            117, 218
        }, {
            126, 218
        }
    };
    /**
     * Layout x where drawGame shows each lane's judgement mark at y 167. Lanes 0 and 1 share a
     * position, and so do lanes 3 and 4.
     */
    private final int faceX[] = {
        28, 28, 58, 89, 89
    };
    /**
     * Source rectangles of the two gauge tile kinds, indexed by the third field of each
     * gaugeSegments entry.
     */
    private final int tileRects[][] = {
        {
            5, 308, 4, 12
        }, {
            0, 307, 4, 13
        }
    };
    /**
     * Gauge cells {x, y, tile kind} in fill order. The first 17 use tile 0 at y 229 and the last
     * seven use tile 1 at y 227. drawGauge draws entries 0 to levelStats[1] − 1, and the 24
     * entries match the cap in addLevel.
     */
    private final int gaugeSegments[][] = {
        {
            25, 229, 0
        }, {
            29, 229, 0
        }, {
            33, 229, 0
        }, {
            37, 229, 0
        }, {
            41, 229, 0
        }, {
            45, 229, 0
        }, {
            49, 229, 0
        }, {
            53, 229, 0
        }, {
            57, 229, 0
        }, {
            61, 229, 0
        }, {
            65, 229, 0
        }, {
            69, 229, 0
        }, {
            73, 229, 0
        }, {
            77, 229, 0
        }, {
            81, 229, 0
        }, {
            85, 229, 0
        }, {
            89, 229, 0
        }, {
            93, 227, 1
        }, {
            97, 227, 1
        }, {
            101, 227, 1
        }, {
            105, 227, 1
        }, {
            109, 227, 1
        }, {
            113, 227, 1
        }, {
            117, 227, 1
        }
    };
    /**
     * Layout x of each lane's key hint icon, drawn by drawGame at y 157 while flags[1] is 0.
     */
    private final int keyIconX[] = {
        22, 37, 52, 67, 82
    };
    private final int lampRects[][][] = {
        {
            {
                171, 300, 33, 20, 0
            }, {
                157, 257, 33, 20, 0
            }
        }, {
            {
                110, 160, 25, 15, 0
            }, {
                136, 160, 25, 15, 0
            }
        }
    };
    /**
     * Layout y of the five rows on the result screen: count of judgement 0, count of judgement 1,
     * count of judgements 2 and 3 together, longest run, and score.
     */
    private final int scoreY[] = {
        59, 78, 97, 116, 135
    };
    private final int textCodes[][] = {
        {
            18, 19, 0, 17, 19
        }, {
            12, 20, 18, 8, 2, 11, 8, 18, 19
        }, {
            14, 15, 19, 8, 14, 13
        }
    };
    private final int titleCodes[] = {
        13, 14, 22, 51, 11, 14, 0, 3, 8, 13, 6
    };
    /**
     * Single-bit masks for keyBits bits 0 to 11. drawGame finds the lowest one set in a lane's
     * keyMasks entry and draws iconRects[39 + k] for it.
     */
    private final int bitMasks[] = {
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048
    };
    /**
     * Source rectangles in images[2]. The last twelve entries, 39 to 50, line up with the twelve
     * bitMasks and serve as key hint icons.
     */
    private final int iconRects[][] = {
        {
            1, 1, 8, 10
        }, {
            11, 1, 8, 10
        }, {
            21, 1, 8, 10
        }, {
            31, 1, 8, 10
        }, {
            41, 1, 8, 10
        }, {
            51, 1, 8, 10
        }, {
            61, 1, 8, 10
        }, {
            71, 1, 8, 10
        }, {
            82, 1, 6, 10
        }, {
            92, 1, 7, 10
        }, {
            101, 1, 8, 10
        }, {
            111, 1, 8, 10
        }, {
            121, 1, 8, 10
        }, {
            1, 13, 8, 10
        }, {
            11, 13, 8, 10
        }, {
            21, 13, 8, 10
        }, {
            31, 13, 8, 10
        }, {
            41, 13, 8, 10
        }, {
            51, 13, 8, 10
        }, {
            61, 13, 8, 10
        }, {
            71, 13, 8, 10
        }, {
            81, 13, 8, 10
        }, {
            91, 13, 8, 10
        }, {
            101, 13, 8, 10
        }, {
            111, 13, 8, 10
        }, {
            121, 13, 8, 10
        }, {
            1, 25, 4, 10
        }, {
            6, 25, 3, 10
        }, {
            12, 25, 6, 10
        }, {
            23, 25, 5, 10
        }, {
            33, 25, 5, 10
        }, {
            43, 25, 5, 10
        }, {
            53, 25, 5, 10
        }, {
            62, 25, 5, 10
        }, {
            73, 25, 5, 10
        }, {
            83, 25, 5, 10
        }, {
            92, 25, 6, 10
        }, {
            111, 25, 8, 10
        }, {
            121, 25, 8, 10
        }, {
            1, 27, 6, 9
        }, {
            8, 27, 6, 9
        }, {
            15, 27, 6, 9
        }, {
            22, 27, 6, 9
        }, {
            29, 27, 6, 9
        }, {
            36, 27, 6, 9
        }, {
            43, 27, 6, 9
        }, {
            50, 27, 6, 9
        }, {
            57, 27, 6, 9
        }, {
            64, 27, 6, 9
        }, {
            71, 27, 8, 9
        }, {
            110, 27, 8, 9
        }
    };
    private Font titleFont;
    private Font smallFont;
    private int stage;
    private int pendingStage;
    private int laneCounts[] = new int[5];
    private boolean musicPlaying = false;
    private int lastKeys = 0;
    /**
     * keyBits masks per lane, following keyPressed: lanes 0 to 4 are keys 7, 4, 5 or 8, 6 and 9.
     * 288 is 0x20 | 0x100, so lane 2 answers to either 5 or 8.
     */
    private int keyMasks[] = {
        128, 16, 288, 64, 512
    };
    /**
     * Lanes that take notes. runOptions clears lanes 0 and 4 when flags[6] is set, and loadSong,
     * feedNotes and updateLamps skip disabled lanes. A disabled lane therefore never holds a note
     * for judgeKeys to match.
     */
    private boolean laneEnabled[] = {
        true, true, true, true, true
    };
    private int menuState = 0;
    private Graphics graphics;
    /**
     * Chart file as read by loadStageData, at most 4096 bytes. loadSong reads the header and
     * feedNotes walks the events through dataPos.
     */
    private byte dataBuffer[] = new byte[4096];
    /**
     * Offset of the next unread chart event in dataBuffer. It only moves forward while a song
     * plays, and loadSong sets it again for each play.
     */
    private int dataPos;
    /**
     * Up to 50 live notes. [0] is the time the note appears (−1 marks a free slot). [1] is the
     * time it should be hit. [2] holds the lane in its low nibble plus 16 once judged, and 8 after
     * a reset. [3] is −1 while falling or the burst ticks left after a hit. [4] is the song time
     * of the hit.
     */
    private int notes[][] = new int[50][5];
    /**
     * Fall speed in layout units per ms, scaled by 65536, set by loadSong from the fall duration.
     */
    private int noteSpeed;
    /**
     * Lead time in ms read from the chart header. Every note is targeted this long after its chart
     * time.
     */
    private int fallTime;
    /**
     * Time in ms that a note keeps falling past its target before feedNotes frees it. loadSong
     * sizes it to cover the last 33 layout units, from y 190 down to 223.
     */
    private int noteLead;
    /**
     * Timing step. Each step takes a fifth of fallTime off the fall and narrows the judging
     * windows by 60, 40 and 15 ms from 300, 200 and 75.
     */
    private int difficulty = 0;
    private int tick;
    /**
     * Milliseconds since the song started (startedAt), set by runStage each play frame. Every note
     * time is compared with it.
     */
    private int timeNow;
    /**
     * Wall-clock ms when feedNotes read the end marker. runStage measures both end-of-stage delays
     * from it.
     */
    private long chartEndTime;
    private int frameDelta;
    /**
     * Playable notes in the chart under the current options, as counted by loadSong. runStage
     * turns it into maxScore.
     */
    private int noteCount = 1;
    /**
     * Note set chosen in the options, 0 or 1. Chart notes whose bits 4–5 exceed it are skipped.
     * The starting gauge is 2 segments lower per step.
     */
    private int modeIndex = 0;
    /**
     * True from loadSong until feedNotes meets the end marker. While it is false, runStage only
     * waits out the end-of-stage delays.
     */
    private boolean songPlaying;
    /**
     * Held keys this frame; a lane press is a bit set here but not in keysPrev.
     */
    private int keysNow;
    private int keysPrev;
    private int pendingAction = 0;
    /**
     * Top-level screen for paint: −1 splash, 0 loading, 1 menu, 2 scroll scene, 3 game, 5 logo.
     */
    private int screen = 0;
    private int prevScreen = 0;
    /**
     * True on frames in which a 100 ms tick elapsed. Timers counted in ticks (pose, lamps, bursts,
     * marks, result animation) only advance then, so they keep the same pace whatever the frame
     * rate.
     */
    private boolean tickFlag;
    /**
     * Time of the last tick boundary. It advances by exactly 100 per tick, so after a 300 ms frame
     * the next three frames each fire a tick and no time is lost.
     */
    private long lastTickMs;
    /**
     * runFrame reads the clock only while this is false; while it is true, now stays 0 and no tick
     * fires.
     */
    private boolean realTime;
    /**
     * Menu sub-page: 0 is the main grid and 1 the options page.
     */
    private int menuPage = 0;
    private boolean menuOpen = false;
    /**
     * When false, the current menu page resets its cursor and setup on its next frame.
     */
    private boolean menuReady = false;
    private String statusText = "";
    private int padding;
    private int timer = 0;
    /**
     * Shared cursor. It holds the menu grid item, the options row, or the chart 0 to 2 in chart
     * select. loadStageData, loadStageImage, loadSong and the chart select drawing read it as the
     * chart number.
     */
    private int selectedIndex = 0;
    /**
     * Judgement of the latest hit, from 0 (best) to 3 (missed), or −1 after a reset. drawGame uses
     * it to pick the panel pose.
     */
    private int lastJudge;
    /**
     * Per lane {judgement, ticks left} for the mark under the lane. The mark shows while ticks is
     * 0 or more, and −1 hides it.
     */
    private int hits[][] = new int[5][2];
    private int phase;
    /**
     * Ticks left of the pose after a hit. hitNote sets it to 5, and drawGame draws the pose only
     * while it is still 5.
     */
    private int flashTimer;
    /**
     * Count of hits for each judgement 0 to 3, shown on the result screen.
     */
    private int judgeCounts[] = new int[4];
    /**
     * Current run of best judgements. Judgements 2 and 3 reset it, and judgement 1 leaves it
     * unchanged.
     */
    private int hitRun;
    private int maxHitRun;
    private boolean redrawRun;
    /**
     * Points for a perfect run over every playable note. It divides both parts of the 100000-point
     * score.
     */
    private int maxScore = 1;
    /**
     * [0] holds points from best judgements at full weight, [1] points from judgement 1, which
     * count 80%.
     */
    private int scoreParts[] = new int[2];
    private boolean redrawScore;
    /**
     * Points of the latest best judgement, taken from pointTable by run length. A judgement 1 adds
     * the current value again without growing the run.
     */
    private int pointValue;
    /**
     * Points by run length, indexed by hitRun. Runs 1 to 3 score 1, then 2, 3 and so on up to 10
     * at run 12. hitNote uses 10 for any longer run.
     */
    private final int pointTable[] = {
        1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10
    };
    /**
     * Worst judgement class seen this play: 1 after a judgement 1, 2 after a 2, 3 after a 3. It
     * only rises until resetStage sets it to 0.
     */
    private int speedLevel;
    /**
     * Gauge state. [1] is the number of lit segments (1 to 24), [2] the progress toward the next
     * segment in quarters, and [0] twice [1].
     */
    private int levelStats[] = new int[3];
    private boolean redrawLevel;
    /**
     * Count of idle animation steps; drawGame picks the idle column from it.
     */
    private int idleFrame;
    private int idleTicks;
    /**
     * True for the first drawn play frame, so drawGame paints the whole background and every
     * counter before switching to partial redraws.
     */
    private boolean firstFrame = true;
    /**
     * Ticks each lane's press flash stays on; updateLamps sets 2 and drawGame counts down.
     */
    private int lampTimers[] = {
        0, 0, 0, 0, 0
    };
    private int stagePtr = 0;
    /**
     * [0] game sheet, [1] title and result sheet, [2] interface sheet, loaded by updateLoading
     * from game01.png, title01.png and default.png.
     */
    private Image images[] = new Image[3];
    /**
     * 0 while the chart plays. Once the last notes have had time to land, it becomes 2 if the
     * gauge held 17 or more segments and 1 otherwise. It picks the final pose and the result art.
     */
    private int rankOutcome;
    /**
     * Set when the result screen leaves for the menu; runFrame then frees the stage images.
     */
    private boolean gameOver = false;
    /**
     * When false, the current gameState runs its setup on the next frame. Every state change
     * clears it.
     */
    private boolean stageInit = false;
    /**
     * Step of the game screen: 4 chart select, 1 chart load, 0 play, 2 result.
     */
    private int gameState = 1;
    /**
     * Ticks since the current gameState began. Each state change resets it, and it drives the
     * result animation.
     */
    private int stateTicks;
    /**
     * Result choice: 0 retries and −1 returns to the menu. Its default of 0 preselects retry.
     */
    private int resultIndex;
    private boolean hitFlag = false;
    private int hitFlash;
    private long lastHitMs = 0L;
    private boolean showMenu = true;
    private int lastCursor;
    private int rankHitsCount;
    private int lastHit;
    private int elapsed;
    /**
     * Segment count that drawGauge drew last, so a partial redraw only touches the difference.
     */
    private int lastLevelCount = 0;
    private int pausedFrames;
    private int selectedTab = 0;
    private int loopCount = 1;
    private int nextEvent = 0;
    private int tempoLevel = 1;
    private boolean helpShown = false;
    /**
     * Option and display switches. flags[1] at 0 shows key hints, flags[6] nonzero selects the
     * three-lane layout, and flags[24] at 0 draws a header strip from stageImagesBuf[1].
     */
    private int flags[] = new int[25];
    private String statusLabel = "";
    private HttpConnection conn;
    private InputStream input;
    private OutputStream output;
    private long downloadStart;
    private long downloadEnd;
    private HttpConnection conn2;
    private InputStream input2;
    private int retry;
    private byte buffer[] = null;
    private int readCount = 0;
    private boolean failed = false;
    private int prevStats[] = new int[4];
    private final int versionCode;
    private int frameRate;
    private int fpsCounter;
    private int keyPressedBits;
    private boolean ready;
    private int errorCode;
    private String labelsArr[];
    private String buttonLabels[];
    private String urlBase;
    private String urlPath;
    private String serverText;
    private int retryCount;
    private int sentCount;
    private int levelTable[];
    private int scoreTable[];
    private int codeTable[];
    private int strTable[];
    private char nameBuf[][];
    private int sizeTable[];
    private char keyBuf[][];
    private int offsetTable[];
    private int crcTable[];
    private char fontBuf[][];
    private int pageSize[];
    private int stageNames[][];
    private int stageStars[][];
    private char stageRecords[][][];
    private int stageCounts[][];
    private int rankTimes[][];
    private int rankTable[][];
    private int scoreBoard[][];
    private int hitTable[][];
    private int hitCount[][];
    private int scoreLog[][];
    private int clearCount[][];
    private int timeLog[][];
    private char recordBuf[][][];
    private int levelMaps[][];
    private int spriteBuf[][];
    private char comboTable[][][];
    private Image tileImages[][];
    private long startMs;
    private int levelScores[];
    private int levelHits[];
    private int levelBits[];
    private int levelStars[];
    private int rankScores[];
    private int rankHits[];
    private int rankBits[];
    private int rankMarks[];
    private int rankFlags[];
    private int bestScores[];
    private boolean audioOn;
    private boolean pauseOn;
    private boolean muted;
    private boolean sfxOn;
    private boolean extraFlag;
    private String statusMsg;
    private boolean vibrate;
    private int speedStep;
    private boolean ledOn;
    /**
     * Stage art of the chosen chart. [0] holds the animated panel frames and [1] the panel borders
     * and overlays, loaded by loadStageImage.
     */
    private Image stageImagesBuf[];
    private boolean dirtyFlag;
    /**
     * Set on screen changes. runMenu and runFrame run their entry setup when they see it and then
     * clear it.
     */
    private boolean needReload;
    private int hudMode;
    private Display display;
    private GameCanvas canvas;
    private boolean firstStart;

    /**
     * Canvas that drives the whole game from its own thread. run repaints continuously, paint
     * dispatches on midlet.screen, and the key callbacks fill keyBits and keyPending between
     * frames for the handlers to read.
     */
    private static class GameCanvas extends Canvas implements CommandListener, Runnable {

        private long randomSeed;
        public boolean firstPaint;
        private Graphics canvasGraphics;
        /**
         * Left margin that centres the 180-wide play area. Every drawing call adds it, as offsetY
         * is added vertically.
         */
        private int offsetX;
        private int offsetY;
        /**
         * Seven images loaded on demand from /00.png to /06.png. Slot 0 is the scroll scene, 1 the
         * icon sheet for drawIcon, 2 to 4 the chart banners, and 5 and 6 the chart select markers.
         */
        private Image spriteImages[];
        private Font font;
        private int loadedFrames;
        private RecordStore recordStore;
        private String recordName;
        private Random rng;
        /**
         * Keys held right now, one bit per key, kept by keyPressed and keyReleased. readKeys hands
         * it to the frame code.
         */
        private int keyBits;
        /**
         * Navigation presses not yet handled. Each handler reads it and then clears it, so one
         * press acts once.
         */
        private int keyPending;
        /**
         * Wall-clock ms when the song started; timeNow counts from it.
         */
        private long startedAt;
        private boolean running;
        private boolean aborted;
        private boolean pendingRedraw;
        private int slotCounter;
        private int lastTime;
        private int selected;
        private int focusIndex;
        private int scrollY;
        private int spriteFrame;
        private int hudState;
        private int animTicks;
        private String errorText;
        private String playerName;
        private long clockStart;
        private long frameStart;
        private long clockBase;
        private int waitFrames;
        /**
         * Set when the gap between play frames exceeds 100 ms; runFrame then skips its sleep once.
         */
        private boolean slowFrame;
        private int timelineOffset;
        private int resultSlot;
        private byte stageBlob[];
        private boolean useCache;
        private int menuMode;
        private long loadTimes[];
        private long keysHeld;
        private long stepTime;
        /**
         * Sum of sampled frame gaps; with sampleCount it gives avgFrameMs.
         */
        private int frameTimeSum;
        private int sampleCount;
        private int avgFrameMs;
        /**
         * Canvas width after full-screen mode; the margins are derived from it.
         */
        private int screenWidth;
        private int screenHeight;
        /**
         * When false, playMidi returns at once. The options page toggles it.
         */
        private boolean soundOn;
        /**
         * The single MIDI player. playMidi closes it before creating the next one.
         */
        private Player player;
        /**
         * Set by the exit command or the fourth menu item; run then calls notifyDestroyed.
         */
        private boolean exitRequested;
        private Image logoFrames[];
        /**
         * Frame counter shared by updateSplash and updateLogo. updateSplash sets it back to 0
         * before handing over, so the logo starts from its first step.
         */
        private int splashFrame;
        /**
         * Vertical offset of the scroll scene image, kept between −180 and 0.
         */
        private int scrollPos;
        /**
         * For each chart, how many copies of marker 5 and then of marker 6 runChartSelect draws in
         * a row: 2+5, 4+3 and 3+4, seven in total each time.
         */
        private int menuCounts[][];
        private Image loadingImages[];
        /**
         * Step of updateLoading. It selects which sheet to load and which loading frame to show.
         */
        private int menuTick;
        private int paintTick;
        private int touchCount;
        /**
         * True once loadSong has started the song; runResult and runMenu clear it.
         */
        private boolean loadedFlag;
        private boolean hasSave;
        private boolean dirty;
        public Image logoImage;
        public Image agentImage;
        /**
         * [0] returns to menu page 0 and [1] exits, as handled in commandAction. They are shown
         * from resetStage until runResult removes them.
         */
        public Command commands[];
        public Image faceImage;
        public Image bgImage;
        public Image boxImage;
        public Image copyrightImage;
        public int displayMode;
        public Image returnImage;
        public Image backImage;
        private final GameMidlet midlet;

        /**
         * Draws a whole sprite at unscaled screen coordinates, loading it first if its slot is
         * empty.
         */
        public void drawSprite(int frame, int x, int y) {
            if(spriteImages[frame] == null) {
                loadImage(frame);
            }
            midlet.graphics.drawImage(spriteImages[frame], offsetX + x, offsetY + y, 0);
        }

        /**
         * Loads /NN.png once per slot, zero-padded to two digits (frame 3 gives /03.png). A failed
         * load leaves the slot null and is ignored.
         */
        public void loadImage(int frame) {
            try {
                String num = frame < 10 ? "0" + frame : "" + frame;
                String path = "/" + num + ".png";
                if(spriteImages[frame] == null)
                    spriteImages[frame] = Image.createImage(path);
            }
            catch(Exception e) { }
        }

        private int readKeys() {
            return keyBits;
        }

        // Coordinates are given in 240-wide layout units and mapped to the 180-wide screen.
        private void drawClipped(Image src, int destX, int destY, int srcX, int srcY, int srcW, int srcH) {
            // Clips to the destination rectangle, then draws the whole sheet shifted so that
            // source (srcX, srcY) lands on (destX, destY). Source offsets go through the same 3/4
            // scaling. Example: destX 20 and srcX 80 put the clip at x 15 and the image at x −45,
            // so sheet pixel 60 appears at 15.
            midlet.graphics.setClip(destX * 3 / 4 + offsetX, destY * 3 / 4 + offsetY, srcW * 3 / 4, srcH * 3 / 4);
            midlet.graphics.drawImage(src, (destX - srcX) * 3 / 4 + offsetX, (destY - srcY) * 3 / 4 + offsetY, 0);
            // Restores the clip to the 180x180 square at the offsets, so later draws stay inside
            // the play area.
            midlet.graphics.setClip(offsetX, offsetY, 180, 180);
        }

        /**
         * Same cut-out drawing as drawClipped but in screen units with no scaling. Callers that
         * think in layout units scale x and y themselves, as drawIcon does.
         */
        private void drawSpriteClipped(Image src, int destX, int destY, int srcX, int srcY, int srcW, int srcH) {
            midlet.graphics.setClip(destX + offsetX, destY + offsetY, srcW, srcH);
            midlet.graphics.drawImage(src, destX - srcX + offsetX, destY - srcY + offsetY, 0);
            midlet.graphics.setClip(offsetX, offsetY, 180, 180);
        }

        /**
         * Left x that centres an item of the given width in the 240-unit layout; a width of 100
         * gives 70.
         */
        private int centerX(int width) {
            return (240 - width) / 2;
        }

        /**
         * Reads the chart resource for selectedIndex 0 to 2 into dataBuffer. Returns true when
         * reading completes and false on any error. A chart longer than 4096 bytes is cut at the
         * buffer's end.
         */
        private boolean loadStageData()
        {
            try
            {
                switch (midlet.selectedIndex)
                {
                 case 0:
                     midlet.input = new DataInputStream(getClass().getResourceAsStream("/p5.asi"));
                     break;

                 case 1:
                     midlet.input = new DataInputStream(getClass().getResourceAsStream("/p12.asi"));
                     break;

                 case 2:
                     midlet.input = new DataInputStream(getClass().getResourceAsStream("/p13.asi"));
                     break;

                 default:
                     break;
                }
                // read may return fewer bytes than asked, so read until the buffer is full or the
                // chart ends.
                for (int n = 0, r; n < midlet.dataBuffer.length && (r = midlet.input.read(midlet.dataBuffer, n, midlet.dataBuffer.length - n)) > 0; n += r) {
                }
                midlet.input.close();
                return true;
            }
            catch(Throwable _ex)
            {
                return false;
            }
        }

        /**
         * Decodes chart bytes 1 to 30 as Shift_JIS text and trims it. Returns the literal "test"
         * if the platform lacks that encoding.
         */
        private String readTitle()
        {
            try
            {
                 return new String(midlet.dataBuffer, 1, 30, "SJIS").trim();
            }
            catch(UnsupportedEncodingException _ex)
            {
                return "test";
            }
        }

        /**
         * Scroll scene. A pending DOWN shifts the image up by 10 and UP shifts it back, clamped to
         * an offset between −180 and 0. Because keyPending is cleared after drawing, each press
         * moves the image once.
         */
        public void drawScrollScene() {
            midlet.graphics.setColor(0, 0, 0);
            midlet.graphics.fillRect(0, 0, 180 + offsetX * 2, 189 + offsetY * 2);
            midlet.graphics.setColor(255, 255, 255);
            loadImage(0);
            if((keyPending & 0x2000) != 0) {
                scrollPos -= 10;
                if(scrollPos < -180) {
                    scrollPos = -180;
                }
            }
            else if((keyPending & 0x1000) != 0) {
                scrollPos += 10;
                if(scrollPos > 0) {
                    scrollPos = 0;
                }
            }
            midlet.graphics.drawImage(spriteImages[0], offsetX + 0, offsetY + scrollPos, 0);
            keyPending = 0;
        }

        /**
         * Draws one of fourteen cells of sprite 1 chosen by index. x and y arrive in layout units
         * and are scaled by 3/4 here, while the source cell is given in the sheet's own pixels.
         * Any other index draws nothing.
         */
        public void drawIcon(int index, int x, int y) {
            loadImage(1);
            switch(index) {
            case 0:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 0, 0, 38, 19);
                break;

            case 1:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 38, 0, 38, 19);
                break;

            case 2:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 76, 0, 38, 19);
                break;

            case 3:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 114, 0, 38, 19);
                break;

            case 4:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 156, 4, 10, 13);
                break;

            case 5:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 0, 19, 38, 19);
                break;

            case 6:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 38, 19, 38, 19);
                break;

            case 7:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 76, 19, 19, 19);
                break;

            case 8:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 94, 19, 19, 19);
                break;

            case 9:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 114, 19, 38, 19);
                break;

            case 10:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 156, 22, 10, 13);
                break;

            case 11:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 170, 0, 38, 19);
                break;

            case 12:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 189, 0, 38, 19);
                break;

            case 13:
                drawSpriteClipped(spriteImages[1], x * 3 / 4, y * 3 / 4, 170, 19, 38, 19);
                break;

            default:
                break;
            }
        }

        /**
         * Step 0 is a blank white screen, steps 1 to 3 show the first three logo images, and any
         * higher step the fourth, all at (26, 75). The images load on the first call and stay
         * until updateLogo frees them.
         */
        public void drawLogoFrame(int step) {
            try {
                if(logoFrames[0] == null)
                    logoFrames[0] = Image.createImage("/logo_025.png");
                if(logoFrames[1] == null)
                    logoFrames[1] = Image.createImage("/logo_050.png");
                if(logoFrames[2] == null)
                    logoFrames[2] = Image.createImage("/logo_075.png");
                if(logoFrames[3] == null)
                    logoFrames[3] = Image.createImage("/logo_100.png");
            }
            catch(Exception e) { }
            switch(step) {
            case 0:
                midlet.graphics.setColor(255, 255, 255);
                midlet.graphics.fillRect(offsetX + 0, offsetY + 0, getWidth(), getHeight());
                break;

            case 1:
                midlet.graphics.setColor(255, 255, 255);
                midlet.graphics.fillRect(offsetX + 0, offsetY + 0, getWidth(), getHeight());
                midlet.graphics.drawImage(logoFrames[0], offsetX + 26, offsetY + 75, 0);
                break;

            case 2:
                midlet.graphics.setColor(255, 255, 255);
                midlet.graphics.fillRect(offsetX + 0, offsetY + 0, getWidth(), getHeight());
                midlet.graphics.drawImage(logoFrames[1], offsetX + 26, offsetY + 75, 0);
                break;

            case 3:
                midlet.graphics.setColor(255, 255, 255);
                midlet.graphics.fillRect(offsetX + 0, offsetY + 0, getWidth(), getHeight());
                midlet.graphics.drawImage(logoFrames[2], offsetX + 26, offsetY + 75, 0);
                break;

            default:
                midlet.graphics.setColor(255, 255, 255);
                midlet.graphics.fillRect(offsetX + 0, offsetY + 0, getWidth(), getHeight());
                midlet.graphics.drawImage(logoFrames[3], offsetX + 26, offsetY + 75, 0);
                break;
            }
        }

        /**
         * Shows step splashFrame / 3 each call. Steps 0 to 3 last three frames each, and the last
         * image holds from frame 12 to 72, 73 calls in all. The next call frees the images and
         * switches to the loading screen.
         */
        public void updateLogo() {
            if(splashFrame <= 72) {
                drawLogoFrame(splashFrame / 3);
                splashFrame++;
            } else {
                for(int i = 0; i < 4; i++)
                    logoFrames[i] = null;

                System.gc();
                midlet.prevScreen = midlet.screen;
                midlet.screen = 0;
                midlet.needReload = true;
            }
        }

        /**
         * Loads its images, including the loading frames used later by updateLoading, on the first
         * call. It then shows the first image for 80 frames and the second for 80 more. Call 161
         * frees both, resets splashFrame and switches to the logo screen (5).
         */
        public void updateSplash() {
            if(splashFrame == 0) {
                try {
                    logoImage = Image.createImage("/mbox.png");
                    agentImage = Image.createImage("/agent.png");
                    for(int i = 0; i < 3; i++)
                        loadingImages[i] = Image.createImage("/load" + i + ".png");

                }
                catch(Exception e) { }
            }
            splashFrame++;
            midlet.graphics.setColor(0);
            midlet.graphics.fillRect(0, 0, 300, 300);
            if(splashFrame <= 80) {
                midlet.graphics.drawImage(logoImage, 0 + offsetX, 0 + offsetY, 0);
            } else
            if(splashFrame > 80 && splashFrame <= 160) {
                midlet.graphics.drawImage(agentImage, 0 + offsetX, 0 + offsetY, 0);
            } else {
                agentImage = null;
                logoImage = null;
                System.gc();
                splashFrame = 0;
                midlet.prevScreen = midlet.screen;
                midlet.screen = 5;
                midlet.needReload = true;
            }
        }

        /**
         * Shows both commands. resetStage calls it at the start of each play.
         */
        public void addCommands() {
            addCommand(commands[0]);
            addCommand(commands[1]);
        }

        /**
         * Removes both commands and adds back only commands[1], so exit ends up as the only one
         * shown.
         */
        public void showLastCommand() {
            removeCommand(commands[0]);
            removeCommand(commands[1]);
            addCommand(commands[1]);
        }

        public void removeCommands() {
            removeCommand(commands[0]);
            removeCommand(commands[1]);
        }

        /**
         * One frame of the game screen. On entry (needReload) it blacks out the margins, starts at
         * chart select and plays se1.mid. It then advances the 100 ms tick, snapshots the keys,
         * runs the current gameState and paces the frame. It always returns 1.
         */
        private int runFrame()
        {
            long now = 0L;

            if (midlet.needReload) {
                midlet.graphics.setColor(0, 0, 0);
                midlet.graphics.fillRect(0, 0, offsetX, screenHeight);
                midlet.graphics.fillRect(180 + offsetX, 0, offsetX + 1, screenHeight);
                midlet.graphics.fillRect(0, 0, screenWidth, offsetY);
                midlet.graphics.fillRect(0, 189 + offsetY, screenWidth, offsetY + 1);
                midlet.gameOver = false;
                midlet.stageInit = false;
                midlet.stateTicks = 0;
                midlet.gameState = 4;
                playMidi("/se1.mid", 1);
                midlet.lastTickMs = System.currentTimeMillis();
                midlet.hitFlag = false;
                midlet.tickFlag = true;
                midlet.needReload = false;
            }

            // While realTime is set, now stays 0 and the difference is negative, so no tick fires.
            if (!midlet.realTime) {
                now = System.currentTimeMillis();
            }
            if (now - midlet.lastTickMs >= 100L) {
                midlet.lastTickMs += 100L;
                midlet.stateTicks++;
                midlet.tickFlag = true;
            } else {
                midlet.tickFlag = false;
            }

            // Keys are read once so that every handler this frame sees the same held state.
            midlet.keysNow = readKeys();

            switch (midlet.gameState)
            {
                case 0:
                    runStage();
                    break;

                case 1:
                    runChartLoad();
                    break;

                case 2:
                    runResult();
                    break;

                case 4:
                    runChartSelect();
                    break;

                default:
                    break;
            }

            midlet.keysPrev = midlet.keysNow;

            if (midlet.hitFlag && midlet.menuState == 0) {
                midlet.hitFlag = false;
            }

            // Leaving for the menu frees the stage images only after this frame has finished
            // drawing with them.
            if (midlet.gameOver) {
                clearImages();
            }
            try {
                // After 20 samples, frames are topped up toward 55 ms. Example: an average of 35
                // ms sleeps 10 + 20 ms. A frame that took over 100 ms sets slowFrame, and the
                // next frame then skips the sleep.
                if (sampleCount < 20 || !slowFrame) {
                    Thread.sleep(10L);
                    if (avgFrameMs < 55 && sampleCount >= 20) {
                        Thread.sleep(55 - avgFrameMs);
                    }
                }
                slowFrame = false;
            } catch (Exception _ex) {
            }
            return 1;
        }

        private void clearImages() {
            try {
                for (int i = 0; i < 2; i++) {
                    clearImage(i);
                }
            } catch (Exception _ex) {
            }
        }

        private void clearImage(int index) {
            try {
                if (midlet.stageImagesBuf[index] != null) {
                    midlet.stageImagesBuf[index] = null;
                }
            } catch (Exception _ex) {
            }
            System.gc();
        }

        /**
         * Play state. The first frame after a state change resets the scores, loads the chart
         * images and song and draws the full screen. Every frame then samples the frame time, sets
         * timeNow, spawns and judges notes, lights lamps and redraws. It hands over to the result
         * state once the end-of-stage delay has passed.
         */
        private void runStage() {
            if (!midlet.stageInit) {
                midlet.stageInit = true;
                resetStage();

                for (int j = 0; j < 2; j++) {
                    loadStageImage(j);
                }

                midlet.graphics.setColor(0, 0, 0);
                midlet.graphics.fillRect(0, 0, 180 + (offsetX * 2), 189 + (offsetY * 2));
                midlet.graphics.setColor(255, 255, 255);
                drawGame();
                midlet.firstFrame = false;
                // loadSong also starts the music and sets startedAt, so timeNow counts from the
                // start of the song.
                loadSong();
                if (!midlet.realTime) {
                    midlet.lastTickMs = System.currentTimeMillis();
                }
                // Maximum reachable combo points for the notes of this chart.
                midlet.maxScore = 0;
                int k = midlet.noteCount;
                int i = 1;
                // Example: for 15 notes the loop adds pointTable[1] to pointTable[12] = 57 over
                // twelve iterations and leaves k = 3, so maxScore = 57 + 30 = 87. That is the
                // score of an unbroken run at 10 points per note after run 12.
                for (; (k > 0) && (i < midlet.pointTable.length); k--) {
                    midlet.maxScore += midlet.pointTable[i];
                    i++;
                }
                if (k > 0) {
                    midlet.maxScore += 10 * k;
                }

                // Starting the frame clock here keeps the long setup frame out of the frame-time
                // samples.
                frameStart = System.currentTimeMillis();
                slowFrame = false;
                clockBase = 0L;
            }

            clockStart = System.currentTimeMillis();

            if (waitFrames > 0) {
                waitFrames--;
                if (waitFrames == 0) {
                    playerName = "AAAAA";
                }
            }
            // Average frame time over the first 20 plausible frames.
            if ((sampleCount < 20 && clockStart - frameStart < 130L) && clockStart - frameStart > 10L) {
                if (sampleCount < 10) {
                    frameTimeSum += clockStart - frameStart;
                    ++sampleCount;
                } else {
                    frameTimeSum += clockStart - frameStart;
                    ++sampleCount;
                    // avgFrameMs is only set from the eleventh sample on, and frames outside
                    // 10–130 ms are not sampled.
                    avgFrameMs = frameTimeSum / sampleCount;
                }
            }
            // A gap over 100 ms marks this frame slow, so runFrame skips its sleep once to catch
            // up.
            if ((clockStart - frameStart) > 100L) {
                slowFrame = true;
            }
            frameStart = System.currentTimeMillis();
            // timeNow is the song time used to spawn, place and judge every note this frame.
            midlet.timeNow = (int) (clockStart - startedAt);
            if (midlet.timeNow != 0) {
                midlet.frameDelta = midlet.timeNow;
            }

            feedNotes();
            judgeKeys();
            updateLamps();
            drawGame();
            // Once the end marker is fed, fallTime is waited so the last notes can land. A gauge
            // of 17 or more segments then gives outcome 2, else 1. This matches the 17 segments
            // drawn with tile 0 in gaugeSegments.
            if (!midlet.songPlaying && midlet.chartEndTime + midlet.fallTime < System.currentTimeMillis()) {
                if (midlet.levelStats[1] >= 17) {
                    midlet.rankOutcome = 2;
                } else {
                    midlet.rankOutcome = 1;
                }
            }
            // Three seconds after the last notes could land, the game moves to the result state
            // with fresh tick timing.
            if (!midlet.songPlaying && midlet.chartEndTime + midlet.fallTime + 3000L < System.currentTimeMillis()) {
                midlet.stageInit = false;
                midlet.stateTicks = 0;
                midlet.gameState = 2;
                midlet.realTime = false;
                midlet.lastTickMs = System.currentTimeMillis();
            }

            midlet.firstFrame = false;
        }

        /**
         * Chart select. RIGHT and LEFT cycle selectedIndex over three charts with wrap (LEFT from
         * 0 gives 2), and FIRE moves to chart load. The frame then draws the selected chart's
         * markers and banner over a blue band.
         */
        private void runChartSelect() {
            if ((keyPending & 0x4000) != 0) {
                midlet.selectedIndex = (midlet.selectedIndex + 1) % 3;
            } else if ((keyPending & 0x8000) != 0) {
                midlet.selectedIndex = (3 + midlet.selectedIndex - 1) % 3;
            } else if ((keyPending & 0x100000) != 0) {
                midlet.stageInit = false;
                midlet.stateTicks = 0;
                midlet.gameState = 1;
            }
            midlet.graphics.setColor(2, 175, 238);
            midlet.graphics.fillRect(offsetX + 0, offsetY + 112, 180, 75);
            for (int i = 2; i < 5; i++) {
                if (spriteImages[i] == null) {
                    loadImage(i);
                }
            }
            drawClipped(midlet.images[2], 20, 204, 80, 64, 12, 12);
            drawClipped(midlet.images[2], 208, 204, 104, 64, 12, 12);
            loadImage(5);
            loadImage(6);
            // Draws menuCounts[0] copies of marker 5, then menuCounts[1] copies of marker 6
            // continuing the same row, 15 screen units apart. Example: chart 0 puts two at x 30
            // and 45, then five starting at x 60.
            for (int k = 0; k < menuCounts[0][midlet.selectedIndex]; k++) {
                midlet.graphics.drawImage(spriteImages[5], offsetX + (40 + (k * 20)) * 3 / 4, offsetY + 127, 0);
            }

            for (int l = 0; l < menuCounts[1][midlet.selectedIndex]; l++) {
                midlet.graphics.drawImage(spriteImages[6], offsetX + (40 + ((menuCounts[0][midlet.selectedIndex] + l) * 20)) * 3 / 4, offsetY + 127, 0);
            }

            // Banner sprite 2, 3 or 4 for charts 0, 1 or 2.
            drawClipped(spriteImages[midlet.selectedIndex + 2], 40, 190, 0, 0, 160, 40);
            keyPending = 0;
        }

        /**
         * Loads the chosen chart into dataBuffer once and switches to play in the same frame.
         * Clearing stageInit lets runStage run its setup on the next frame.
         */
        private void runChartLoad() {
            if (!midlet.stageInit) {
                midlet.stageInit = true;
                startGame();
            }
            if (midlet.tickFlag) {
                midlet.rankHitsCount++;
                midlet.elapsed++;
            }
            keyPending = 0;
            if (midlet.lastHit != -1) {
                if (midlet.elapsed >= 2) {
                    midlet.lastHit = -1;
                }
            }
            midlet.stageInit = false;
            midlet.stateTicks = 0;
            midlet.gameState = 0;
        }

        /**
         * The lane field is set to 8 so empty slots cannot match any lane in judgeKeys.
         */
        private void resetStage() {
            // Both commands stay visible throughout play.
            addCommands();
            midlet.lastJudge = -1;
            midlet.phase = 0;
            midlet.judgeCounts[0] = 0;
            midlet.judgeCounts[1] = 0;
            midlet.judgeCounts[2] = 0;
            midlet.judgeCounts[3] = 0;
            midlet.hitRun = 0;
            midlet.maxHitRun = 0;
            midlet.redrawRun = true;
            for (int i = 0; i < midlet.scoreParts.length; i++) {
                midlet.scoreParts[i] = 0;
            }
            midlet.redrawScore = true;
            midlet.pointValue = 1;
            midlet.speedLevel = 0;
            midlet.levelStats[2] = 0;
            // Starting gauge is 13 segments in mode 0 and 11 in mode 1.
            midlet.levelStats[1] = 13 - (midlet.modeIndex * 2);
            midlet.redrawLevel = true;
            midlet.idleFrame = 0;
            // Starts at −1 so the first increment gives 0, and drawGame draws an idle frame on the
            // very first play frame.
            midlet.idleTicks = -1;
            midlet.firstFrame = true;
            midlet.flashTimer = 0;
            // Drops the chart select sprites in slots 0 to 6 before the larger stage images load.
            for (int i = 0; i < 7; i++) {
                spriteImages[i] = null;
            }
            System.gc();
            midlet.rankOutcome = 0;
            for (int j = 0; j < midlet.lampTimers.length; j++) {
                midlet.lampTimers[j] = 0;
            }
            for (int k = 0; k < midlet.hits.length; k++) {
                midlet.hits[k][1] = -1;
            }
            for (int l = 0; l < 50; l++) {
                midlet.notes[l][0] = -1;
                midlet.notes[l][1] = -1;
                midlet.notes[l][2] = 8;
            }
        }

        /**
         * Draws the play screen in layers. First the background (all of it on the first frame,
         * only the lane area after), then the side panel pose, lane flashes, notes and bursts, and
         * judgement marks. Combo, gauge and score follow when they changed, then the key hints. It
         * also counts down the tick-based timers it draws.
         */
        private void drawGame() {
            if (midlet.firstFrame) {
                // First frame: the whole game sheet background, the header band, the optional
                // header strip and the full gauge.
                drawClipped(midlet.images[0], 0, 0, 0, 38, 240, 252);
                drawClipped(midlet.images[0], 0, 0, 0, 0, 240, 37);
                if (midlet.flags[24] == 0) {
                    drawClipped(midlet.stageImagesBuf[1 + touchCount], 24, 12, 0, 181, 96, 12);
                }
                drawNothing();
                drawGauge(true);

                midlet.redrawLevel = false;
            } else {
                // Later frames repaint only the lane area, 114x196 at (15, 29), to erase last
                // frame's notes.
                drawClipped(midlet.images[0], 15, 29, 15, 67, 114, 196);
                // Three-lane layout: covers the outer lanes 0 and 4 and their five markers on
                // every frame.
                if (midlet.flags[6] != 0) {
                    drawClipped(midlet.images[0], 22, 126, 217, 38, 20, 97);
                    drawClipped(midlet.images[0], 103, 126, 217, 137, 20, 97);

                    for (int i = 0; i < 5; i++) {
                        drawClipped(midlet.images[0], 26, 33 + (i * 19), 105, 308, 13, 12);
                        drawClipped(midlet.images[0], 107, 33 + (i * 19), 105, 308, 13, 12);
                    }

                }
            }
            if (midlet.rankOutcome == 0) {
                if (midlet.flashTimer > 0) {
                    // The pose is drawn only while flashTimer is still 5, which lasts until the
                    // next tick. Lower values just wait out the pose before idling resumes.
                    if (midlet.flashTimer == 5) {
                        // A best judgement with a full gauge, or a judgement 2 or 3, draws a large
                        // overlay from stageImagesBuf[1]. A plain best judgement draws the hit
                        // pose, and a judgement 1 draws nothing new.
                        if ((midlet.lastJudge == 0) && (midlet.levelStats[1] == 24)) {
                            drawClipped(midlet.stageImagesBuf[1 + touchCount], 144, 18, 96, 0, 96, 180);
                            drawClipped(midlet.stageImagesBuf[1 + touchCount], 144, 20, 0, 193, 80, 20);
                            showMenuOn();
                        } else if ((midlet.lastJudge == 2) || (midlet.lastJudge == 3)) {
                            drawClipped(midlet.stageImagesBuf[1 + touchCount], 144, 18, 0, 0, 96, 180);
                            drawClipped(midlet.stageImagesBuf[1 + touchCount], 144, 20, 0, 193, 80, 20);
                            showMenuOn();
                        } else if (midlet.lastJudge == 0) {
                            drawPanelBorders();
                            drawClipped(midlet.stageImagesBuf[0 + touchCount], 152, 41, 0, 167, 80, 153);
                        }
                    }
                    if (midlet.tickFlag) {
                        midlet.flashTimer--;
                    }
                }  else if (midlet.tickFlag || midlet.firstFrame) {
                    midlet.idleTicks++;
                    // Every fourth tick advances the idle animation. The column order repeats 1,
                    // 2, 1, 0, using idleFrame % 2 when idleFrame % 4 is 3.
                    if (midlet.idleTicks % 4 == 0) {
                        midlet.idleFrame++;
                        drawPanelBorders();
                        if ((midlet.idleFrame % 4) == 3) {
                            drawClipped(midlet.stageImagesBuf[0 + touchCount], 152, 41, 0 + ((midlet.idleFrame % 2) * 80), 0, 80, 153);
                        } else {
                            drawClipped(midlet.stageImagesBuf[0 + touchCount], 152, 41, 0 + ((midlet.idleFrame % 4) * 80), 0, 80, 153);
                        }
                    }
                }
            } else {
                // After the chart ends, the final pose for outcome 2 or 1 is redrawn on every
                // frame.
                drawPanelBorders();
                if (midlet.rankOutcome == 2) {
                    drawClipped(midlet.stageImagesBuf[0 + touchCount], 152, 41, 80, 167, 80, 153);
                } else {
                    drawClipped(midlet.stageImagesBuf[0 + touchCount], 152, 41, 160, 167, 80, 153);
                }

            }

            // Each pressed lane stays grey until its lampTimers entry reaches 0.
            for (int i = 0; i < midlet.lampTimers.length; i++) {
                if (midlet.lampTimers[i] > 0) {
                    if (midlet.tickFlag) {
                        midlet.lampTimers[i]--;
                    }
                    midlet.graphics.setColor(88, 88, 88);
                    midlet.graphics.fillRect(midlet.panelRects[i][0] * 3 / 4 + offsetX, midlet.panelRects[i][1] * 3 / 4 + offsetY, midlet.panelRects[i][2] * 3 / 4, midlet.panelRects[i][3] * 3 / 4);
                }
            }

            for (int j = 0; j < 50; j++) {
                if (midlet.notes[j][0] == -1) {
                    continue;
                }
                // A note moves 181 layout units during its fall: it appears at y 9 and reaches y
                // 190 at its target time. Example: with noteSpeed 5931, 1000 ms after appearing it
                // is at 9 + 5931000 / 65536 = 9 + 90 = 99.
                int noteY = 9 + (((midlet.timeNow - midlet.notes[j][0]) * midlet.noteSpeed) / 65536);
                int lane = midlet.notes[j][2] & 0xf;
                // The lane ends at y 223, and noteLead is sized so the slot is freed at about the
                // moment the note gets there.
                int visibleHeight = 223 - noteY;
                if (midlet.notes[j][3] == -1) {
                    int drawY = noteY;
                    int srcY = midlet.noteRects[lane][1];
                    int drawH = midlet.noteRects[lane][3];

                    // Above y 29 the top of the sprite is cut, and a note wholly above that line
                    // is skipped. Example: a 15-high note at y 20 loses 9 rows and is drawn at 29
                    // with 6 rows.
                    if (noteY < 29) {
                        int cut = 29 - noteY;
                        if (cut >= midlet.noteRects[lane][3]) {
                            continue;
                        }

                        drawY = noteY + cut;
                        srcY = midlet.noteRects[lane][1] + cut;
                        drawH = midlet.noteRects[lane][3] - cut;
                    } else if (midlet.noteRects[lane][3] > visibleHeight) {
                        if (visibleHeight <= 0) {
                            continue;
                        }
                        drawH = visibleHeight;
                    }
                    drawClipped(midlet.images[0], midlet.noteX[lane] + 1, drawY, midlet.noteRects[lane][0], srcY, midlet.noteRects[lane][2], drawH);
                } else {
                    if (midlet.notes[j][3] > 0) {
                        int burstFrame = 0;
                        // hitNote sets the burst to 5 ticks. Ticks 5–4 draw burstRects[0], and
                        // the last three draw burstRects[1].
                        if (midlet.notes[j][3] <= 3) {
                            burstFrame = 1;
                        }
                        // The burst is placed where the note was when hit ([4]) and centred on it.
                        // Against a 20-wide, 15-high note, x shifts left by (35 − 20) / 2 = 7 and
                        // y up by (35 − 15) / 2 = 10.
                        noteY = 9 + (((midlet.notes[j][4] - midlet.notes[j][0]) * midlet.noteSpeed) / 65536) - ((midlet.burstRects[burstFrame][3] - 15) / 2);
                        int burstVisibleH = 223 - noteY;
                        int burstX = midlet.noteX[lane] - ((midlet.burstRects[burstFrame][2] - midlet.noteRects[lane][2]) / 2);
                        int burstSrcX = midlet.burstRects[burstFrame][0];
                        int burstW = midlet.burstRects[burstFrame][2];
                        int burstH = midlet.burstRects[burstFrame][3];
                        if (midlet.burstRects[burstFrame][3] > burstVisibleH) {
                            if (burstVisibleH <= 0) {
                                continue;
                            }
                            burstH = burstVisibleH;
                        }
                        drawClipped(midlet.images[0], burstX, noteY, burstSrcX + 1, midlet.burstRects[burstFrame][1], burstW, burstH);
                        // The burst counts down on ticks and stops drawing at 0, but the slot
                        // stays taken until feedNotes frees it.
                        if (midlet.tickFlag) {
                            midlet.notes[j][3]--;
                        }
                    }
                }
            }

            // Each lane's mark shows while hits[l][1] is 0 or more. It is cell −2 for a best
            // judgement at full gauge, cells for 0 and 1, and one shared cell for 2 and 3.
            for (int l = 0; l < 5; l++) {
                if (midlet.hits[l][1] >= 0) {
                    if (midlet.tickFlag) {
                        midlet.hits[l][1]--;
                    }
                    int drawX = midlet.faceX[l];
                    int drawYHit = 167;
                    switch (midlet.hits[l][0]) {
                        case -2:
                            drawSpriteClipped(faceImage, drawX * 3 / 4, drawYHit * 3 / 4, 0, 0, 20, 9);
                            break;

                        case 0:
                            drawSpriteClipped(faceImage, drawX * 3 / 4, drawYHit * 3 / 4, 20, 0, 20, 9);
                            break;

                        case 1:
                            drawSpriteClipped(faceImage, drawX * 3 / 4, drawYHit * 3 / 4, 40, 0, 20, 9);
                            break;

                        case 2:
                        case 3:
                            drawSpriteClipped(faceImage, drawX * 3 / 4, drawYHit * 3 / 4, 60, 0, 20, 9);
                            break;

                        default:
                            break;
                    }
                }
            }

            // Combo digits are drawn right to left with units at the right, so a run over 999
            // shows only its last three digits.
            if (midlet.redrawRun || midlet.firstFrame) {
                drawClipped(midlet.images[0], 193, 225, 193, 263, 38, 12);
                int value = midlet.hitRun;

                for (int j = 2; j >= 0; j--) {
                    drawSpriteClipped(midlet.images[0], 147 + (10 * j), 171, midlet.digitPositions[value % 10][0], midlet.digitPositions[value % 10][1], 5, 5);
                    value /= 10;
                }
                midlet.redrawRun = false;
            }
            if (midlet.redrawLevel) {
                drawGauge(false);
                midlet.redrawLevel = false;
            }

            if (midlet.redrawScore || midlet.firstFrame) {
                midlet.redrawScore = false;
                // Score out of 100000: best-judgement points count fully and judgement-1 points at
                // 80%. Example: with maxScore 87, {87, 0} gives 100000, while {40, 10} gives 45977
                // + 9195 = 55172.
                int scoreValue = 100000 * midlet.scoreParts[0] / midlet.maxScore + ((1000 * midlet.scoreParts[1]) * 80) / midlet.maxScore;

                drawSpriteClipped(midlet.images[0], 115, 154, 115, 182, 59, 9);
                // Six digits with units at the right; higher digits beyond six are not shown.
                for (int j = 5; j >= 0; j--) {
                    drawSpriteClipped(midlet.images[0], 117 + (j * 10), 156, midlet.digitPositions[scoreValue % 10][0], midlet.digitPositions[scoreValue % 10][1], 5, 5);
                    scoreValue /= 10;
                }

            }

            // Key hints: for each enabled lane, the icon of the lowest key in its mask. Example:
            // lane 2 (mask 288) stops at bit 5 and draws iconRects[44].
            if (midlet.flags[1] == 0) {
                for (int j = 0; j < midlet.keyMasks.length; j++) {
                    if (midlet.laneEnabled[j]) {
                        for (int k = 0; k < midlet.bitMasks.length; k++) {
                            if ((midlet.bitMasks[k] & midlet.keyMasks[j]) != 0) {
                                int iconIndex = 39 + k;
                                drawSpriteClipped(midlet.images[2], midlet.keyIconX[j], 157, midlet.iconRects[iconIndex][0], midlet.iconRects[iconIndex][1], midlet.iconRects[iconIndex][2], midlet.iconRects[iconIndex][3]);
                                break;
                            }
                        }
                    }
                }

            }
            midlet.graphics.setColor(0, 0, 0);
            midlet.graphics.fillRect(offsetX + 114, offsetY + 146, 60, 2);
        }

        /**
         * Loads stage image slot 0 or 1 for the current chart: chart n uses /c(2n+1).png and
         * /c(2n+2).png, so chart 1 loads c3 and c4. The old slot is freed first, and a failed load
         * leaves it null.
         */
        private void loadStageImage(int stage) {
            try {
                clearImage(stage);
                midlet.stageImagesBuf[stage] = Image.createImage("/c" + ((2 * midlet.selectedIndex) + 1 + stage) + ".png");
            } catch (Exception _ex) {
            }
        }

        /**
         * Blacks out and redraws the frame around the side panel (top, bottom and both sides) from
         * stageImagesBuf[1]. Callers use it before drawing a new pose, so edges of the previous
         * pose do not remain.
         */
        private void drawPanelBorders() {
            midlet.graphics.setColor(0, 0, 0);
            midlet.graphics.fillRect(offsetX + 114, offsetY + 13, 60, 17);
            drawClipped(midlet.stageImagesBuf[1 + touchCount], 152, 18, 160, 181, 80, 23);
            midlet.graphics.setColor(0, 0, 0);
            midlet.graphics.fillRect(offsetX + 114, offsetY + 143, 60, 3);
            drawClipped(midlet.stageImagesBuf[1 + touchCount], 152, 191, 160, 205, 80, 4);
            midlet.graphics.setColor(0, 0, 0);
            midlet.graphics.fillRect(offsetX + 114, offsetY + 146, 60, 1);

            midlet.graphics.setColor(0, 0, 0);
            midlet.graphics.fillRect(offsetX + 174, offsetY + 13, 6, 135);
            drawClipped(midlet.stageImagesBuf[1 + touchCount], 232, 19, 232, 0, 8, 177);
            midlet.graphics.setColor(0, 0, 0);
            midlet.graphics.fillRect(offsetX + 108, offsetY + 13, 6, 135);
            drawClipped(midlet.stageImagesBuf[1 + touchCount], 144, 19, 193, 0, 8, 177);

            drawClipped(midlet.stageImagesBuf[1 + touchCount], 144, 20, 0, 193, 80, 20);
        }

        private void showMenuOn() {
            midlet.showMenu = true;
        }

        /**
         * Draws the gauge of levelStats[1] segments. With redrawAll it paints the empty gauge and
         * every lit cell. Otherwise it draws only the cells added since lastLevelCount, or paints
         * background back over removed ones; going from 14 to 12 restores cells 12 and 13.
         */
        private void drawGauge(boolean redrawAll) {
            int count = midlet.levelStats[1];
            int kind = 0;

            if (redrawAll) {
                midlet.lastLevelCount = count;
                drawClipped(midlet.images[0], 25, 227, 25, 265, 96, 14);
                for (int i = 0; i < count; i++) {
                    int tile = midlet.gaugeSegments[i][2];
                    drawClipped(midlet.images[0], midlet.gaugeSegments[i][0], midlet.gaugeSegments[i][1], midlet.tileRects[tile][0], midlet.tileRects[tile][1], midlet.tileRects[tile][2], midlet.tileRects[tile][3]);
                }
            } else {
                if (midlet.lastLevelCount == count) {
                    return;
                }
                if (count > midlet.lastLevelCount) {
                    for (int i = midlet.lastLevelCount; i < count; i++) {
                        int tile = midlet.gaugeSegments[i][2];
                        drawClipped(midlet.images[0], midlet.gaugeSegments[i][0], midlet.gaugeSegments[i][1], midlet.tileRects[tile][0], midlet.tileRects[tile][1], midlet.tileRects[tile][2], midlet.tileRects[tile][3]);
                    }
                } else {
                    for (int i = count; i < midlet.lastLevelCount; i++) {
                        // Erasing copies the empty gauge from sheet row 265, the same source the
                        // full redraw uses, at the width of tile 0.
                        drawClipped(midlet.images[0], midlet.gaugeSegments[i][0], 227, midlet.gaugeSegments[i][0], 265, midlet.tileRects[kind][2], 14);
                    }
                }
                midlet.lastLevelCount = count;
            }
        }

        private void drawNothing() {
        }

        /**
         * Starts a two-tick lamp for each enabled lane pressed this frame. It also toggles the key
         * hints (flags[1]) whenever pendingRedraw is set.
         */
        private void updateLamps() {
            for (int i = 0; i < midlet.keyMasks.length; i++) {
                if (((midlet.keyMasks[i] & midlet.keysNow) != 0) && ((midlet.keyMasks[i] & midlet.keysPrev) == 0) && (midlet.laneEnabled[i])) {
                    midlet.lampTimers[i] = 2;
                }
            }

            if (pendingRedraw) {
                if (midlet.flags[1] == 0) {
                    midlet.flags[1] = -1;
                } else {
                    midlet.flags[1] = 0;
                }
                pendingRedraw = false;
            }

        }

        // Judges newly pressed lanes against the nearest note in that lane.
        private void judgeKeys() {
            // A press counts only on the frame its bit goes from 0 to 1; holding a key judges
            // nothing further.
            for (int i = 0; i < midlet.keyMasks.length; i++) {
                if (((midlet.keyMasks[i] & midlet.keysNow) != 0) && ((midlet.keyMasks[i] & midlet.keysPrev) == 0)) {
                    int bestDiff = 65535;
                    int bestAbs = 65535;
                    int bestIndex = -1;

                    for (int n = 0; n < 50; n++) {
                        // Only unjudged notes of this lane match: judged ones carry bit 16 and
                        // reset slots hold 8.
                        if (midlet.notes[n][2] != i) {
                            continue;
                        }
                        int diff = midlet.notes[n][1] - midlet.timeNow;

                        // Skips notes farther off than the best so far and any outside ±(300 − 60
                        // × difficulty) ms. At difficulty 0 that is −300 < diff < 300.
                        if ((bestAbs < Math.abs(diff)) || (diff <= (-300 - (-60 * midlet.difficulty))) || (diff >= ((-300 - (-60 * midlet.difficulty)) * -1))) {
                            continue;
                        }
                        bestDiff = diff;
                        bestAbs = Math.abs(diff);
                        bestIndex = n;
                    }

                    if (bestIndex != -1) {
                        // Marks the note judged, so it is neither matched again nor missed later
                        // by feedNotes.
                        midlet.notes[bestIndex][2] |= 16;
                        // Windows at difficulty 0: |diff| ≤ 75 gives judgement 0, 75 < |diff| <
                        // 200 gives 1, and 200 ≤ |diff| < 300 gives 2. Example: pressing 150 ms
                        // early (diff 150) gives 1.
                        if ((bestDiff >= (-75 - (-15 * midlet.difficulty))) && (bestDiff <= (-75 - (-15 * midlet.difficulty)) * -1)) {
                            hitNote(bestIndex, 0);
                        } else if ((bestDiff <= (-200 - (-40 * midlet.difficulty))) || (bestDiff >= ((-200 - (-40 * midlet.difficulty)) * -1))) {
                            if ((bestDiff < (-300 - (-60 * midlet.difficulty))) || (bestDiff >= ((-300 - (-60 * midlet.difficulty)) * -1))) {
                                hitNote(bestIndex, 3);
                            } else {
                                hitNote(bestIndex, 2);
                            }
                        } else {
                            hitNote(bestIndex, 1);
                        }
                    }
                }
            }
        }

        /**
         * Records one judgement for a note. It sets the pose timer, the lane mark and the
         * counters, then updates the burst, gauge, run, score and speedLevel as the judgement
         * requires. judgeKeys calls it for presses and feedNotes for notes that pass unjudged.
         */
        private void hitNote(int noteIndex, int judge) {
            midlet.lastJudge = judge;
            midlet.phase = 3;
            midlet.flashTimer = 5;
            midlet.judgeCounts[judge]++;
            midlet.notes[noteIndex][4] = midlet.timeNow;
            int kind = midlet.notes[noteIndex][2] & 0xf;
            midlet.hits[kind][0] = judge;
            midlet.hits[kind][1] = 5;
            switch (judge) {
                case 0:
                    // Best judgement: a 5-tick burst, half a gauge segment and run + 1. pointValue
                    // then follows the new run; the fourth best in a row gets pointTable[4] = 2.
                    midlet.notes[noteIndex][3] = 5;
                    addLevel(2);
                    midlet.hitRun++;

                    if (midlet.hitRun > midlet.maxHitRun) {
                        midlet.maxHitRun = midlet.hitRun;
                    }
                    midlet.redrawRun = true;
                    if (midlet.hitRun >= midlet.pointTable.length) {
                        midlet.pointValue = 10;
                    } else {
                        midlet.pointValue = midlet.pointTable[midlet.hitRun];
                    }
                    midlet.scoreParts[0] += midlet.pointValue;
                    midlet.redrawScore = true;
                    if (midlet.levelStats[1] == 24) {
                        midlet.hits[kind][0] = -2;
                    }
                    midlet.hitFlag = true;
                    break;

                case 1:
                    midlet.notes[noteIndex][3] = 5;
                    addLevel(1);
                    // Judgement 1 adds the current pointValue to the 80% part without extending
                    // the run.
                    midlet.scoreParts[1] += midlet.pointValue;
                    midlet.redrawScore = true;
                    if (midlet.speedLevel == 0) {
                        midlet.speedLevel = 1;
                    }
                    break;

                case 2:
                case 3:
                    // Judgements 2 and 3 leave the note drawn as falling until feedNotes frees its
                    // slot.
                    midlet.notes[noteIndex][3] = -1;
                    removeLevel();
                    if (judge == 2) {
                        if (midlet.speedLevel <= 1) {
                            midlet.speedLevel = 2;
                        }
                    } else {
                        midlet.speedLevel = 3;
                    }
                    // The run and its point value start over.
                    midlet.pointValue = 1;
                    midlet.hitRun = 0;
                    midlet.redrawRun = true;
                    break;

                default:
                    break;
            }
        }

        /**
         * Adds quarter-segments, and four make one segment. Example: two best judgements (2 + 2)
         * light one segment and leave 0 progress.
         */
        private void addLevel(int amount) {
            midlet.levelStats[2] += amount;
            if (midlet.levelStats[2] >= 4) {
                midlet.levelStats[2] -= 4;
                midlet.levelStats[1]++;
                // Segments are capped at 24, the size of gaugeSegments, and drawGauge indexes
                // gaugeSegments by this count.
                if (midlet.levelStats[1] > 24) {
                    midlet.levelStats[1] = 24;
                } else {
                    midlet.levelStats[0] = 48 * midlet.levelStats[1] / 24;
                }
            }
            midlet.redrawLevel = true;
        }

        /**
         * Drops a whole segment and any partial progress; the count never goes below 1.
         */
        private void removeLevel() {
            midlet.levelStats[2] = 0;
            midlet.levelStats[1]--;
            midlet.levelStats[0] = 48 * midlet.levelStats[1] / 24;
            if (midlet.levelStats[1] < 1) {
                midlet.levelStats[1] = 1;
            }
            midlet.redrawLevel = true;
        }

        /**
         * Spawns the note whose chart time has come, then misses and frees late notes. Each call
         * spawns at most one note event, and further due events wait for later frames.
         */
        private void feedNotes() {
            while (midlet.songPlaying) {
                // Event time is a big-endian 16-bit count of 10 ms. Example: bytes 0x01 0x2C give
                // 300, which is 3000 ms.
                int time = (((midlet.dataBuffer[midlet.dataPos] & 0xff) * 256) + (midlet.dataBuffer[midlet.dataPos + 1] & 0xff)) * 10;
                if (time > midlet.timeNow) {
                    break;
                }
                midlet.dataPos += 2;
                int eventType = midlet.dataBuffer[midlet.dataPos++] & 0xff;
                if (eventType == 1) {
                    midlet.songPlaying = false;
                    midlet.chartEndTime = System.currentTimeMillis();
                    break;
                }
                // Types other than 0 and 1 are passed over after their type byte.
                if (eventType != 0) {
                    continue;
                }
                int eventData = midlet.dataBuffer[midlet.dataPos++] & 0xff;
                // A note for a higher mode is consumed and dropped.
                if ((eventData >> 4 & 3) > midlet.modeIndex) {
                    break;
                }
                int slotFree;
                for (slotFree = 0; (slotFree < 50) && (midlet.notes[slotFree][0] != -1); slotFree++) {
                }
                // With no free slot the event is consumed and its note is lost.
                if (slotFree == 50) {
                    break;
                }
                int lane = eventData & 0xf;
                if ((lane > 0) && (lane <= 5) && (midlet.laneEnabled[lane - 1])) {
                    // Chart times mark when a note enters, and it must be hit fallTime later. At
                    // higher difficulty it appears later but targets the same time, so it falls
                    // faster.
                    midlet.notes[slotFree][0] = time + ((midlet.fallTime / 5) * midlet.difficulty);
                    midlet.notes[slotFree][1] = time + midlet.fallTime;
                    midlet.notes[slotFree][2] = lane - 1;
                    midlet.notes[slotFree][3] = -1;
                }
                break;
            }

            for (int i = 0; i < 50; i++) {
                if ((midlet.notes[i][0] == -1) || ((midlet.notes[i][2] & 0xf0) != 0)) {
                    continue;
                }
                // An unjudged note more than 300 − 60 × difficulty ms past its target counts as
                // judgement 3.
                if (midlet.notes[i][1] <= (midlet.timeNow + (-300 - (-60 * midlet.difficulty)))) {
                    midlet.notes[i][2] |= 16;
                    hitNote(i, 3);
                }
            }

            for (int i = 0; i < 50; i++) {
                // A slot is freed once its note is noteLead ms past the target; a note still
                // unjudged by then is missed first.
                if ((midlet.notes[i][0] == -1) || (midlet.notes[i][1] + midlet.noteLead > midlet.timeNow)) {
                    continue;
                }
                if ((midlet.notes[i][2] & 0xf0) == 0) {
                    midlet.notes[i][2] |= 16;
                    hitNote(i, 3);
                }
                midlet.notes[i][0] = -1;
            }

        }

        /**
         * Result state. On entry it frees stage image 0 and hides the commands. After 60 ticks
         * LEFT picks retry and RIGHT the menu, and FIRE acts on the choice. Retry replays the
         * chart still in dataBuffer. The menu path sets gameOver, so runFrame frees the images.
         */
        private void runResult() {
            if (!midlet.stageInit) {
                clearImage(0);
                removeCommands();
                loadedFlag = false;
                midlet.stageInit = true;
            }
            if ((midlet.stateTicks == 60) && (midlet.rankOutcome == 3)) {
                midlet.stageInit = false;
                midlet.stateTicks = 0;
                midlet.gameState = 3;
                running = false;
                return;
            }
            if (midlet.stateTicks > 60) {
                if ((keyPending & 0x8000) != 0) {
                    midlet.resultIndex = 0;
                } else if ((keyPending & 0x4000) != 0) {
                    midlet.resultIndex = -1;
                } else if ((keyPending & 0x100000) != 0) {
                    if (midlet.resultIndex == 0) {
                        midlet.stageInit = false;
                        midlet.stateTicks = 0;
                        // Retry goes straight to play, skipping chart select and chart load;
                        // runStage then resets and reloads everything it needs.
                        midlet.gameState = 0;
                        midlet.lastTickMs = System.currentTimeMillis();
                        running = false;
                        return;
                    }
                    midlet.prevScreen = midlet.screen;
                    midlet.screen = 1;
                    midlet.needReload = true;
                    midlet.gameOver = true;
                }
            }
            keyPending = 0;
            drawResult();
        }

        /**
         * Builds the result screen from stateTicks. The sound plays at tick 10, the side art
         * slides in over ticks 10 to 20, the rows appear from 25, the rank art from 45, and the
         * prompt and cursor from 60.
         */
        private void drawResult() {
            midlet.graphics.setColor(194, 148, 172);
            midlet.graphics.fillRect(0 + offsetX, 0 + offsetY, 180, 189);
            drawClipped(midlet.images[1], 7, 53, 0, 182, 125, 98);
            if (midlet.stateTicks > 25) {
                int t = 0;
                // Row i appears when (stateTicks − 25) / 3 ≥ i, one row every three ticks: row 0
                // at tick 25 and row 4 at tick 37.
                for (int i = 0; (i < 5) && (((midlet.stateTicks - 25) / 3) >= i); i++) {
                    switch (i) {
                        case 0:
                        case 1:
                            t = midlet.judgeCounts[i];
                            break;

                        case 2:
                            t = midlet.judgeCounts[2] + midlet.judgeCounts[3];
                            break;

                        case 3:
                            t = midlet.maxHitRun;
                            break;

                        case 4:
                            t = 100000 * midlet.scoreParts[0] / midlet.maxScore + ((1000 * midlet.scoreParts[1]) * 80) / midlet.maxScore;
                            break;

                        default:
                            break;
                    }
                    // Digits are right-aligned with units at x 51 + 35, moving 7 left each. The
                    // do-while prints a single 0 for zero.
                    int digit = 5;
                    do {
                        drawSpriteClipped(midlet.images[1], 51 + (digit * 7), midlet.scoreY[i] * 3 / 4, 95 + ((t % 10) * 7), 137, 7, 7);
                        t /= 10;
                        digit--;
                    } while (t > 0);
                }
            }
            if (midlet.stateTicks == 10) {
                playMidi("/se2.mid", 1);
            }
            if (midlet.stateTicks >= 60) {
                drawClipped(midlet.images[1], 10, 175, 0, 167, 58, 12);
                drawSpriteClipped(midlet.images[1], 33, 142, 53, 125, 34, 10);
                if (midlet.resultIndex == 0) {
                    drawSpriteClipped(midlet.images[1], 33, 142, 96, 125, 11, 11);
                } else {
                    drawSpriteClipped(midlet.images[1], 55, 142, 118, 125, 11, 11);
                }
            }
            if (midlet.stateTicks >= 45) {
                drawClipped(midlet.images[1], 122, 15, 126, 196, 114, 66);
                if (midlet.rankOutcome == 1) {
                    drawClipped(midlet.images[1], 155, 46, 126, 264, 61, 14);
                }
            }
            if (midlet.stateTicks >= 10) {
                // Slide-in: i grows from 0 at tick 10 to 10 at tick 20. Outside outcome 1 the art
                // moves from x 240 to 240 − 115 = 125; for outcome 1 it moves from 240 to 150.
                int i = 10;
                if (midlet.stateTicks < 20) {
                    i -= 20 - midlet.stateTicks;
                }
                if (midlet.rankOutcome != 1) {
                    int k = 240 - 23 * (5 * i) / 10;
                    drawClipped(midlet.stageImagesBuf[1 + touchCount], k, 39, 0, 220, 119, 100);
                    drawClipped(midlet.stageImagesBuf[1 + touchCount], k, 137, 120, 220, 119, 100);
                } else {
                    int j = 240 - (18 * i) / 2;
                    drawClipped(midlet.images[0], j, 85, 147, 74, 71, 139);
                }
            }
            drawClipped(midlet.images[0], 0, 0, 0, 0, 148, 37);
            if (midlet.flags[24] == 0) {
                drawClipped(midlet.stageImagesBuf[1 + touchCount], 24, 12, 0, 181, 96, 12);
            }
            drawClipped(midlet.images[1], 0, 211, 0, 279, 240, 41);
            drawNothing();
            drawGauge(true);
        }

        // Loads one resource per call while showing the loading animation.
        private void updateLoading() {
            // Each call also loads the four small images again and shows loading frame menuTick %
            // 3. A failed load throws before menuTick++, so that step repeats on the next frame.
            try {
                returnImage = Image.createImage("/return.png");
                backImage = Image.createImage("/back.png");
                copyrightImage = Image.createImage("/copyright.png");
                faceImage = Image.createImage("/face.png");
                midlet.graphics.setColor(0, 0, 0);
                midlet.graphics.fillRect(0, 0, 180 + offsetX * 2, 189 + offsetY * 2);
                midlet.graphics.setColor(255, 255, 255);
                midlet.graphics.drawImage(loadingImages[menuTick % 3], offsetX + 180 - 120, offsetY + 180 - 39, 0);
                // menuTick 0, 1 and 2 load images[2], [0] and [1]; at 3 it switches to the menu
                // and frees the loading frames.
                if(menuTick < 1) {
                    midlet.images[2] = Image.createImage("/default.png");
                } else
                if(menuTick < 2) {
                    midlet.images[0] = Image.createImage("/game01.png");
                } else
                if(menuTick < 3) {
                    midlet.images[1] = Image.createImage("/title01.png");
                } else {
                    midlet.prevScreen = midlet.screen;
                    midlet.screen = 1;
                    midlet.needReload = true;
                    for(int i = 0; i < 3; i++)
                        loadingImages[i] = null;

                    System.gc();
                }
                menuTick++;
            }
            catch(Exception e) { }
        }

        /**
         * Menu frame. On entry it stops the music, frees the stage images and resets the page.
         * Each frame then advances the 100 ms tick, runs page 0 or 1 and sleeps 20 ms.
         */
        private void runMenu() {
            if (midlet.needReload) {
                midlet.timer = 0;
                midlet.lastTickMs = System.currentTimeMillis();
                scrollPos = 0;
                stopMidi();
                clearImage(0);
                clearImage(1);
                midlet.menuReady = false;
                midlet.menuPage = 0;
                // Treating the current keys as last frame's keeps a key still held from the
                // previous screen from counting as a new press.
                midlet.keysPrev = readKeys();
                midlet.lastHit = -1;
                midlet.needReload = false;
                loadedFlag = false;
            }
            if (System.currentTimeMillis() - midlet.lastTickMs >= 100L) {
                midlet.lastTickMs += 100L;
                midlet.tickFlag = true;
                midlet.elapsed++;
            } else {
                midlet.tickFlag = false;
            }
            midlet.keysNow = readKeys();

            switch (midlet.menuPage) {
                case 0:
                    runMenuSelect();
                    break;

                case 1:
                    runOptions();
                    break;

                default:
                    break;
            }

            midlet.keysPrev = midlet.keysNow;
            System.gc();
            try {
                Thread.sleep(20L);
            } catch (Exception _ex) {
            }
        }

        private void startGame() {
            midlet.statusText = " ";
            loadStageData();
        }

        /**
         * 2x2 grid: 0 top left, 1 top right, 2 bottom left, 3 bottom right. UP and DOWN switch
         * rows (±2 mod 4), and LEFT and RIGHT switch columns within the row. FIRE on 0 opens the
         * game screen, on 1 the options, on 2 the scroll scene, and on 3 exits.
         */
        private void runMenuSelect() {
            if (!midlet.menuReady) {
                midlet.selectedIndex = 0;
                midlet.menuReady = true;
                removeCommands();
            }
            if ((keyPending & 0x2000) != 0) {
                midlet.selectedIndex = (midlet.selectedIndex + 2) % 4;
            }
            else if ((keyPending & 0x1000) != 0)
            {
                midlet.selectedIndex = (4 + midlet.selectedIndex - 2) % 4;
            }
            else if ((keyPending & 0x8000) != 0 || (keyPending & 0x4000) != 0)
            {
                if (midlet.selectedIndex <= 1) {
                    midlet.selectedIndex = (midlet.selectedIndex + 1) % 2;
                } else {
                    midlet.selectedIndex = ((midlet.selectedIndex + 1) % 2) + 2;
                }
            }
            else if ((keyPending & 0x100000) != 0)
            {
                if (midlet.selectedIndex == 1) {
                    midlet.menuReady = false;
                    midlet.menuPage = 1;
                } else if (midlet.selectedIndex == 0) {
                    midlet.prevScreen = midlet.screen;
                    midlet.screen = 3;
                    midlet.needReload = true;
                } else if (midlet.selectedIndex == 2) {
                    midlet.prevScreen = midlet.screen;
                    midlet.screen = 2;
                    midlet.needReload = true;
                } else {
                    exitRequested = true;
                }
            }

            keyPending = 0;
            drawMenu(true, true);
        }

        private void drawMenu(boolean withItems, boolean flag1) {
            drawClipped(midlet.images[1], 0, 0, 0, 0, 240, 166);
            midlet.graphics.setColor(2, 175, 238);
            midlet.graphics.fillRect(offsetX, 124 + offsetY, 180, 55);
            if (withItems) {
                // The cursor follows the grid: column index % 2 gives x 40 or 120 and row index /
                // 2 gives y 152 or 180, beside the four drawIcon items.
                drawClipped(midlet.images[2], 40 + (80 * (midlet.selectedIndex % 2)), 152 + (28 * (midlet.selectedIndex / 2)), 56, 65, 11, 12);

                drawIcon(0, 54, 150);
                drawIcon(1, 134, 150);
                drawIcon(2, 54, 178);
                drawIcon(3, 134, 178);
                midlet.graphics.drawImage(copyrightImage, offsetX + 30, offsetY + 156, 0);
            }
        }

        /**
         * Options page with four rows cycled by UP and DOWN. FIRE toggles the three-lane layout
         * (row 0), sound (row 1) or mode (row 2), or returns to the grid (row 3). laneEnabled is
         * set again every frame, and loadSong and feedNotes read the new settings at the next
         * play.
         */
        private void runOptions() {
            if (!midlet.menuReady) {
                midlet.selectedIndex = 0;
                midlet.rankHitsCount = 4;
                midlet.lastCursor = -1;
                midlet.menuReady = true;
            }
            if (midlet.tickFlag) {
                midlet.rankHitsCount++;
                midlet.elapsed++;
            }

            if ((keyPending & 0x2000) != 0) {
                midlet.selectedIndex = (midlet.selectedIndex + 1) % 4;
            }
            else if ((keyPending & 0x1000) != 0)
            {
                midlet.selectedIndex = (4 + midlet.selectedIndex - 1) % 4;
            }
            drawClipped(midlet.images[2], 34, 84 + (30 * midlet.selectedIndex), 56, 65, 11, 12);
            drawIcon(1, 100, 40);
            if(((keyPending & 0x100000) != 0) && (midlet.selectedIndex == 0)) {
                // (2 + f − 1) % 2 flips 0 to 1 and 1 to 0.
                midlet.flags[6] = (2 + midlet.flags[6] - 1) % 2;
            } else
            if(((keyPending & 0x100000) != 0) && (midlet.selectedIndex == 1)) {
                soundOn = !soundOn;
            } else
            if(((keyPending & 0x100000) != 0) && (midlet.selectedIndex == 3)) {
                midlet.menuReady = false;
                midlet.menuPage = 0;
            } else
            if(((keyPending & 0x100000) != 0) && (midlet.selectedIndex == 2)) {
                midlet.modeIndex = (midlet.modeIndex + 1) % 2;
            }
            if(midlet.flags[6] == 0)
                drawIcon(10, 146, 84);
            else
                drawIcon(4, 146, 84);

            drawIcon(8, 172, 80);
            drawIcon(9, 54, 80);
            if(soundOn)
                drawSpriteClipped(spriteImages[1], 129, 82, 0, 0, 19, 19);
            else
                drawIcon(7, 172, 110);

            drawIcon(5, 54, 110);
            drawIcon(12, 54, 140);
            if(midlet.modeIndex == 0)
                drawIcon(13, 146, 140);
            else
                drawIcon(11, 146, 140);

            drawIcon(6, 54, 170);
            // The reduced lane setting disables the two outer lanes.
            if (midlet.flags[6] == 0)
            {
                midlet.laneEnabled[0] = true;
                midlet.laneEnabled[1] = true;
                midlet.laneEnabled[2] = true;
                midlet.laneEnabled[3] = true;
                midlet.laneEnabled[4] = true;
            } else {
                midlet.laneEnabled[0] = false;
                midlet.laneEnabled[1] = true;
                midlet.laneEnabled[2] = true;
                midlet.laneEnabled[3] = true;
                midlet.laneEnabled[4] = false;
            }
            keyPending = 0;
        }

        /**
         * Parses the chart header and sets timing from fallTime and difficulty. It then counts the
         * playable notes, clears the note table, spawns the note due at time 0 and starts the
         * chart's music.
         */
        private void loadSong()
        {
            try {
                midlet.songPlaying = true;
                // Chart layout as parsed here: bytes 31–32 hold fallTime in 10 ms units (0x00
                // 0xC8 → 2000 ms). Byte 98 gives the length of a block skipped after offset 99.
                // Events follow as a 2-byte time in 10 ms units, a type byte (1 ends the chart)
                // and a data byte.
                midlet.fallTime = midlet.dataBuffer[31] * 256 + (midlet.dataBuffer[32] & 0xff);
                midlet.fallTime *= 10;
                // Example: fallTime 2000 at difficulty 0 gives noteLead 33 × 2000 / 181 = 364 ms.
                midlet.noteLead = (33 * (midlet.fallTime - ((midlet.fallTime / 5) * midlet.difficulty))) / 181;
                // Each difficulty step takes one fifth of fallTime off the fall. Example:
                // fallTime 2000 ms at difficulty 0 gives noteSpeed 11862016 / 2000 = 5931, i.e.
                // 181 units in 2000 ms.
                midlet.noteSpeed = 11862016 / (midlet.fallTime - ((midlet.fallTime / 5) * midlet.difficulty));
                // Example: byte 98 holding 20 puts the first event at offset 119.
                midlet.dataPos = midlet.dataBuffer[98] & 0xff;
                midlet.dataPos += 99;
                int pos = midlet.dataPos;
                midlet.noteCount = 0;
                // Count the playable notes up to the end marker, then start the song.
                while (true) {
                    pos += 2;
                    if ((midlet.dataBuffer[pos++] & 0xff) == 1) {
                        for (int i = 0; i < 50; i++) {
                            midlet.notes[i][0] = -1;
                            midlet.notes[i][1] = -1;
                            midlet.notes[i][2] = 8;
                        }
                        midlet.timeNow = 0;
                        feedNotes();
                        System.gc();
                        switch (midlet.selectedIndex)
                        {
                         case 0:
                             playMidi("/shi5.mid", 1);
                             break;

                         case 1:
                             playMidi("/tou12.mid", 1);
                             break;

                         case 2:
                             playMidi("/ring13.mid", 1);
                             break;

                         default:
                             break;
                        }

                        loadedFlag = true;
                        startedAt = System.currentTimeMillis();
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e2) {
                        }

                        midlet.realTime = false;
                        return;
                    }
                    int eventData = midlet.dataBuffer[pos++] & 0xff;
                    int lane = eventData & 0xf;
                    // Counts only notes that feedNotes will also spawn: lane nibble 1–5, mode bits
                    // 4–5 not above modeIndex, and lane enabled. noteCount and maxScore therefore
                    // change with the options.
                    if ((lane > 0) && (lane <= 5) && ((eventData >> 4 & 3) <= midlet.modeIndex) && (midlet.laneEnabled[lane - 1])) {
                        midlet.noteCount++;
                    }
                }
            }
            catch(Exception e) { }
        }

        /**
         * Sets defaults, the two commands and full-screen mode, then centres the 180x189 play
         * area. Example: a 240x320 canvas, with its height taken as 338, gives offsetX 30 and
         * offsetY 74.
         */
        public GameCanvas(GameMidlet midlet) {
            this.midlet = midlet;
            firstPaint = true;
            spriteImages = new Image[7];
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            keyBits = 0;
            keyPending = 0;
            running = true;
            aborted = false;
            pendingRedraw = false;
            selected = -1;
            focusIndex = -1;
            scrollY = 0;
            errorText = "";
            playerName = "";
            waitFrames = 0;
            slowFrame = false;
            timelineOffset = 0;
            resultSlot = 0;
            useCache = true;
            menuMode = 0;
            loadTimes = new long[8];
            avgFrameMs = 50;
            soundOn = true;
            logoFrames = new Image[4];
            menuCounts = (new int[][] {
                new int[] {
                    2, 4, 3
                }, new int[] {
                    5, 3, 4
                }
            });
            loadingImages = new Image[3];
            loadedFlag = false;
            hasSave = false;
            dirty = false;
            commands = (new Command[] {
                new Command("\u8fd4\u56de", Command.SCREEN, 0), new Command("\u9000\u51fa", Command.SCREEN, 0)
            });
            setFullScreenMode(true);

            // The size is read after setFullScreenMode, and any dimension smaller than the play
            // area gets a zero margin.
            screenWidth = getWidth();
            screenHeight = getHeight() + 18;
            if (screenWidth >= 180) {
                offsetX = (screenWidth - 180) / 2;
            } else {
                offsetX = 0;
            }
            if(screenHeight >= 189)
                offsetY = (screenHeight - 189) / 2;
            else
                offsetY = 0;
            firstPaint = true;
            rng = new Random(randomSeed);
        }

        public void resume() {
        }

        private void resetTime() {
            randomSeed = System.currentTimeMillis();
        }

        /**
         * Frame loop: each pass requests a repaint and waits for paint to finish, so the sleeps in
         * runFrame and runMenu set the frame rate. It ends only when exitRequested is set.
         */
        public void run() {
            do {
                if(exitRequested) {
                    midlet.notifyDestroyed();
                    return;
                }
                repaint();
                serviceRepaints();
            } while(true);
        }

        public void showNotify() {
        }

        /**
         * When the canvas is hidden, the music stops and the next frame returns to menu page 0.
         */
        public void hideNotify() {
            stopMidi();
            hasSave = true;
            midlet.prevScreen = midlet.screen;
            midlet.screen = 1;
            midlet.needReload = true;
            midlet.menuReady = false;
            midlet.menuPage = 0;
        }

        /**
         * Sets the key's held bit: digits 0 to 9 are bits 0 to 9, UP 0x1000, DOWN 0x2000, RIGHT
         * 0x4000, LEFT 0x8000 and FIRE 0x100000. Digits are tested first, so a digit key that also
         * has a game action sets only its digit bit.
         */
        protected void keyPressed(int key) {
            if(key == KEY_NUM0)
                keyBits |= 1;
            else
            if(key == KEY_NUM1)
                keyBits |= 2;
            else
            if(key == KEY_NUM2)
                keyBits |= 4;
            else
            if(key == KEY_NUM3)
                keyBits |= 8;
            else
            if(key == KEY_NUM4)
                keyBits |= 0x10;
            else
            if(key == KEY_NUM5)
                keyBits |= 0x20;
            else
            if(key == KEY_NUM6)
                keyBits |= 0x40;
            else
            if(key == KEY_NUM7)
                keyBits |= 0x80;
            else
            if(key == KEY_NUM8)
                keyBits |= 0x100;
            else
            if(key == KEY_NUM9)
                keyBits |= 0x200;
            else
            if(key == 0)
                keyBits |= 0x400;
            else
            if(key == 0)
                keyBits |= 0x800;
            else
            if(getGameAction(key) == UP)
                keyBits |= 0x1000;
            else
            if(getGameAction(key) == LEFT)
                keyBits |= 0x8000;
            else
            if(getGameAction(key) == DOWN)
                keyBits |= 0x2000;
            else
            if(getGameAction(key) == RIGHT)
                keyBits |= 0x4000;
            else
            if(getGameAction(key) == FIRE)
                keyBits |= 0x100000;
            // Only menu, scroll scene and game screens take navigation bits. During play
            // (gameState 0), lanes come from keyBits alone.
            if(midlet.screen == 1)
            {
                if(midlet.menuPage == 0)
                {
                    if(key == KEY_NUM2 || getGameAction(key) == UP)
                        keyPending |= 0x1000;
                    else
                    if(key == KEY_NUM8 || getGameAction(key) == DOWN)
                        keyPending |= 0x2000;
                    else
                    if(key == KEY_NUM4 || getGameAction(key) == LEFT)
                        keyPending |= 0x8000;
                    else
                    if(key == KEY_NUM6 || getGameAction(key) == RIGHT)
                        keyPending |= 0x4000;
                    else
                    if(key == KEY_NUM5 || getGameAction(key) == FIRE)
                        keyPending |= 0x100000;
                } else
                if(midlet.menuPage == 1)
                {
                    if(key == KEY_NUM2 || getGameAction(key) == UP)
                        keyPending |= 0x1000;
                    else
                    if(key == KEY_NUM8 || getGameAction(key) == DOWN)
                        keyPending |= 0x2000;
                    else
                    if(key == KEY_NUM5 || getGameAction(key) == FIRE)
                        keyPending |= 0x100000;
                    else
                    if((key == KEY_NUM4 || getGameAction(key) == LEFT) && midlet.selectedIndex < 4)
                        keyPending |= 0x8000;
                    else
                    if((key == KEY_NUM6 || getGameAction(key) == RIGHT) && midlet.selectedIndex < 4)
                        keyPending |= 0x4000;
                }
            } else
            if(midlet.screen == 3)
            {
                // Chart select (4) and chart load (1) take all five directions.
                if(midlet.gameState == 1 || midlet.gameState == 4)
                {
                    if(key == KEY_NUM2 || getGameAction(key) == UP)
                        keyPending |= 0x1000;
                    else
                    if(key == KEY_NUM8 || getGameAction(key) == DOWN)
                        keyPending |= 0x2000;
                    else
                    if(key == KEY_NUM4 || getGameAction(key) == LEFT)
                        keyPending |= 0x8000;
                    else
                    if(key == KEY_NUM6 || getGameAction(key) == RIGHT)
                        keyPending |= 0x4000;
                    else
                    if(key == KEY_NUM5 || getGameAction(key) == FIRE)
                        keyPending |= 0x100000;
                } else
                if(midlet.gameState == 2)
                {
                    // Result: input is taken only after 60 ticks, the same point at which
                    // runResult starts reading it.
                    if(midlet.stateTicks > 60)
                    {
                        if(key == KEY_NUM4 || getGameAction(key) == LEFT)
                            keyPending |= 0x8000;
                        else
                        if(key == KEY_NUM6 || getGameAction(key) == RIGHT)
                            keyPending |= 0x4000;
                        else
                        if(key == KEY_NUM5 || getGameAction(key) == FIRE)
                            keyPending |= 0x100000;
                    }
                } else
                if(midlet.gameState == 3)
                {
                    if(key == KEY_NUM5 || getGameAction(key) == FIRE)
                        keyPending |= 0x100000;
                }
            } else
            if(midlet.screen == 2)
            {
                // Scroll scene: FIRE returns to the menu straight from the key event, while UP and
                // DOWN are queued for drawScrollScene.
                if(key == KEY_NUM5 || getGameAction(key) == FIRE)
                {
                    midlet.prevScreen = midlet.screen;
                    midlet.screen = 1;
                    midlet.needReload = true;
                } else
                if(key == KEY_NUM2 || getGameAction(key) == UP)
                    keyPending |= 0x1000;
                else
                if(key == KEY_NUM8 || getGameAction(key) == DOWN)
                    keyPending |= 0x2000;
            }
        }

        /**
         * Clears the key's held bit. Releasing 5 or FIRE also drops a pending FIRE, so a FIRE
         * press released before the next frame reads keyPending does nothing.
         */
        protected void keyReleased(int key) {
            if(key == KEY_NUM0)
                keyBits &= ~1;
            else
            if(key == KEY_NUM1)
                keyBits &= ~2;
            else
            if(key == KEY_NUM2)
                keyBits &= ~4;
            else
            if(key == KEY_NUM3)
                keyBits &= ~8;
            else
            if(key == KEY_NUM4)
                keyBits &= ~0x10;
            else
            if(key == KEY_NUM5)
            {
                keyBits &= ~0x20;
                keyPending &= ~0x100000;
            } else
            if(key == KEY_NUM6)
                keyBits &= ~0x40;
            else
            if(key == KEY_NUM7)
                keyBits &= ~0x80;
            else
            if(key == KEY_NUM8)
                keyBits &= ~0x100;
            else
            if(key == KEY_NUM9)
                keyBits &= ~0x200;
            else
            if(key == 0)
                keyBits &= ~0x400;
            else
            if(key == 0)
                keyBits &= ~0x800;
            else
            if(getGameAction(key) == UP)
                keyBits &= ~0x1000;
            else
            if(getGameAction(key) == LEFT)
                keyBits &= ~0x8000;
            else
            if(getGameAction(key) == DOWN)
                keyBits &= ~0x2000;
            else
            if(getGameAction(key) == RIGHT)
                keyBits &= ~0x4000;
            else
            if(getGameAction(key) == FIRE)
            {
                keyBits &= ~0x100000;
                keyPending &= ~0x100000;
            }
        }

        /**
         * commands[1] requests exit, and commands[0] returns to menu page 0 on the next frame.
         */
        public void commandAction(Command c, Displayable d) {
            if(c == commands[1])
            {
                exitRequested = true;
            } else
            if(c == commands[0])
            {
                midlet.prevScreen = midlet.screen;
                midlet.screen = 1;
                midlet.needReload = true;
                midlet.menuReady = false;
                midlet.menuPage = 0;
            }
        }

        /**
         * Plays a MIDI resource loop times (1 plays it once) unless sound is off. The old player
         * is closed first. Each step has its own guard, so a failure at any step just leaves
         * silence.
         */
        public void playMidi(String file, int loop) {
            if(!soundOn)
                return;
            if(player != null) {
                try {
                    player.close();
                    player = null;
                }
                catch(Exception e) { }
                System.gc();
            }
            try {
                DataInputStream input = new DataInputStream(getClass().getResourceAsStream(file));
                try {
                    player = Manager.createPlayer(input, "audio/midi");
                }
                catch(Exception e) { }
                try {
                    player.realize();
                }
                catch(Exception e) { }
            }
            catch(Exception e) { }
            try {
                player.prefetch();
            }
            catch(Exception e) { }
            try {
                player.setLoopCount(loop);
            }
            catch(Exception e) { }
            try {
                player.start();
            }
            catch(Exception e) { }
        }

        /**
         * Closes the current player and ignores failures, including an empty player; playMidi
         * closes it again before the next song.
         */
        public void stopMidi() {
            try {
                player.close();
            }
            catch(Exception e) { }
        }

        public void sizeChanged(int value) {
        }

        public void valueChanged(int value) {
        }

        public void releasePlayer() {
            try {
                if(player != null) {
                    if(player.getState() == Player.CLOSED)
                        player.stop();
                    if(player.getState() == Player.CLOSED)
                        player.deallocate();
                    if(player.getState() == Player.CLOSED)
                        player.close();
                }
                player = null;
            }
            catch(MediaException e) { }
        }

        /**
         * Per frame it stores g and starts at the splash on the first paint. It runs the handler
         * for midlet.screen, then blacks out the margins and, during play, draws the two soft-key
         * images. Any Throwable from a handler is kept in errorText, so the loop keeps running.
         */
        public synchronized void paint(Graphics g) {
            // The Graphics of each paint is kept in midlet.graphics, and every helper draws
            // through that field.
            midlet.graphics = g;
            if(firstPaint)
            {
                firstPaint = false;
                resetTime();
                midlet.prevScreen = midlet.screen;
                midlet.screen = -1;
                midlet.needReload = true;
                setCommandListener(this);
            }
            try {
                switch (midlet.screen)
                {
                    case -1:
                        updateSplash();
                        break;

                    case 0:
                        updateLoading();
                        break;

                    case 1:
                        midlet.graphics.setColor(0, 0, 0);
                        midlet.graphics.fillRect(0, 0, 180 + offsetX * 2, 189 + offsetY * 2);
                        midlet.graphics.setColor(255, 255, 255);
                        runMenu();
                        break;

                    case 2:
                        drawScrollScene();
                        break;

                    case 3:
                        runFrame();
                        break;

                    case 5:
                        updateLogo();
                        break;

                    default:
                        break;
                }

                // Saving keys again here gives every screen, including ones with no key handling,
                // a consistent previous state.
                midlet.keysPrev = midlet.keysNow;
            }
            catch(Throwable t) {
                errorText = t.toString();
            }

            // Black out everything outside the 180x189 play area.
            midlet.graphics.setClip(0, 0, screenWidth, screenHeight + 20);
            midlet.graphics.setColor(0, 0, 0);
            midlet.graphics.fillRect(0, 0, offsetX, screenHeight + 30);
            midlet.graphics.fillRect(180 + offsetX, 0, offsetX + 1, screenHeight + 30);
            midlet.graphics.fillRect(0, 0, screenWidth, offsetY);
            midlet.graphics.fillRect(0, 189 + offsetY, screenWidth, offsetY + 30);
            if(paintTick < 10) {
                paintTick++;
            } else {
                paintTick = 0;
            }

            // The soft-key images appear only during play, while both commands are active.
            if(midlet.screen == 3 && midlet.gameState == 0)
            {
                midlet.graphics.drawImage(returnImage, offsetX + 0, offsetY + 181, 0);
                midlet.graphics.drawImage(backImage, offsetX + 150, offsetY + 181, 0);
            }
        }
    }
}
