package src;

/**
 * Written by Resources.run each time a banner arrives.
 */
public final class ScreenLayout {

    /**
     * Height of the banner strip at the top and the bottom of the screen; 0 while no banner is shown.
     */
    public static int bannerHeight = 0;
}
