/*
 * Tests the game's rules by setting fields of a started canvas and MIDlet directly, then calling
 * the game's own loading or result method and asserting on what it leaves. The tournament and
 * challenge helpers each stage one situation and end with checkHoleResult; tournament sets scores
 * and a hole mask, challenge sets start and end positions and a lie. Lies are read through
 * RoundTest.lieAt in ball units, so hole bounds such as maxX and minY are shifted left by 8 before
 * they are compared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the rounds rest on: the holes and their lies, and the tournament and challenge results. */
public class RulesTest {
    @Test
    public void everyHoleLoadsWithItsTeeCupGreenAndBounds() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        GolfCanvas canvas = game.canvas;
        canvas.gameMode = 0;
        int totalPar = 0;
        // Mode 0 is paired with slot 0 of courseIndex and ballX, as the challenge tests below pair
        // mode 2 with slot 2.
        for (int hole = 0; hole < 18; hole++) {
            canvas.courseIndex[0] = (byte) hole;
            canvas.loadCourse(true);
            canvas.drawMinimaps();
            assertTrue(game.parTable[hole] >= 3 && game.parTable[hole] <= 5);
            totalPar += game.parTable[hole];
            assertEquals(canvas.teeX, canvas.ballX[0]);
            int tee = RoundTest.lieAt(canvas, canvas.teeX, canvas.teeY);
            assertTrue("hole " + (hole + 1) + " tee lie " + tee, tee == 0 || tee == 1);
            assertEquals("hole " + (hole + 1), 8, RoundTest.lieAt(canvas, canvas.goalX, canvas.goalY));
            // maxX << 8 is the first ball coordinate past the right edge and (minY << 8) - 1 the
            // last one above the top, so both probes fall just outside the hole and must read -2.
            assertEquals(-2, RoundTest.lieAt(canvas, canvas.maxX << 8, canvas.goalY));
            assertEquals(-2, RoundTest.lieAt(canvas, canvas.goalX, (canvas.minY << 8) - 1));
        }
        // Eighteen holes of par 3 to 5 could total anywhere from 54 to 90; this narrows the course
        // to 66..74.
        assertTrue(totalPar >= 66 && totalPar <= 74);
    }

    @Test
    public void everyChallengeStartsInsideItsHoleOnDryGround() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        GolfCanvas canvas = game.canvas;
        canvas.gameMode = 2;
        for (int n = 0; n < 20; n++) {
            // challengeData holds the type of challenge n at 100 + n and, at 80 + type, the count
            // the last test reads as the attempts needed to win.
            int type = game.challengeData[100 + n];
            game.selectedChallenge = (byte) n;
            game.retries = 0;
            game.startChallengeAttempt();
            int lie = RoundTest.lieAt(canvas, canvas.ballX[2], canvas.ballY[2]);
            assertTrue("challenge type " + type + " lie " + lie, lie != 3 && lie != -2);
            if (type == 8 || type == 12 || type == 15) {
                // Lie 8 is the value the first test reads at each cup.
                assertEquals("challenge type " + type, 8, lie);
            }
            if (type == 16) {
                assertEquals(7, canvas.courseIndex[2]);
            }
            // Types 14 and 16 upward must have a zero count, and every other type a nonzero one.
            boolean once = type == 14 || type >= 16;
            assertEquals("challenge type " + type, once, game.challengeData[80 + type] == 0);
        }
    }

    /** Tournament t over holes 1..3 with the player's and one rival's strokes; 0 is a hole not played yet. */
    static void tournament(JavaGolfMIDlet game, int t, int[] player, int[] rival) {
        game.canvas.gameMode = 1;
        game.selectedTournament = (byte) t;
        game.won = false;
        game.lost = false;
        for (int hole = 0; hole < 18; hole++) {
            // Only holes 0..2 are marked and scored; later holes are cleared so that an earlier
            // call leaves nothing behind. The player's scores start at 18 and the rival's at 90 (5
            // * 18).
            game.holeMask[18 + hole] = (byte) (hole < 3 ? 1 : 0);
            game.scores[18 + hole] = (short) (hole < 3 ? player[hole] : 0);
            game.scores[5 * 18 + hole] = (short) (hole < 3 ? rival[hole] : 0);
        }
        game.checkHoleResult();
    }

    @Test
    public void tournamentsAreWonAndLostByTheirRules() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        int par0 = game.parTable[0];
        int par1 = game.parTable[1];
        // Match play: two holes up with one to play wins; all square at the end loses
        tournament(game, 0, new int[] {3, 3, 0}, new int[] {4, 4, 0});
        assertTrue(game.won);
        // One up after two holes decides nothing yet.
        tournament(game, 0, new int[] {3, 4, 0}, new int[] {4, 4, 0});
        assertFalse(game.won || game.lost);
        // 3 v 4, 5 v 4, 4 v 4 is one hole each, so the match is all square after three holes.
        tournament(game, 0, new int[] {3, 5, 4}, new int[] {4, 4, 4});
        assertTrue(game.lost && !game.won);
        // Beat par and every rival
        tournament(game, 1, new int[] {par0, par1 - 1, 0}, new int[] {9, 9, 0});
        assertFalse(game.won || game.lost);
        // Three over on both holes already loses with a hole left.
        tournament(game, 1, new int[] {par0 + 3, par1 + 3, 0}, new int[] {9, 9, 0});
        assertTrue(game.lost);
        tournament(game, 1, new int[] {par0, par1, game.parTable[2] - 1}, new int[] {9, 9, 9});
        assertTrue(game.won);
        // One under overall wins but even par loses, so the player must finish strictly under par.
        tournament(game, 1, new int[] {par0, par1, game.parTable[2]}, new int[] {9, 9, 9});
        assertTrue(game.lost && !game.won);
        // Stroke play: fewer strokes than the best rival
        tournament(game, 2, new int[] {5, 5, 5}, new int[] {5, 5, 6});
        assertTrue(game.won);
        tournament(game, 2, new int[] {5, 5, 6}, new int[] {5, 5, 6});
        assertTrue(game.lost && !game.won);
        // Win by at least two
        tournament(game, 6, new int[] {5, 5, 5}, new int[] {5, 5, 6});
        assertTrue(game.lost);
        tournament(game, 6, new int[] {5, 5, 4}, new int[] {5, 5, 6});
        assertTrue(game.won);
        // Four under par and beat every rival
        tournament(game, 10, new int[] {par0 - 1, par1 - 1, game.parTable[2] - 1}, new int[] {9, 9, 9});
        assertTrue(game.lost);
    }

    /** Check the result of challenge type T after a stroke from (sx,sy) to (x,y), ball units. */
    static void challenge(JavaGolfMIDlet game, int type, int sx, int sy, int x, int y, int lie) {
        GolfCanvas canvas = game.canvas;
        canvas.gameMode = 2;
        game.selectedChallenge = (byte) RoundTest.challengeOfType(game, type);
        game.won = false;
        game.lost = false;
        canvas.startX[2] = sx;
        canvas.startY[2] = sy;
        canvas.ballX[2] = x;
        canvas.ballY[2] = y;
        // The lie is set directly rather than read from the map.
        canvas.lieType = lie;
        game.checkHoleResult();
    }

    /** The pixels of an image, as ARGB. */
    static int[] pixels(javax.microedition.lcdui.Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void challengesAreLostByTheirRulesAndWonAfterTheirAttempts() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        GolfCanvas canvas = game.canvas;
        // A drive of at least 220 yards: 256 ball units are 2.5 yards
        game.retries = 0;
        // 22400 / 256 * 2.5 = 218.75 yards, short of 220; 22600 gives about 220.7 yards.
        challenge(game, 0, 0, 0, 0, 22400, 1);
        assertTrue(game.lost);
        int attempts = game.challengeData[80];
        // Each qualifying drive counts as one attempt, and only the last of challengeData[80] of
        // them sets won.
        for (int i = 1; i <= attempts; i++) {
            challenge(game, 0, 0, 0, 0, 22600, 1);
            assertFalse(game.lost);
            assertEquals(i == attempts, game.won);
        }
        challenge(game, 0, 0, 0, 0, 22600, 3);
        assertTrue(game.lost);
        // A perfect swing: full power, no spin
        game.retries = 0;
        canvas.powerBoost = 248;
        canvas.spin = 5;
        // The stroke positions stay the same in both calls; only spin changes between the loss and
        // the pass.
        challenge(game, 2, 0, 0, 0, 9000, 1);
        assertTrue(game.lost);
        canvas.spin = -4;
        challenge(game, 2, 0, 0, 0, 9000, 1);
        assertFalse(game.lost);
        // Three holes, each within par, in turn
        game.retries = 0;
        game.selectedChallenge = (byte) RoundTest.challengeOfType(game, 19);
        game.startChallengeAttempt();
        // Type 19 plays holes 0, 2 and 10 in that order.
        int[] holes = {0, 2, 10};
        for (int i = 0; i < 3; i++) {
            assertEquals(holes[i], canvas.courseIndex[2]);
            // A score of 1 keeps each hole within par; the ball is then placed at the cup on lie
            // 8.
            game.scores[36 + holes[i]] = 1;
            // The minimap is copied before the check so that the redraw for the next hole can be
            // detected.
            int[] shown = pixels(canvas.minimapImages[0]);
            challenge(game, 19, 0, 0, canvas.goalX, canvas.goalY, 8);
            assertEquals(i == 2, game.won);
            // The minimaps are drawn anew for the next hole
            assertEquals(i < 2, !java.util.Arrays.equals(shown, pixels(canvas.minimapImages[0])));
        }
        game.retries = 0;
        game.startChallengeAttempt();
        // A score already at par, with the ball still on the tee, loses at once.
        game.scores[36] = game.parTable[0];
        challenge(game, 19, 0, 0, canvas.teeX, canvas.teeY, 1);
        assertTrue(game.lost);
    }
}
