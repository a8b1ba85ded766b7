/*
 * Test driver for the game: start boots MicroEmulator headless and hooks a repaint listener that
 * copies and counts each painted screen, and tap, taps and fireUntil press device keys paced by
 * those frames. The game's statics are read and written by reflection through the MIDlet's class
 * loader, and waitUntil polls them. The navigation helpers chain these from the splash to the main
 * menu, open play or a won match, so tests call toMainMenu or start before anything else.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts a MIDlet in MicroEmulator with no window, on the 176x208 device and with the JAD the
 * README's start command uses, then presses the phone's keys and hands back painted frames.
 * One start per JVM (surefire gives each test class its own). The MIDlet is loaded by the
 * emulator's own class loader, which also serves its resources, so a test reads the game's
 * statics through that loader (get).
 */
public final class EmulatorHarness {
    /**
     * frame and frames are written by the repaint listener and read by waitFrames, both under the
     * class's monitor; waitFrames is static synchronized, so it holds that same lock, and wait
     * releases it for the listener.
     */
    private static BufferedImage frame;
    private static int frames;
    /**
     * Null until start has run, so get and set need start first.
     */
    private static ClassLoader loader;

    private EmulatorHarness() {
    }

    /**
     * Starts the MIDlet class (for the game: "RealFootball") the way the emulator's runner does,
     * and returns once it has painted a frame.
     */
    public static void start(String midletClass) throws InterruptedException {
        System.setProperty("java.awt.headless", "true");
        // The record store lives in memory, so nothing the game saves outlasts the JVM.
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "176", "208",
                midletClass, "--propertiesjad", "RealFootball.jad"});
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> {
            java.awt.Image screen = ((J2SEMutableImage) image).getImage();
            // The copy keeps the returned frame as painted while the emulator goes on drawing into
            // its own image.
            BufferedImage copy = new BufferedImage(screen.getWidth(null), screen.getHeight(null),
                    BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(screen, 0, 0, null);
            synchronized (EmulatorHarness.class) {
                frame = copy;
                frames++;
                // Wakes waitFrames, which rechecks its count.
                EmulatorHarness.class.notifyAll();
            }
        });
        waitFrames(1);
        // Taken only once a frame has been painted, when the current MIDlet is set.
        loader = midlet().getClass().getClassLoader();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Waits until n more frames are painted (10 s at most) and returns the last one. */
    public static synchronized BufferedImage waitFrames(int n) throws InterruptedException {
        // The target counts from the call, the 10 s budget covers all n frames together, and the
        // loop also absorbs spurious wakeups.
        int until = frames + n;
        long end = System.currentTimeMillis() + 10000;
        while (frames < until) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no frame painted in 10 s");
            }
            EmulatorHarness.class.wait(left);
        }
        return frame;
    }

    /** Presses the device key whose MIDP key code is keyCode, as the emulator window does. */
    public static void press(int keyCode) {
        input().buttonPressed(button(keyCode), '\0');
    }

    /** Releases it; the emulator delivers the release some 50 ms later. */
    public static void release(int keyCode) {
        input().buttonReleased(button(keyCode), '\0');
    }

    /** Presses, holds for two frames, releases, and waits two frames more. */
    public static void tap(int keyCode) throws InterruptedException {
        // Each tap therefore takes at least four painted frames, so keys are paced by the game's
        // drawing, not by clock time.
        press(keyCode);
        waitFrames(2);
        release(keyCode);
        waitFrames(2);
    }

    /** Taps the keys one after another. */
    public static void taps(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            tap(keyCode);
        }
    }

    /** Taps fire until the game's state meets the condition (60 s at most). */
    public static void fireUntil(String what, BooleanSupplier condition) throws InterruptedException {
        waitUntil(what, () -> {
            // One tap per check: the condition is tested after each tap, and waitUntil's 60 s
            // limit counts the taps' time too.
            try {
                tap(-5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return condition.getAsBoolean();
        });
    }

    /** In a match: taps fire through the walk-out and the kick-off until open play. */
    public static void toOpenPlay() throws InterruptedException {
        fireUntil("open play", () -> match("phase") == 0);
    }

    /**
     * From the main menu: a quick match, its first-match lesson skipped by the left soft key,
     * through the walk-out to open play.
     */
    public static void quickMatchToOpenPlay() throws InterruptedException {
        // Two fires from the main menu start the quick match.
        taps(-5, -5);
        waitUntil("the match", () -> game("gameState") == 4);
        tap(-6);
        waitUntil("the walk-out", () -> match("phase") == 101);
        toOpenPlay();
    }

    /**
     * In a match started with cheat mode on: to open play, then the debug menu scores a home goal
     * and ends the match; returns on the result screen 106.
     */
    public static void winByDebugMenu() throws InterruptedException {
        toOpenPlay();
        taps('*', -1, '*', '1');
        waitUntil("the result screen", () -> game("gameState") == 2 && game("frame") == 106);
    }

    /** Reads a static field of one of the game's classes, private ones too. */
    public static Object get(String className, String field) {
        try {
            // Initialising the class here runs its static initializer on first use, inside the
            // emulator's loader.
            Field f = Class.forName(className, true, loader).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a static field of one of the game's classes, private ones too. */
    public static void set(String className, String field, Object value) {
        try {
            Field f = Class.forName(className, true, loader).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An int (or byte) static field of GameCanvas. */
    public static int game(String field) {
        return ((Number) get("GameCanvas", field)).intValue();
    }

    /** An int static field of GameState (the match). */
    public static int match(String field) {
        return ((Number) get("GameState", field)).intValue();
    }

    /** An int field of the player's side in the match (GameState.homeTeam). */
    public static int home(String field) {
        // The cast allows int fields only; a field of another type throws ClassCastException.
        return (Integer) field(get("GameState", "homeTeam"), field);
    }

    /** A field of one of the game's objects (a side, a footballer, the ball), private ones too. */
    public static Object field(Object o, String name) {
        // Walks up from the object's class, since getDeclaredField sees only fields declared in
        // that very class and throws for the rest.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // declared in a superclass
            }
        }
        // Reached when no class up to Object declares the name.
        throw new AssertionError("no field " + name);
    }

    /**
     * Sets the ball rolling from (x, y), last touched by the footballer given. Call it only while
     * the match is paused.
     */
    public static void rollBall(Object touch, int x, int y, int velX, int velY) throws ReflectiveOperationException {
        set("GameEngine", "owner", null);
        set("GameEngine", "lastTouch", touch);
        // getField finds public fields only, inherited ones included, so these four must stay
        // public.
        Object ball = get("Actor", "ball");
        ball.getClass().getField("posX").setInt(ball, x);
        ball.getClass().getField("posY").setInt(ball, y);
        ball.getClass().getField("velX").setInt(ball, velX);
        ball.getClass().getField("velY").setInt(ball, velY);
    }

    /** The host pauses the MIDlet (its window minimised), then resumes it (restored). */
    public static void pauseAndResume(Runnable whilePaused) throws Exception {
        // pauseApp reaches RealFootball.pauseApp and the canvas's hideNotify; startApp then takes
        // its second branch, showNotify.
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet());
        access.pauseApp();
        whilePaused.run();
        access.startApp();
    }

    /** Waits (60 s at most) until the game's state meets the condition. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polled every 20 ms on the test thread, while the game runs on its own thread.
            Thread.sleep(20);
        }
    }

    /**
     * Starts the game and goes where a player goes first: past the splash pictures, "no" to the
     * sound question, the title card, up to the main menu (screen 101).
     */
    public static void toMainMenu() throws InterruptedException {
        start("RealFootball");
        // gameState 9 is the sound question, answered by -2 then fire; gameState 8 is the title
        // card.
        waitUntil("the sound question", () -> game("gameState") == 9);
        tap(-2);
        tap(-5);
        waitUntil("the title card", () -> game("gameState") == 8);
        tap(-5);
        waitUntil("the main menu", () -> game("gameState") == 2 && game("frame") == 101);
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    /**
     * Linear search over the device's buttons; a key code the device lacks throws.
     */
    private static J2SEButton button(int keyCode) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getKeyCode() == keyCode) {
                return b;
            }
        }
        throw new IllegalArgumentException("no device key with code " + keyCode);
    }
}
