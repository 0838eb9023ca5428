package com.ea.simsdj;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import unnamed.FrameDecoder;
import unnamed.GameController;

/**
 * The start class. It shows a full-screen canvas, starts GameController and runs it about 20
 * times a second on its own thread. Key events, pause and resume are passed on under the same
 * lock as the update, and the frame is shown outside it.
 */
public final class main extends MIDlet implements Runnable {
    public Screen canvas;
    public Graphics graphics;
    public GameController controller;
    public boolean running;
    public boolean paused;

    /**
     * The canvas is set full screen and shown before init, because the game reads the screen
     * size once. Later calls come back from a pause.
     */
    protected void startApp() {
        if (this.controller != null) {
            resumeGame();
            return;
        }
        this.canvas = new Screen(this);
        this.canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(this.canvas);
        this.graphics = this.canvas.graphics();
        this.controller = new GameController();
        // The lock is taken because key, pause and resume callbacks test running under it, and
        // running only becomes true once init has succeeded.
        synchronized (this) {
            if (!this.controller.init(this)) {
                notifyDestroyed();
                return;
            }
            this.running = true;
        }
        // The loop thread starts only after running is set; otherwise run would return at once.
        new Thread(this).start();
    }

    protected void pauseApp() {
        pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        finish();
    }

    /**
     * update gets the milliseconds since the last update. A song that has started is reported
     * once through songStarted.
     */
    public void run() {
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // The first update gets 0; the int cast holds any gap a real pause could leave.
            int elapsed = (int) (now - last);
            last = now;
            synchronized (this) {
                if (!this.running) {
                    return;
                }
                if (!this.paused) {
                    if (!this.controller.update(elapsed)) {
                        // notifyDestroyed does not call destroyApp, so finish must run here to
                        // save and release.
                        finish();
                        notifyDestroyed();
                        return;
                    }
                    FrameDecoder decoder = this.controller.context.decoder;
                    // The flag is cleared before songStarted, so each started song is reported
                    // only once.
                    if (decoder.started) {
                        decoder.started = false;
                        this.controller.songStarted();
                    }
                    this.controller.paint();
                }
            }
            // The frame is shown outside the lock, so key and pause callbacks are not held up
            // while it is copied to the screen.
            this.canvas.flushGraphics();
            // Each frame aims at 50 ms. An update taking 30 ms sleeps 20 ms. When the budget is
            // used up the loop still sleeps 1 ms, so other threads get a turn.
            long wait = 50 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Stops the game once; it saves the settings and releases everything.
     */
    public synchronized void finish() {
        // running guards the stop, so a second call is a no-op. This happens when destroyApp
        // follows a finish from run.
        if (this.running) {
            this.running = false;
            this.controller.stop();
        }
    }

    public synchronized void pauseGame() {
        if (this.running && !this.paused) {
            this.paused = true;
            this.controller.pause();
        }
    }

    public synchronized void resumeGame() {
        if (this.running && this.paused) {
            this.paused = false;
            this.controller.resume();
        }
    }

    public synchronized void key(int keyCode, boolean pressed) {
        if (this.running) {
            this.controller.onKey(keyCode, pressed);
        }
    }

    public static final class Screen extends GameCanvas {
        public main owner;

        public Screen(main m) {
            // false keeps key events flowing to keyPressed and keyReleased.
            super(false);
            this.owner = m;
        }

        public Graphics graphics() {
            return getGraphics();
        }

        protected void keyPressed(int keyCode) {
            this.owner.key(keyCode, true);
        }

        protected void keyReleased(int keyCode) {
            this.owner.key(keyCode, false);
        }

        protected void hideNotify() {
            this.owner.pauseGame();
        }

        protected void showNotify() {
            this.owner.resumeGame();
        }
    }
}
