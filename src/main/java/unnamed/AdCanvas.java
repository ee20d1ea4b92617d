package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Builds the ad request URL once, in the constructor, into the static adUrl. Paint draws nothing.
 */
public final class AdCanvas extends Canvas{
    /**
     * Holds parameters passed to the Ad Canvas.
     * */
    private Hashtable params = new Hashtable();

    /**
     * Holds the Connection URL of the ad.
     */
    public static String adUrl = "";

    /**
     * A reference of MIDlet which should be passed to AdCanvas while creating it.
     */
    public static MIDlet midlet = null;

    /**
     * Holds the width of the current screen.
     */
    private int screenWidth;

    /**
     * Holds the height of the current screen.
     */
    private int screenHeight;

    /**
     * appId to be used.
     */
    public static String appId = "";

    /**
     * Builds the ad request URL from the device properties and the passed parameters.
     * @param midlet  MIDlet object is the midlet in which Canvas is added
     * @param params  ad parameters such as appId and categoryId
     */
    public AdCanvas(MIDlet midlet,Hashtable params) {

        // These fields are static, so each new AdCanvas replaces the midlet, adUrl and appId seen
        // by all.
        AdCanvas.midlet = midlet;
        // The caller's table replaces the default one and is written to below.
        this.params = params;
        screenWidth = getWidth();
        screenHeight = getHeight();

        String MIDPVersion = System.getProperty("microedition.profiles");
        String CLDCVersion = System.getProperty("microedition.configuration");
        String platform = System.getProperty("microedition.platform");
        // A null system property appears as "null" in this string.
        String uaString = platform + " Profile/" + MIDPVersion + " Configuration/" + CLDCVersion;

        adUrl = "http://a.vserv.mobi/delivery/adapi.php?" +
                "ua=" + urlEncode(uaString) +
                "&sw=" + screenWidth +
                "&sh=" + screenHeight +
                "&a=" + "1" + "&app=" + "1" +
                "&vr=" + urlEncode("0.1.2");

        if (params.containsKey("appId")){
            // The appId is stored trimmed but not encoded.
            adUrl = adUrl + "&zoneid=" + urlEncode(params.get("appId").toString().trim());
            appId = params.get("appId").toString().trim();
        }

        if (params.containsKey("categoryId")){
            adUrl = adUrl + "&zc=" + urlEncode(params.get("categoryId").toString().trim());
        }

        if (System.getProperty("microedition.locale")!= null){
            adUrl = adUrl + "&lc=" + urlEncode(System.getProperty("microedition.locale"));
        }

        // vs3 is sent only when the property exists: 1 if it lists video/3gpp, else 0.
        if (System.getProperty("video.encodings")!= null){
            if ((System.getProperty("video.encodings").indexOf("video/3gpp"))!= -1){
                adUrl = adUrl + "&vs3=" + "1";
            }else{
                adUrl = adUrl + "&vs3=" + "0";
            }
        }

        // The application property, when set, overrides any vservParam the caller passed, in the
        // caller's own table.
        if (midlet.getAppProperty("vservParam")!= null){
            params.put("vservParam", midlet.getAppProperty("vservParam").trim());
        }

        if (params.containsKey("vservParam")){
            // These values follow a bare "&", so they carry their own name=value pairs; urlEncode
            // leaves '=' and '&' unchanged.
            adUrl = adUrl + "&" + urlEncode(params.get("vservParam").toString().trim());
        }

        if (params.containsKey("vservJarParam")){
            adUrl = adUrl + "&" + urlEncode(params.get("vservJarParam").toString().trim());
        }

        if( midlet.getAppProperty("MIDlet-Name")!= null){
            adUrl = adUrl + "&mn=" + urlEncode(midlet.getAppProperty("MIDlet-Name"));
        }

        if( System.getProperty("wireless.messaging.sms.smsc") != null){
            adUrl = adUrl + "&smsc=" + urlEncode(System.getProperty("wireless.messaging.sms.smsc"));
        }

    }

	public final void paint(Graphics graphics) {
		
	}

    /**
     * Encodes a String to be passed as an URL
     * @param input     String to be URL encoded
     * @return          String URL encoded
     */
    private static String urlEncode(String input) {
 	// Escapes only / - : < > and space, and everything else passes through. "MIDP-2.0 x" becomes
 	// "MIDP%2D2.0%20x". Null returns null.
 	if (input == null) {
  			return null;
 		}
 	StringBuffer buffer = new StringBuffer();
 	for(int i = 0; i < input.length(); i++) {
  			char ch = input.charAt(i);
  			switch(ch) {
   				case '/': {
    				buffer.append("%2F");
    				break;
    			}
   				case '-': {
    				buffer.append("%2D");
    				break;
    			}
   				case ':': {
    				buffer.append("%3A");
    				break;
    			}
   				case '>': {
    				buffer.append("%3E");
    				break;
    			}
   				case '<': {
    				buffer.append("%3C");
    				break;
    			}
                                case ' ': {
                                        buffer.append("%20");
                                        break;
                        }
                        default: {
                                        buffer.append(ch);
                                        break;
                                }
              }
 		}
 		return buffer.toString();
	}
}
