/*
 * Runs the game with Platform asha against a local HTTP server that answers every request with 404
 * after 300 ms, and captures standard error to read the exceptions that Resources.run prints. The
 * first test checks that refreshes made during a fetch start no other fetch, and that a failing
 * and then stopped ad server leaves the game playable with no banner. The second checks that a tap
 * where the back button would be changes neither the state nor the moves.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static src.Host.canvas;
import static src.Host.field;
import static src.Host.get;
import static src.Host.key;
import static src.Host.tap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The game with Platform asha, its ad server answering 404 and then gone. */
public class AshaNoAdTest {

    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    static HttpServer adServer;
    static final AtomicInteger requests = new AtomicInteger();

    @BeforeClass
    public static void start() throws Exception {
        System.setErr(new PrintStream(printed, true));
        adServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        adServer.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                // The delay keeps each fetch under way while the three refresh calls below are
                // made.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        adServer.start();
        Host.start("MIDlet-Name: Puzzle\nPlatform: asha\n", adServer.getAddress().getPort());
    }

    @Test
    public void noAdLeavesTheGameRunningWithoutABanner() throws Exception {
        waitForPrinted("unnamed.AdException: Ad server answered 404");
        // until every request so far has had its answer printed
        for (int i = 0; i < 100 && printed.toString().split("AdException", -1).length <= requests.get(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        int asked = requests.get();
        for (int i = 0; i < 3; i++) {
            Host.midlet.resources.refresh();
        }
        Thread.sleep(600);
        // Only the first of the three refreshes reached the server.
        assertEquals("a refresh under way takes no other", asked + 1, requests.get());
        key(-5);
        assertEquals(canvas.playState, canvas.state);

        adServer.stop(0);
        // From state 2 the fire key returns to play and asks for a new banner, which now fails to
        // connect.
        canvas.state = 2;
        key(-5);
        waitForPrinted("java.net.ConnectException");
        assertEquals(canvas.playState, canvas.state);
        assertNull(Midlet.bannerImage);
        assertEquals(0, ScreenLayout.bannerHeight);
    }

    @Test
    public void ashaDrawsNoBackButtonAndItsTapStartsNoNewGame() throws Exception {
        canvas.state = canvas.playState;
        field("moves").setInt(canvas, 3);
        assertNotEquals(GameTest.BACK, Host.pixel(Host.screen(), 235, 315));
        tap(GameTest.BACK_X, GameTest.BACK_Y);
        assertEquals(canvas.playState, canvas.state);
        assertEquals(3, get("moves"));
    }

    private static void waitForPrinted(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !printed.toString().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(printed.toString(), printed.toString().contains(text));
    }
}
