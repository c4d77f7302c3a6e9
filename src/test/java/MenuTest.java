/*
 * Drives the menus through the Phone harness. Each test gets a fresh game with an empty record
 * store from Phone.start, moves with select, turn and press, and checks screenId, item texts and
 * game fields. Phone.open starts a new game on the same phone, so whatever it shows must have come
 * back from the record store. Two tests step outside the menus. One reloads the game's classes
 * behind resource streams that give short reads. The other runs MakeData as a separate process on
 * a temporary folder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** The menus: start and the data it reads, options, shop, rivals, statistics and exit, through the keys. */
public class MenuTest {
    @Test
    public void startsAtTheMainMenu() throws Exception {
        // Phone.start returns only once screen 3 shows, because Phone.open ticks until then.
        JavaGolfMIDlet game = Phone.start();
        assertEquals(3, game.screenId);
        assertEquals("$0", Phone.text(game, 8));
    }

    @Test
    public void dataIsReadWholeWhereAStreamGivesItInPieces() throws Exception {
        // The emulated phone is brought up first, so the reloaded classes below run on the phone
        // Phone.start created.
        Phone.start();
        // The game's classes on a phone whose resource streams give at most 500 bytes a read, as a jar's may
        ClassLoader phone = new ClassLoader(MenuTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only these four classes are defined by this loader. All others, the emulator's
                // included, come from the parent, so the reloaded game still shares the emulator's
                // types.
                if (!Arrays.asList("JavaGolfMIDlet", "GolfCanvas", "PanelView", "TickTask").contains(name)) {
                    return super.loadClass(name, resolve);
                }
                // Returning an already defined class matters because defineClass rejects a second
                // definition of the same name with a LinkageError.
                Class<?> c = findLoadedClass(name);
                if (c != null) {
                    return c;
                }
                try {
                    // The class bytes are read from target/classes, the same folder whose ditch,
                    // gnrl1 and gnrl2 files are compared below.
                    byte[] code = Files.readAllBytes(new File("target/classes", name + ".class").toPath());
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            // read(byte[]) in FilterInputStream goes through read(b, 0, b.length), so every bulk
            // read here returns at most 500 bytes. A reader that expects one read to fill its
            // buffer would get a short or partly empty array.
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 500));
                    }
                };
            }
        };
        // A MIDlet context is set for this thread before construction, as Phone.open does.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        // The game is reached only through reflection: its class comes from this loader, so a cast
        // to the test's JavaGolfMIDlet would throw ClassCastException.
        Object game = phone.loadClass("JavaGolfMIDlet").newInstance();
        ((java.util.Timer) game.getClass().getField("timer").get(game)).cancel();
        game.getClass().getMethod("loadAssets").invoke(game);
        byte[][] data = (byte[][]) game.getClass().getField("levelData").get(game);
        String[] names = {"ditch", "gnrl1", "gnrl2"};
        for (int i = 0; i < 3; i++) {
            // Each array must equal its file byte for byte, so a read that stopped after 500 bytes
            // would fail here.
            assertArrayEquals(Files.readAllBytes(new File("target/classes", names[i]).toPath()), data[i]);
        }
    }

    @Test
    public void tableValuesOnTheLineOfTheirOffsetAreWritten() throws Exception {
        File dir = Files.createTempDirectory("data").toFile();
        // MakeData reads text.txt without checking that it exists, so an empty one is written. It
        // yields an empty text resource.
        Files.write(new File(dir, "text.txt").toPath(), new byte[0]);
        // Trace: offset 2, short size, 0x102 gives 01 02 and 3 gives 00 03. The indented second
        // line begins with a digit while values are open, so 4 is appended as 00 04. Bytes 0, 1
        // and 8 are not written and stay 0.
        Files.write(new File(dir, "tables.txt").toPath(), "at 2 short 0x102 3\n    4\n".getBytes());
        // The folder is both MakeData's source and its output, run by the java launcher of the JVM
        // running the test.
        Process make = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "data/MakeData.java",
                dir.getPath(), dir.getPath()).inheritIO().start();
        // An uncaught exception in MakeData, such as an overlap or a file crossing, would give a
        // nonzero exit status.
        assertEquals(0, make.waitFor());
        byte[] ditch = Files.readAllBytes(new File(dir, "ditch").toPath());
        assertArrayEquals(new byte[] {0, 0, 1, 2, 0, 3, 0, 4, 0}, Arrays.copyOf(ditch, 9));
    }

    @Test
    public void optionsAreSavedAndReadBack() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        Phone.select(game, 2);
        assertEquals(4, game.screenId);
        assertEquals("Units: Yards", Phone.text(game, 1));
        Phone.select(game, 0);
        assertEquals("Units: Metres", Phone.text(game, 1));
        // With both settings changed, options reads 3. Changing the second back after the restart
        // gives 1.
        Phone.select(game, 1);
        assertEquals(3, game.options);
        // The left soft key leaves options for the main menu. The value 3 survives Phone.open, so
        // it was saved by then.
        Phone.press(game, -6);
        assertEquals(3, game.screenId);

        game = Phone.open();
        assertEquals(3, game.options);
        Phone.select(game, 2);
        Phone.select(game, 1);
        Phone.press(game, -6);
        assertEquals(1, Phone.open().options);
    }

    @Test
    public void resetTakesEffectOnlyAfterConfirmation() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        game.money = 100;
        Phone.select(game, 2);
        // Entry 2 of options opens confirmation screen 18. The left soft key goes back to options
        // with money kept, and the right soft key resets and returns to the main menu.
        Phone.select(game, 2);
        assertEquals(18, game.screenId);
        Phone.press(game, -6);
        assertEquals(4, game.screenId);
        assertEquals(100, game.money);
        Phone.select(game, 2);
        Phone.press(game, -7);
        assertEquals(3, game.screenId);
        assertEquals(0, game.money);
        // A freshly opened game also shows 0, so the reset reached the record store.
        assertEquals(0, Phone.open().money);
    }

    @Test
    public void ballsAreBoughtWhenTheMoneyAllowsAndSelected() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        // Main menu entry 1, then 1, then 0 reach the ball shop, screen 31. One turn to the right
        // shows ball 1.
        Phone.select(game, 1);
        Phone.select(game, 1);
        Phone.select(game, 0);
        assertEquals(31, game.screenId);
        Phone.turn(game, 6);
        // The price is the third of ball 1's three stats, at index 1 * 3 + 2 = 5.
        int price = game.canvas.ballStats[1 * 3 + 2];
        assertEquals("$" + price, Phone.text(game, 12));
        // With no money the buy is refused: ballsBought and ballIndex stay as they were.
        Phone.press(game, -7);
        assertEquals(1, game.ballsBought);
        assertEquals(0, game.ballIndex);

        // Worked number: with price + 5 held, buying leaves exactly 5, as asserted below.
        game.money = price + 5;
        Phone.press(game, -7);
        Phone.tick(game, 4);
        assertEquals(3, game.ballsBought);
        assertEquals(1, game.ballIndex);
        assertEquals(5, game.money);
        assertEquals(game.getText(122), Phone.text(game, 12));

        // Turning back to ball 0 shows text 121 instead of 122. Choosing it leaves the money at 5,
        // so an owned ball costs nothing.
        Phone.turn(game, 4);
        assertEquals(game.getText(121), Phone.text(game, 12));
        Phone.press(game, -7);
        assertEquals(0, game.ballIndex);
        assertEquals(5, game.money);
        Phone.press(game, -6);
        assertEquals(30, game.screenId);
        Phone.press(game, -6);
        // Ball 0 chosen in the shop is the one a reopened game has.
        assertEquals(0, Phone.open().ballIndex);
    }

    @Test
    public void clubSetsAreBoughtWhenTheMoneyAllows() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        Phone.select(game, 1);
        Phone.select(game, 1);
        Phone.select(game, 1);
        assertEquals(32, game.screenId);
        // Two turns reach club set 2, whose price is clubStats[2 * 3 + 2].
        Phone.turn(game, 6);
        Phone.turn(game, 6);
        int price = game.canvas.clubStats[2 * 3 + 2];
        // One short of the price is refused. Exactly the price is accepted and leaves 0, so the
        // check allows money equal to the price.
        game.money = price - 1;
        Phone.press(game, -7);
        assertEquals(1, game.clubsBought);
        game.money = price;
        Phone.press(game, -7);
        assertEquals(5, game.clubsBought);
        assertEquals(2, game.clubIndex);
        assertEquals(0, game.money);
    }

    @Test
    public void rivalsShowTheirRecordOnceMet() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        // Rival 0 is given three games and one win before the screen is built, so items 9 and 10
        // must show those counts. indexOf checks only that the digit appears.
        game.timesPlayed[0] = 3;
        game.timesBeaten[0] = 1;
        Phone.select(game, 1);
        Phone.select(game, 2);
        assertEquals(34, game.screenId);
        assertEquals(game.getText(232), Phone.text(game, 1));
        assertTrue(Phone.text(game, 9).indexOf('3') >= 0);
        assertTrue(Phone.text(game, 10).indexOf('1') >= 0);
        assertEquals(game.getText(240), Phone.text(game, 19));
        // Rival 7 plays only in the last tournament
        assertEquals(game.getText(116), Phone.text(game, 8));
        Phone.turn(game, 4);
        assertEquals(game.getText(116), Phone.text(game, 9));
        assertEquals(-8, game.layout[0][136]);
    }

    @Test
    public void statisticsShowThePlayersRecords() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        game.bestScore = 75;
        game.birdies = 4;
        game.totalEarned = 250;
        Phone.select(game, 1);
        Phone.select(game, 0);
        assertEquals(21, game.screenId);
        assertEquals(game.fillPlaceholder(game.getText(71), "75"), Phone.text(game, 8));
        Phone.turn(game, 6);
        assertEquals(game.fillPlaceholder(game.getText(75), "4"), Phone.text(game, 9));
        Phone.turn(game, 6);
        assertEquals(game.fillPlaceholder(game.getText(80), "250"), Phone.text(game, 8));
    }

    @Test
    public void exitsOnlyAfterConfirmation() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        // The left soft key on the main menu asks at screen 29. A second press cancels, and a
        // third asks again.
        Phone.press(game, -6);
        assertEquals(29, game.screenId);
        Phone.press(game, -6);
        assertEquals(3, game.screenId);
        Phone.press(game, -6);
        assertFalse(game.paused);
        // The last tick: the game stops its timer
        game.canvas.keyPressed(-7);
        Phone.tick(game, 1);
        assertTrue(game.paused);
        assertNotSame(game, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
