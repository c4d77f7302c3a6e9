import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/** The test harness: the game in MicroEmulator's classes, its ticks and keys driven by the test. */
public class Phone {
    static boolean started;

    /** A new game on a phone whose record store is empty, stopped at the main menu. */
    public static JavaGolfMIDlet start() throws Exception {
        // The emulator boots once a JVM. The MIDlet it starts is destroyed, and each test makes
        // its own.
        if (!started) {
            // The phone itself, with the record store in memory
            Headless.main(new String[] {"--usesystemclassloader", "--quiet", "JavaGolfMIDlet"});
            ((JavaGolfMIDlet) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
            started = true;
        }
        try {
            // Each start begins with no saved game. Deleting a store that does not exist throws,
            // and that is ignored.
            RecordStore.deleteRecordStore("GolfClub");
        } catch (Exception e) {}
        return open();
    }

    /** Start the game again on the same phone, as a player who comes back to it. */
    public static JavaGolfMIDlet open() throws Exception {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        JavaGolfMIDlet game = new JavaGolfMIDlet();
        // With the timer stopped, only tick() moves the game on.
        game.timer.cancel();
        // The same wind, weather, rivals and mishits on every run
        game.canvas.random = new java.util.Random(1);
        MIDletBridge.setCurrentMIDlet(game);
        MIDletBridge.getMIDletAccess(game).startApp();
        // There is no limit, so this waits for ever if the main menu never shows.
        while (game.screenId != 3) {
            tick(game, 1);
        }
        return game;
    }

    /** Move down a menu by the given number of entries, wait for it to settle, and press fire. */
    public static void select(JavaGolfMIDlet game, int entries) {
        for (int i = 0; i < entries; i++) {
            press(game, 8);
            // Eight ticks let the menu settle before the next key.
            tick(game, 8);
        }
        press(game, 5);
        tick(game, 1);
    }

    /** Turn a carousel one page to the right (key 6) or left (key 4), and let the screen rebuild. */
    public static void turn(JavaGolfMIDlet game, int key) {
        press(game, key);
        tick(game, 8);
    }

    /**
     * From the main menu to the first shot of a round: Play, the game mode (0 stroke play, 1 tournament,
     * 2 challenge, 3 match play) and, for stroke and match play, the holes (0 all 18, 1 front nine, 2 back nine).
     * Tournaments and challenges start the one shown first in their list.
     */
    public static void play(JavaGolfMIDlet game, int mode, int holes) {
        select(game, 0);
        select(game, mode);
        if (mode == 1 || mode == 2) {
            select(game, 0);
            press(game, 5);
        } else {
            select(game, holes);
        }
        // Match play opens on screen 24, the other modes on the aiming screen, 10.
        waitFor(game, mode == 3 ? 24 : 10);
    }

    /** Tick until the given screen shows. */
    public static void waitFor(JavaGolfMIDlet game, int screen) {
        // Gives up after 1000 ticks without failing, leaving the caller's assertions to report it.
        for (int i = 0; i < 1000 && game.screenId != screen; i++) {
            tick(game, 1);
        }
    }

    /**
     * A swing with the keys, from the aiming screen: fire opens the swing meter, fire starts the power, fire after
     * the given ticks stops it, and fire stops the accuracy needle as near its centre as it gets; then the ball
     * flies and rolls until it rests (screen 15).
     */
    public static void swing(JavaGolfMIDlet game, int powerTicks) {
        press(game, 5);
        press(game, 5);
        tick(game, powerTicks);
        // Uses key, not press, so no extra ticks pass before the power stops.
        key(game, 5);
        tick(game, 2);
        GolfCanvas canvas = game.canvas;
        int step = canvas.powerBoost > 256 ? (canvas.powerBoost >> 1) - 104 : (canvas.powerBoost >> 5) + 16;
        while (game.screenId == 11 && canvas.spin - 2 * step + (step >> 1) > step >> 1) {
            tick(game, 1);
        }
        key(game, 5);
        waitFor(game, 15);
    }

    /** Put the ball at a point (ball units) and let the game choose the shot from there and draw the view, as after a stroke. */
    public static void placeBall(JavaGolfMIDlet game, int x, int y) {
        GolfCanvas canvas = game.canvas;
        canvas.ballX[canvas.gameMode] = x;
        canvas.ballY[canvas.gameMode] = y;
        canvas.chooseShot();
        tick(game, 1);
    }

    /** Hole out from beside the cup with a short putt. */
    public static void holeOut(JavaGolfMIDlet game) {
        // 40 ball units left of the cup, near enough for a putt with no power.
        placeBall(game, game.canvas.goalX - 40, game.canvas.goalY);
        swing(game, 0);
    }

    /** The text of an item of the current screen. */
    public static String text(JavaGolfMIDlet game, int item) {
        return new String(game.items[0][item].chars);
    }

    public static void tick(JavaGolfMIDlet game, int ticks) {
        Object paint;
        try {
            // The lock that the phone's event thread holds while it paints
            Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
            dispatcher.setAccessible(true);
            Object events = dispatcher.get(Display.getDisplay(game));
            Field lock = events.getClass().getDeclaredField("serviceRepaintsLock");
            lock.setAccessible(true);
            paint = lock.get(events);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        for (int i = 0; i < ticks; i++) {
            // The phone paints between two ticks, as it has the time to at 10 Hz, and never during one
            synchronized (paint) {
                game.updateGame();
            }
            // Runs any pending paint after the tick.
            game.canvas.serviceRepaints();
        }
    }

    /** Press and release a key (GolfCanvas codes: 2 up, 8 down, 4 left, 6 right, 5 fire, -6/-7 soft keys), then tick. */
    public static void press(JavaGolfMIDlet game, int key) {
        // Key 0 stands for the digit key 0.
        int code = key == 0 ? javax.microedition.lcdui.Canvas.KEY_NUM0 : key;
        if (key == 2 || key == 8 || key == 4 || key == 6) {
            // Directions go through the canvas's game actions: UP 1, DOWN 6, LEFT 2, RIGHT 5.
            code = game.canvas.getKeyCode(key == 2 ? 1 : key == 8 ? 6 : key == 4 ? 2 : 5);
        }
        key(game, code);
        tick(game, 2);
    }

    /** Press and release a key by its code, without a tick. */
    public static void key(JavaGolfMIDlet game, int code) {
        if (code == 5) {
            // 5 is replaced by the code of FIRE, game action 8.
            code = game.canvas.getKeyCode(8);
        }
        game.canvas.keyPressed(code);
        game.canvas.keyReleased(code);
    }
}
