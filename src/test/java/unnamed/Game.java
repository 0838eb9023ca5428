package unnamed;

import com.ea.simsdj.main;
import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator (memory RMS, one MIDlet a JVM) and drives its
 * GameController the way main's game thread does: update(ms), then paint().
 */
public final class Game {
    /**
     * Negative codes are the MIDP key codes main gets; digits such as '5' pass as their
     * characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static main midlet;

    public final GameController gc;

    public Game() {
        if (midlet == null) {
            // Only the first Game starts Headless; later ones reuse the same MIDlet.
            Headless.main(new String[] {"--usesystemclassloader", "com.ea.simsdj.main"});
            midlet = (main) MIDletBridge.getCurrentMIDlet();
        }
        synchronized (midlet) {
            // The test thread drives the game; main's own loop idles while paused.
            midlet.paused = true;
        }
        gc = midlet.controller;
    }

    /** Stops the game as on exit and starts it again on the same phone. */
    public Game restart() {
        synchronized (midlet) {
            gc.stop();
            // Same MIDlet and memory RMS, so saved records survive the restart.
            midlet.controller = new GameController();
            if (!midlet.controller.init(midlet)) throw new IllegalStateException("init failed");
        }
        return new Game();
    }

    public Game run(int ms) {
        // Every call into gc holds the midlet lock.
        synchronized (midlet) {
            // Steps are 50 ms and round up: run(120) runs 150 ms.
            for (; ms > 0; ms -= 50) {
                gc.update(50);
                gc.paint();
            }
        }
        return this;
    }

    /** Presses and releases a key (a MIDP key code, or a character such as '5'). */
    public Game press(int key) {
        // A press is 50 ms down and 100 ms after release, 150 ms in all.
        midlet.key(key, true);
        run(50);
        midlet.key(key, false);
        return run(100);
    }

    public Game press(int key, int times) {
        for (; times > 0; times--) press(key);
        return this;
    }

    /** From the start to the main menu: the language if asked, sound No, splash, title. */
    public Game toMenu() {
        run(200);
        // Screen 1, the language prompt, only appears when asked.
        if (screen() == 1) press(FIRE).run(200);
        press(DOWN).press(FIRE).waitFor(5, 5000);
        return run(600).press(FIRE).run(200);
    }

    public Game keys(String digits) {
        for (int i = 0; i < digits.length(); i++) press(digits.charAt(i));
        return this;
    }

    public int screen() {
        return gc.state.screen;
    }

    /** Runs until the screen is the one asked for, at most ms. */
    public Game waitFor(int screen, int ms) {
        for (; ms > 0 && screen() != screen; ms -= 50) run(50);
        return this;
    }

    static {
        System.setProperty("java.awt.headless", "true");
        // The check loads Canvas after the headless property is set.
        if (Canvas.UP == 0) throw new AssertionError();
    }
}
