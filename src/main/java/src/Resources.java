/*
 * Loads the game's images from the JAR, scaling the background and pause screen to the screen
 * size, and fetches banner ads over HTTP on a thread of their own. A successful fetch stores its
 * image in Midlet.bannerImage and its height in ScreenLayout.bannerHeight. A failed one prints the
 * error and leaves both as they were.
 */
package src;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import unnamed.AdCanvas;
import unnamed.AdException;

public final class Resources implements Runnable {

    public Image background;
    public Image scorePanel;
    public Image solvedImage;
    public Image pauseScreen;
    public Image backButton;
    private boolean loading;

    public Resources(int width, int height) {
        // If one image fails to load, it and every image after it stay null.
        try {
            background = ImageUtil.resize(Image.createImage("/images/background.png"), width, height);
            scorePanel = Image.createImage("/images/scorePanel.png");
            solvedImage = Image.createImage("/images/solved.png");
            pauseScreen = ImageUtil.resize(Image.createImage("/images/pauseScreen.png"), width, height);
            backButton = Image.createImage("/images/backButton.png");
        } catch (IOException e){ e.printStackTrace(); }
    }

    /**
     * Fetches a new banner ad on a thread of its own; does nothing while one is under way.
     */
    public final synchronized void refresh() {
        if (!loading){
            loading = true;
            new Thread(this).start();
        }
    }

    public final void run() {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(AdCanvas.adUrl);
            // Any status but 200 becomes an AdException, which is caught below like an I/O error.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK){
                throw new AdException("Ad server answered " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            Image banner = Image.createImage(in);
            in.close();
            ScreenLayout.bannerHeight = banner.getHeight();
            Midlet.bannerImage = banner;
        } catch (AdException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } finally {
            try {
                if (connection != null){ connection.close(); }
            } catch (IOException e){ e.printStackTrace(); }
            // Cleared in finally so that a failed fetch still lets the next refresh start one.
            loading = false;
        }
    }
}
