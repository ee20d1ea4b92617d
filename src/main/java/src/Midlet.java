/*
 * Sets up the game on the first startApp: reads the Platform and appId JAD attributes, creates the
 * ad canvas, the puzzle canvas and the images sized to it, opens on the detail state and starts a
 * banner fetch; every call then shows the puzzle canvas.
 */
package src;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AdCanvas;

public final class Midlet extends MIDlet {

    public static String platform = "";
    public static Image bannerImage;
    public Resources resources;
    private PuzzleCanvas canvas;

    protected final void startApp() {
        // Later startApp calls, such as after a pause, skip setup and keep the running game.
        if (canvas == null){
            if (getAppProperty("Platform") != null){
                platform = getAppProperty("Platform");
            }
            Hashtable params = new Hashtable();
            if (getAppProperty("appId") != null){
                params.put("appId", getAppProperty("appId"));
            }
            new AdCanvas(this, params);
            canvas = new PuzzleCanvas(this);
            resources = new Resources(canvas.getWidth(), canvas.getHeight());
            canvas.state = canvas.detailState;
            resources.refresh();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void goBack() {
        canvas.restart();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
