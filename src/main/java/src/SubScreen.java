/*
 * Shows the how-to-play text over the background and switches the canvas to its play state on the
 * fire key or on any pointer release.
 */
package src;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SubScreen {

    private Midlet midlet;
    private PuzzleCanvas canvas;
    private String[] lines = {"How to play:", "Arrows move the frame.", "Fire slides the tile", "into the gap.",
            "Back starts a new game.", "Press fire to play."};

    public SubScreen(Midlet midlet, PuzzleCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    public final void paint(Graphics g) {
        g.drawImage(midlet.resources.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        int lineHeight = Font.getDefaultFont().getHeight();
        for (int i = 0; i < lines.length; i++){
            // Line i is drawn i+1 font heights below the banner strip. With a 20-pixel banner and
            // a 16-pixel font, the first line sits at y = 36.
            g.drawString(lines[i], canvas.getWidth()/2, ScreenLayout.bannerHeight + lineHeight * (i + 1),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void handleKey(int keyCode) {
        if (keyCode == -5){
            canvas.state = canvas.playState;
        }
    }

    /**
     * The tap position is ignored.
     */
    public final void pointerReleased(int x, int y) {
        canvas.state = canvas.playState;
    }
}
