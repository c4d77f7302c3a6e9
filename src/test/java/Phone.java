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
        tick(game, 1);
    }
}
