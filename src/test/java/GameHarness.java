import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the game (CMIDlet) headless in MicroEmulator inside the test JVM, 128x160 via device/device.xml. */
public final class GameHarness {

    /**
     * Filled from the emulator's own thread, so every access is synchronized.
     */
    private static final List<String> MESSAGES = new ArrayList<String>();
    /**
     * Keyed by Class: each start loads the driver anew through a new loader, so it gets a new
     * Class and a new instance, while old entries stay in the map.
     */
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<Class<?>, Object>();

    static {
        // Registered once per JVM, in the static initializer, not per start.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                synchronized (MESSAGES) {
                    MESSAGES.add(text);
                }
            }
        });
    }

    private GameHarness() {
    }

    /** Starts a fresh CMIDlet (new MIDlet class loader, so fresh static state); returns after startApp. */
    public static void start() {
        Headless.main(new String[] {"--device", "device/device.xml", "CMIDlet"});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        String name = m == null ? "null" : m.getClass().getName();
        if (!"CMIDlet".equals(name)) {
            throw new IllegalStateException("running MIDlet is " + name + ", expected CMIDlet");
        }
        // A display other than 128x160 means device/device.xml was not found.
        int w = DeviceFactory.getDevice().getDeviceDisplay().getFullWidth();
        int h = DeviceFactory.getDevice().getDeviceDisplay().getFullHeight();
        if (w != 128 || h != 160) {
            throw new IllegalStateException("screen is " + w + "x" + h + ": device/device.xml not on the class path?");
        }
    }

    /**
     * Emulator messages so far, e.g. "MIDlet requests that the device handle the following URL: " + url after
     * platformRequest(url) (sent from another thread, so wait ~100 ms first).
     */
    public static List<String> messages() {
        synchronized (MESSAGES) {
            // A copy, so callers can read it without holding the lock.
            return new ArrayList<String>(MESSAGES);
        }
    }

    /** The running MIDlet, or null; after notifyDestroyed it is MicroEmulator's Launcher, not CMIDlet. */
    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        if (a == null || a.getDisplayAccess() == null) {
            throw new IllegalStateException("no running MIDlet display");
        }
        return a.getDisplayAccess();
    }

    /** Press and release one key (codes: soft -6/-7, select -5, up -1, down -2, left -3, right -4, '0'..'9' 48..57). */
    public static void key(int code) {
        // 150 ms is long enough for the game to see the press.
        hold(code, 150);
    }

    /** Hold one key down for ms, then release it and wait 150 ms. */
    public static void hold(int code, int ms) {
        DisplayAccess d = display();
        d.keyPressed(code);
        sleep(ms);
        d.keyReleased(code);
        // The wait after release lets the game handle it before the next key arrives.
        sleep(150);
    }

    /**
     * Loads className (a test driver) through the running MIDlet's class loader, so it sees the game's live classes,
     * and returns its call() if it is a Callable (else the instance). The argument goes in its public static field ARG.
     */
    public static Object call(String className, Object arg) {
        try {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // After notifyDestroyed the current MIDlet is no longer CMIDlet, so calls fail here
            // instead of loading into the wrong loader.
            if (m == null || !"CMIDlet".equals(m.getClass().getName())) {
                throw new IllegalStateException("CMIDlet is not running (running: " + m + ")");
            }
            // A class loaded through the test's own loader would be a separate copy with its own
            // static fields, cut off from the game.
            ClassLoader loader = m.getClass().getClassLoader();
            Class<?> c = loader.loadClass(className);
            try {
                c.getField("ARG").set(null, arg);
            } catch (NoSuchFieldException e) {
                // A driver with no ARG field is accepted only for a null argument.
                if (arg != null) {
                    throw new IllegalArgumentException(className + " has no public static field ARG");
                }
            }
            Object o = INSTANCES.get(c);
            if (o == null) {
                // one instance a driver class and start: repeated reflective calls would load accessors into the MIDlet's loader
                o = c.newInstance();
                INSTANCES.put(c, o);
            }
            return o instanceof Callable ? ((Callable<?>) o).call() : o;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A copy of what is on the device screen now (128x160). */
    public static BufferedImage screen() {
        J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        MutableImage mi = dd.getDisplayImage();
        if (mi == null) {
            throw new IllegalStateException("nothing painted yet");
        }
        Image src = ((J2SEMutableImage) mi).getImage();
        // Drawn into a new RGB image, so frames the game paints later leave the result unchanged
        // and alpha is dropped.
        BufferedImage out = new BufferedImage(mi.getWidth(), mi.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = out.getGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
