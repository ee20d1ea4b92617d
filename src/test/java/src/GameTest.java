/*
 * Runs the game on a 240 x 320 device with its ads served by the AdServer program in a separate
 * process, whose output lines are collected as the requests it has had. The screen is checked by
 * pixel colours and the game by the canvas's private fields. Tests share one game, so each first
 * sets the state and cursor it relies on. firstState and firstParity are taken in start, before
 * any test has touched the board.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static src.Host.canvas;
import static src.Host.field;
import static src.Host.get;
import static src.Host.key;
import static src.Host.pixel;
import static src.Host.tap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game on the 240 x 320 device, its banners served by stubs/AdServer.java. */
public class GameTest {

    // The placeholder images' colours. The board's cells are 88 x 52 from (32, 28).
    static final int BACKGROUND = 0x000060, TILE = 0x604000, BACK = 0x404040, WHITE = 0xFFFFFF;
    /**
     * STRIP_Y is a row of the control strip at the bottom; (BACK_X, BACK_Y) lies on the back
     * button.
     */
    static final int STRIP_Y = 290, BACK_X = 230, BACK_Y = 310;

    static Process adServer;
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static int firstState, firstParity;

    @BeforeClass
    public static void start() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is closed again so the ad server can listen on
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        adServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(adServer.getInputStream()));
        // The first line is the server's own; only once it appears is the server taking requests.
        assertTrue(out.readLine().startsWith("AdServer listening"));
        // Every later line is one request's path and query, kept in arrival order.
        new Thread(() -> out.lines().forEach(requests::add)).start();
        Host.start("MIDlet-Name: Puzzle\nappId: 4711\n", port);
        for (int i = 0; i < 100 && Midlet.bannerImage == null; i++) {
            Thread.sleep(50);
        }
        firstState = canvas.state;
        firstParity = parity();
    }

    @AfterClass
    public static void stop() {
        adServer.destroy();
    }

    @Test
    public void startShowsHowToPlayThenThePuzzleWithBanners() throws Exception {
        assertEquals(canvas.detailState, firstState);
        canvas.state = canvas.detailState;
        key(-5);
        assertEquals(canvas.playState, canvas.state);
        canvas.state = canvas.detailState;
        tap(100, 100);
        assertEquals(canvas.playState, canvas.state);

        Image screen = Host.screen();
        assertEquals(BACKGROUND, pixel(screen, 5, 150));
        int tiles = 0;
        for (int cell = 0; cell < 8; cell++) {
            // Cell c sits in column c % 2 and row c / 2, with its centre at (76 + 88 column, 54 +
            // 52 row), so cell 5 is sampled at (164, 158). One cell of the eight is the gap.
            tiles += pixel(screen, 76 + (cell % 2) * 88, 54 + (cell / 2) * 52) == TILE ? 1 : 0;
        }
        assertEquals(7, tiles);
        // The cursor field counts cells from 1; the frame's left edge is sampled here.
        int cursor = get("cursor") - 1;
        assertEquals(WHITE, pixel(screen, 32 + (cursor % 2) * 88, 54 + (cursor / 2) * 52));
        assertEquals("control strip", 0x006060, pixel(screen, 10, STRIP_Y));
        assertEquals("score panel", 0x006000, pixel(screen, 185, 272));
        assertEquals(BACK, pixel(screen, 235, 315));
        assertEquals("top banner", 0x808000, pixel(screen, 5, 5));
        assertEquals("bottom banner", 0x808000, pixel(screen, 5, 310));

        assertEquals(240, Midlet.bannerImage.getWidth());
        String request = requests.get(0);
        assertTrue(request, request.startsWith("/delivery/adapi.php?ua=MicroEmulator"));
        for (String param : new String[] {"&sw=240&", "&sh=320&", "&zoneid=4711", "&mn=Puzzle"}) {
            assertTrue(request, request.contains(param));
        }
    }

    @Test
    public void arrowsMoveTheFrameWithinTheBoard() throws Exception {
        canvas.state = canvas.playState;
        field("cursor").setInt(canvas, 1);
        // Traced from cell 1: -1 and -2 move a row of two up and down, and -3 and -4 move one cell
        // back and forth in reading order, so right from 2 goes to 3. A move off the board leaves
        // the cursor where it is.
        int[] keys = {-1, -3, -4, -4, -2, -2, -2, -4, -4, -1};
        int[] cursors = {1, 1, 2, 3, 5, 7, 7, 8, 8, 6};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            assertEquals("after key " + i, cursors[i], get("cursor"));
        }
    }

    @Test
    public void fireSlidesOnlyATileBesideTheGap() throws Exception {
        canvas.state = canvas.playState;
        // Cells are counted from 0 here and from 1 in cursor, hence the + 1 below.
        int gap = gap();
        int tile = above(gap);
        int value = tiles()[tile];
        int moves = get("moves");
        field("cursor").setInt(canvas, tile + 1);
        key(-5);
        assertEquals(value, tiles()[gap]);
        assertEquals(0, tiles()[tile]);
        assertEquals(moves + 1, get("moves"));

        int far = (tile + 4) % 8;
        int[] before = tiles();
        field("cursor").setInt(canvas, far + 1);
        key(-5);
        assertArrayEquals(before, tiles());
        assertEquals(moves + 1, get("moves"));
    }

    @Test
    public void tapsOnTheControlStripActAsKeys() throws Exception {
        canvas.state = canvas.playState;
        field("cursor").setInt(canvas, 4);
        // From cursor 4 the taps act as left, up, down and right: 4 to 3, 3 to 1, 1 to 3, 3 to 4.
        // The tap at x 75 below acts as fire.
        int[] xs = {15, 45, 105, 135};
        int[] cursors = {3, 1, 3, 4};
        for (int i = 0; i < xs.length; i++) {
            tap(xs[i], STRIP_Y);
            assertEquals("after tap at " + xs[i], cursors[i], get("cursor"));
        }
        int tile = above(gap());
        field("cursor").setInt(canvas, tile + 1);
        int moves = get("moves");
        tap(75, STRIP_Y);
        assertEquals(moves + 1, get("moves"));
        assertEquals(0, tiles()[tile]);
    }

    @Test
    public void clockCountsUpAndStartsAgainAtZeroAfterBack() throws Exception {
        canvas.state = canvas.playState;
        int seconds = get("elapsedSeconds");
        // Longer than a second, so at least one tick of the clock falls inside.
        Thread.sleep(1200);
        assertTrue(get("elapsedSeconds") > seconds);
        tap(BACK_X, BACK_Y);
        Thread.sleep(200);
        assertEquals(0, get("elapsedSeconds"));
        Thread.sleep(1000);
        assertTrue(get("elapsedSeconds") >= 1);
    }

    @Test
    public void solvingShowsTheSolvedScreenAndBackStartsANewGame() throws Exception {
        canvas.state = canvas.playState;
        // the tiles in order but for the one above or below the gap's place, which stands in the gap
        int[][] tiles = (int[][]) field("tiles").get(canvas);
        int blank = get("blankTile") - 1;
        int last = above(blank);
        for (int cell = 0; cell < 8; cell++) {
            // With blankTile 8, blank is cell 7 and last is cell 5, giving 1 2 3 4 5 0 7 6. Fire
            // on cell 7 then slides tile 6 into cell 5 and solves the board.
            tiles[cell / 2][cell % 2] = cell == blank ? last + 1 : cell == last ? 0 : cell + 1;
        }
        field("cursor").setInt(canvas, blank + 1);
        // Counted before the solving move, which must ask for a new banner.
        int asked = quietRequests();
        key(-5);
        for (int i = 0; i < 40 && !field("solved").getBoolean(canvas); i++) {
            Thread.sleep(50);
        }
        Image screen = Host.screen();
        assertEquals("solved image", 0x600060, pixel(screen, 120, 160));
        int white = 0;
        // Counts white pixels in the band where the Press Back to Play Again text is drawn.
        for (int y = 185; y < 205; y++) {
            for (int x = 40; x < 200; x++) {
                white += pixel(screen, x, y) == WHITE ? 1 : 0;
            }
        }
        assertTrue("Press Back to Play Again", white > 60);
        assertTrue(requests.size() > asked);

        tap(BACK_X, BACK_Y);
        // Back on the solved screen deals a new game and leaves the canvas in state 2, showing the
        // pause screen.
        assertEquals(2, canvas.state);
        assertTrue(!field("solved").getBoolean(canvas));
        assertEquals(0, get("moves"));
        assertEquals("pause screen", 0x600000, pixel(Host.screen(), 5, 150));
        key(-5);
        assertEquals(canvas.playState, canvas.state);
    }

    @Test
    public void everyNewGameCanBeSolved() throws Exception {
        assertEquals("first game", 0, firstParity);
        for (int game = 0; game < 20; game++) {
            canvas.state = canvas.playState;
            // Each back tap in play deals a fresh board.
            tap(BACK_X, BACK_Y);
            assertEquals("game " + game, 0, parity());
        }
    }

    @Test
    public void resumeAndBackAskForANewBanner() throws Exception {
        canvas.state = 2;
        int asked = quietRequests();
        key(-5);
        assertEquals(canvas.playState, canvas.state);
        assertTrue(quietRequests() > asked);
        asked = quietRequests();
        tap(BACK_X, BACK_Y);
        assertTrue(quietRequests() > asked);
    }

    /** The number of requests the ad server has had, once none has come for half a second. */
    private static int quietRequests() throws InterruptedException {
        int count;
        do {
            count = requests.size();
            // Half a second with no new line, so requests set off by the last event have had time
            // to arrive.
            Thread.sleep(500);
        } while (requests.size() != count);
        return count;
    }

    /** The tiles cell by cell, 0 for the gap. */
    private static int[] tiles() throws Exception {
        int[][] tiles = (int[][]) field("tiles").get(canvas);
        int[] cells = new int[8];
        for (int cell = 0; cell < 8; cell++) {
            cells[cell] = tiles[cell / 2][cell % 2];
        }
        return cells;
    }

    /**
     * 0 when the board can be slid into order: a slide swaps the gap with a tile beside it, so the order's parity
     * and the gap's distance from its place change together.
     */
    private static int parity() throws Exception {
        int[] cells = tiles();
        int gap = gap(), place = get("blankTile") - 1;
        // Starts from the gap's row-plus-column distance from its place. Gap 5 and place 7 give |2
        // - 3| + |1 - 1| = 1.
        int parity = Math.abs(gap / 2 - place / 2) + Math.abs(gap % 2 - place % 2);
        // The gap counts as the tile that belongs at the gap's place. For 1 2 3 4 5 0 7 6 with
        // place 7 this gives 1 2 3 4 5 8 7 6, which has three inversions, so 1 + 3 = 4 and the
        // parity is 0.
        cells[gap] = place + 1;
        for (int i = 0; i < 8; i++) {
            for (int j = i + 1; j < 8; j++) {
                parity += cells[i] > cells[j] ? 1 : 0;
            }
        }
        return parity % 2;
    }

    private static int gap() throws Exception {
        int cell = 0;
        while (tiles()[cell] != 0) {
            cell++;
        }
        return cell;
    }

    /** The cell above the given one, or below it on the top row. */
    private static int above(int cell) {
        // Cell 4 gives 2, and cell 1 gives 3.
        return cell >= 2 ? cell - 2 : cell + 2;
    }
}
