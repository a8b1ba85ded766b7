/*
 * Starts the game once and relays the host's life-cycle to the canvas: the constructor publishes
 * the MIDlet in a static field, the first startApp builds, shows and runs the canvas, and later
 * pause and resume go to its hide and show notifications.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet that starts the game: shows the GameCanvas and runs its thread. */
public class RealFootball extends MIDlet {
    /** The running MIDlet, read by GameCanvas (its static initializer and run()). */
    public static RealFootball midlet;

    private GameCanvas canvas;

    public RealFootball() {
        midlet = this; // before GameCanvas is first touched
    }

    protected void startApp() {
        // startApp comes again after pauseApp: the canvas and its thread are made once.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            // Back from the host's pause: setCurrent on the canvas already shown would hide it.
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        // Relies on startApp having run first, since canvas is null until then.
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
