import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/** The test harness: the game in MicroEmulator's classes, its ticks and keys driven by the test. */
public class Phone {
    static boolean started;

    /** A new game on a phone whose record store is empty, stopped at the main menu. */
    public static JavaGolfMIDlet start() throws Exception {
        if (!started) {
            // The phone itself, with the record store in memory
            Headless.main(new String[] {"--usesystemclassloader", "--quiet", "JavaGolfMIDlet"});
            ((JavaGolfMIDlet) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
            started = true;
        }
        try {
            RecordStore.deleteRecordStore("GolfClub");
        } catch (Exception e) {}
        return open();
    }

    /** Start the game again on the same phone, as a player who comes back to it. */
    public static JavaGolfMIDlet open() throws Exception {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        JavaGolfMIDlet game = new JavaGolfMIDlet();
        game.timer.cancel();
        MIDletBridge.setCurrentMIDlet(game);
        MIDletBridge.getMIDletAccess(game).startApp();
        while (game.screenId != 3) {
            tick(game, 1);
        }
        return game;
    }

    /** Move down a menu by the given number of entries, wait for it to settle, and press fire. */
    public static void select(JavaGolfMIDlet game, int entries) {
        for (int i = 0; i < entries; i++) {
            press(game, 8);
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

    /** The text of an item of the current screen. */
    public static String text(JavaGolfMIDlet game, int item) {
        return new String(game.items[0][item].chars);
    }

    public static void tick(JavaGolfMIDlet game, int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.updateGame();
        }
    }

    /** Press and release a key (GolfCanvas codes: 2 up, 8 down, 4 left, 6 right, 5 fire, -6/-7 soft keys), then tick. */
    public static void press(JavaGolfMIDlet game, int key) {
        int code = key >= 0 && key <= 9 ? javax.microedition.lcdui.Canvas.KEY_NUM0 + key : key;
        if (key == 2 || key == 8 || key == 4 || key == 6 || key == 5) {
            code = game.canvas.getKeyCode(key == 2 ? 1 : key == 8 ? 6 : key == 4 ? 2 : key == 6 ? 5 : 8);
        }
        game.canvas.keyPressed(code);
        game.canvas.keyReleased(code);
        tick(game, 2);
    }
}
