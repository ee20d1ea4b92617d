/*
 * Runs a sliding puzzle on a four-row, two-column grid. One of eight tiles is removed to leave a
 * blank, and the player moves a cursor and slides the tile under it into an adjacent blank. The
 * tiles array is the shared state: key and pointer handlers change it, and a background thread
 * started by the constructor polls it every 50 ms for the solved order and updates the timer.
 * Paint copies it into a TiledLayer each frame, and the public state field picks whether play,
 * pause or detail handling receives input and painting.
 */
package src;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class PuzzleCanvas extends Canvas implements Runnable {

    private TiledLayer board;
    /**
     * Row-major 4×2 grid of tile numbers; each value n draws the nth image cell of the TiledLayer,
     * and 0 marks the blank, which TiledLayer leaves empty.
     */
    private int[][] tiles = {{1,2},{3,4},{5,6},{7,8}};
    /**
     * One-based cell index in reading order, at row (cursor-1)/2 and column (cursor-1)%2; 7 starts
     * it at row 3, column 0.
     */
    private int cursor = 7;
    private int blankTile;
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    /**
     * Static, so the move count and timer are shared by every instance and are not reset when a
     * new canvas is built.
     */
    private static int moves = 0;
    private static long elapsedSeconds = 0;
    private long startTime;
    private long currentTime;
    private Midlet midlet;
    private int boardX;
    private int boardY;
    private boolean solved;
    /**
     * Starts at 0, which matches none of the three state values, so input is ignored and paint
     * draws nothing until it is assigned.
     */
    public int state;
    public int playState = 1;
    private int pausedState = 2;
    public int detailState = 3;
    private SubScreen subScreen;
    private Image menuImage;
    private Image controlImage;

    public PuzzleCanvas(Midlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;

        try {
            menuImage = ImageUtil.resize(Image.createImage("/images/menu.png"), (int) (0.7333333333333333 * getWidth()),
                    (int) (0.65 * getHeight()));
            controlImage = ImageUtil.resize(Image.createImage("/images/spriteControl.png"), (int) (0.625 * getWidth()),
                    (int) (0.109375 * getHeight()));
            // Two columns and four rows, with cells half the image wide and a quarter high, so the
            // menu image splits into exactly eight tiles numbered in reading order.
            board = new TiledLayer(tiles[0].length, tiles.length, menuImage, menuImage.getWidth()/2, menuImage.getHeight()/4);
            // Centres the board horizontally and puts a quarter of the spare height above it;
            // boardX and boardY repeat these values for the cursor frame.
            board.setPosition((screenWidth - menuImage.getWidth()) / 2,
                                (screenHeight - menuImage.getHeight()) / 4);
            boardX = (screenWidth - menuImage.getWidth()) / 2;
            boardY = (screenHeight - menuImage.getHeight()) / 4;
        } catch (IOException e){ e.printStackTrace(); }

        // The shuffle runs before any cell is blanked, so its solvability check takes cell 7 as
        // the blank and the tile there as the one removed; the next two lines then remove exactly
        // that tile.
        shuffleTiles();
        blankTile = tiles[3][1];
        tiles[3][1] = 0;
        startTime = System.currentTimeMillis();
        // The polling thread loops forever without checking state, so the timer keeps counting
        // during pause and after a solve.
        new Thread(this).start();
        subScreen = new SubScreen(midlet,this);
    }

    public final void restart(){
            shuffleTiles();
            moves = 0;
            elapsedSeconds = 0;
            startTime = System.currentTimeMillis();
            solved = false;
            // Returns to the pause screen; blankTile keeps its value, so the same tile stays
            // missing across restarts.
            state = pausedState;
    }
    private void shuffleTiles() {
        int r,c,xr,xc,x,y;
        Random generator = new Random();
        for(r = 0; r < tiles.length; r++){
            for(c = 0; c < tiles[r].length; c++){
                x = r; y = c;
                // Each cell is swapped with a random cell anywhere in the 4×2 grid, which after a
                // restart can include the blank.
                xr = Math.abs(generator.nextInt())%4;
                xc = Math.abs(generator.nextInt())%2;
                if(x != xr || y != xc){
                    int temp = tiles[x][y];
                    tiles[x][y] = tiles[xr][xc];
                    tiles[xr][xc] = temp;
                }
            }
        }
        // Only half of the orders slide back: when the order's parity and the blank's distance from its place differ, swap two other tiles
        int blank = 7, home = tiles[3][1] - 1, parity = 0;
        // Counts inversions over the eight cells in reading order, letting the blank stand in for
        // the tile it replaced so the values form a permutation of 1 to 8.
        for (r = 0; r < 8; r++){
            x = tiles[r/2][r%2];
            if (x == 0){ x = blankTile; blank = r; home = blankTile - 1; }
            for (c = r + 1; c < 8; c++){
                y = tiles[c/2][c%2] == 0 ? blankTile : tiles[c/2][c%2];
                if (x > y){ parity++; }
            }
        }
        // Adds the taxicab distance from the blank's cell to its home cell. Example: blank in cell
        // 7 (row 3, column 1) with blankTile 3 has home 2 (row 1, column 0), giving 2 + 1 = 3;
        // with 4 inversions the total 7 is odd, so a swap follows.
        parity += Math.abs(blank/2 - home/2) + Math.abs(blank%2 - home%2);
        if (parity%2 == 1){
            // Swaps the two tiles of a row without the blank, row 1 if the blank is in row 0 and
            // row 0 otherwise, flipping inversion parity without moving the blank.
            r = blank < 2 ? 1 : 0;
            x = tiles[r][0]; tiles[r][0] = tiles[r][1]; tiles[r][1] = x;
        }
    }

    public final void run() {

        while(true){

            // Solved when the tiles count up in order and the blank sits where the removed tile belongs
            boolean solved = true;
            int cnt = 1;
            check:
            for (int r = 0; r < tiles.length; r++){
                for (int c = 0; c < tiles[r].length; c++){
                    // cnt is the one-based cell position; a blank cell passes only at the removed
                    // tile's position, and every other cell must hold its own position.
                    if (tiles[r][c] == 0 && blankTile != cnt){
                        solved = false;
                        break check;
                    }
                    if (tiles[r][c] != 0 && tiles[r][c] != cnt){
                        solved = false;
                        break check;
                    }
                    cnt++;
                }
            }
            if (solved){
                midlet.resources.refresh();
                this.solved = true;
                System.out.println("Good Job!");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            currentTime = System.currentTimeMillis();
            elapsedSeconds = (currentTime - startTime)/1000;
        }
    }
	
    protected final void keyPressed(int keyCode) {
            if (state == playState){
                switch (keyCode){
                    // Up and down move by a row of two cells and stop at the edges; left and right
                    // step one cell in reading order, so left from column 0 lands on the previous
                    // row's column 1.
                    case -1: if ((cursor - 2) > 0){ cursor-=2; } break;
                    case -2: if ((cursor + 2) <= 8){ cursor+=2; } break;
                    case -3: if ((cursor - 1) > 0){ cursor--; } break;
                    case -4: if ((cursor + 1) <= 8){ cursor++; } break;
                    case -5:
                        // Fire slides the tile under the cursor into the blank if it is directly
                        // above, below, left or right, checked in that order. Example: cursor 5 is
                        // row 2, column 0, and a blank at tiles[1][0] gives an upward move.
                        int x = (cursor - 1)/2;
                        int y = (cursor - 1)%2;
                        int cmd = 0;
                        if ( (cursor - 2) > 0 && tiles[x - 1][y] == 0){
                            cmd = 1; //UP
                        }
                        else if ( (cursor + 2) <= 8 && tiles[x + 1][y] == 0){
                            cmd = 2; // DOWN
                        }
                        else if ( (cursor - 1)%2 == 1 && tiles[x][y - 1] == 0){
                            cmd = 3; // LEFT
                        }
                        else if ( (cursor - 1)%2 == 0 && tiles[x][y + 1] == 0){
                            cmd = 4; // RIGHT
                        }
                        switch (cmd){
                            case 0: break;
                            case 1: tiles[x - 1][y] = tiles[x][y]; tiles[x][y] = 0;
                                    moves++;
                                    break;
                            case 2: tiles[x + 1][y] = tiles[x][y]; tiles[x][y] = 0;
                                    moves++;
                                    break;
                            case 3: tiles[x][y - 1] = tiles[x][y]; tiles[x][y] = 0;
                                    moves++;
                                    break;
                            case 4: tiles[x][y + 1] = tiles[x][y]; tiles[x][y] = 0;
                                    moves++;
                                    break;
                            default: break;
                        }
                    default: break;
                }
            }else if (state == pausedState){
                switch (keyCode) {
                case -5:midlet.resources.refresh();state = playState; break;
                default: break;
                }
            }else if (state == detailState){
                subScreen.handleKey(keyCode);
            }
    }

    protected final void pointerPressed(int x, int y) {
        if (state == playState){
            // The control image is read as five equal slices, left, up, fire, down and right from
            // left to right, in a band two control heights tall above the bottom banner. Example:
            // a 150-pixel image gives 30-pixel slices, so a tap at x 70 is slice 2 and fires.
            if ((x > 2*controlImage.getWidth()/5)&&(x < 3*controlImage.getWidth()/5)
                    &&(y > getHeight()-ScreenLayout.bannerHeight - 2*controlImage.getHeight())&&(y < getHeight()-ScreenLayout.bannerHeight)) { keyPressed(-5); System.out.println("fire"); }
            if ((x > 0)&&(x < controlImage.getWidth()/5)
                    &&(y > getHeight()-ScreenLayout.bannerHeight - 2*controlImage.getHeight())&&(y < getHeight()-ScreenLayout.bannerHeight)) { keyPressed(-3); System.out.println("Left"); }
            if ((x > 4*controlImage.getWidth()/5)&&(x < 5*controlImage.getWidth()/5)
                    &&(y > getHeight()-ScreenLayout.bannerHeight - 2*controlImage.getHeight())&&(y < getHeight()-ScreenLayout.bannerHeight)) { keyPressed(-4); System.out.println("Right"); }
            if ((x > controlImage.getWidth()/5)&&(x < 2*controlImage.getWidth()/5)
                    &&(y > getHeight()-ScreenLayout.bannerHeight - 2*controlImage.getHeight())&&(y < getHeight()-ScreenLayout.bannerHeight)) { keyPressed(-1); System.out.println("Up"); }
            if ((x > 3*controlImage.getWidth()/5)&&(x < 4*controlImage.getWidth()/5)
                    &&(y > getHeight()-ScreenLayout.bannerHeight - 2*controlImage.getHeight())&&(y < getHeight()-ScreenLayout.bannerHeight)) { System.out.println("Down"); keyPressed(-2); }
            // A tap in the back button's bottom-right box refreshes resources; only on platforms
            // other than "asha" does it also go back.
            if ((x > getWidth()-midlet.resources.backButton.getWidth())&&(y > getHeight() - midlet.resources.backButton.getHeight())){
                if (!Midlet.platform.equalsIgnoreCase("asha")){
                    midlet.resources.refresh();
                    midlet.goBack();
                }else{
                    midlet.resources.refresh();
                }
            }
        }else if(state == pausedState){
            // Any tap resumes play, while the key path needs fire and also refreshes resources.
            state = playState;
        }else if (state == detailState){
            subScreen.pointerReleased(x, y);
        }
    }

        protected final void pointerReleased(int x,int y){

    }

    protected final void paint(Graphics g) {
        if (state == playState){
            g.drawImage(midlet.resources.background,0,0,Graphics.TOP | Graphics.LEFT);
            g.setColor(255, 255, 255);
            g.drawImage(midlet.resources.scorePanel,getWidth() - midlet.resources.scorePanel.getWidth(),
                    getHeight() - ScreenLayout.bannerHeight - midlet.resources.scorePanel.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawString(""+moves, getWidth() - midlet.resources.scorePanel.getWidth()/2,
                    getHeight() - ScreenLayout.bannerHeight - midlet.resources.scorePanel.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawString(""+elapsedSeconds, getWidth() - midlet.resources.scorePanel.getWidth()/2,
                    getHeight() - ScreenLayout.bannerHeight + Font.getDefaultFont().getHeight() - midlet.resources.scorePanel.getHeight(), Graphics.TOP | Graphics.LEFT);

            for (int r = 0; r < tiles.length; r++){
                for (int c = 0; c < tiles[r].length; c++){
                    // TiledLayer takes column then row, the reverse of the tiles array's indexing.
                    board.setCell(c, r, tiles[r][c]);
                }
            }
            board.paint(g);
            
            // Converts the cursor index to its cell's pixel origin, using the TiledLayer's cell
            // size.
            int x = boardX + ((cursor - 1)%2)*menuImage.getWidth()/2;
            int y = boardY + ( ((cursor - 1)/2) *menuImage.getHeight()/4);
            g.setColor(255, 255, 255);
            g.drawRect(x, y, menuImage.getWidth()/2, menuImage.getHeight()/4);
            g.drawImage(controlImage,0 , getHeight()-ScreenLayout.bannerHeight-controlImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            if (solved){
                g.drawImage(midlet.resources.solvedImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
                g.drawString("Press Back to Play Again", getWidth()/2, (getHeight()/2) + midlet.resources.solvedImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
            }
            if (Midlet.bannerImage!=null){
                // A bottom anchor at half the banner height shows only the banner's lower half at
                // the top; the next draw places a full copy above the bottom edge.
                g.drawImage(Midlet.bannerImage,0,(ScreenLayout.bannerHeight/2),Graphics.BOTTOM | Graphics.LEFT);
            }
            if (Midlet.bannerImage!=null){
                g.drawImage(Midlet.bannerImage,0,(this.getHeight()-(ScreenLayout.bannerHeight)),Graphics.TOP | Graphics.LEFT );
                }
			 if (!Midlet.platform.equalsIgnoreCase("asha")){
                      g.drawImage(midlet.resources.backButton,getWidth(),getHeight(),Graphics.BOTTOM | Graphics.RIGHT);
                      }
        }else if (state == pausedState){
            g.drawImage(midlet.resources.pauseScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }else if (state == detailState){
            subScreen.paint(g);
        }
        // Requesting a repaint from inside paint keeps the canvas redrawing, which is how timer
        // and move changes reach the screen.
        repaint();
    }
}
