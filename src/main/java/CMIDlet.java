/*
 * Entry point of the MIDP application. It keeps itself and one GameState canvas in static fields,
 * and creates that canvas only on the first start, then shows it. Pausing forwards to the canvas's
 * hideNotify, and destroy clears both references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

    public static CMIDlet me;
    public static GameState gs;

    public CMIDlet() {
        me = this;
    }

    /* ======================================
     * start / pause / destroy
     * ====================================== */

    public final void startApp() {
        if (gs == null) {
            gs = new GameState();
        }
        Display.getDisplay(this).setCurrent(gs);
    }

    public final void pauseApp() {
        gs.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        me.notifyDestroyed();
        me = null;
        gs = null;
    }
}
