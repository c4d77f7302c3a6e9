/*
 * Plays rounds through the Phone harness, often setting game fields directly to skip play: scores,
 * courseIndex, challengesUnlocked. The arrays are indexed by game mode: ballX[mode] and
 * courseIndex[mode], and scores[mode * 18 + hole], so match play's two players use rows 54 and 72.
 * Phone.holeOut puts the ball 40 units left of the cup and putts with no power ticks, which the
 * tests treat as a one-stroke hole out. The helpers lieAt and puttTowards probe and play the
 * course geometry. playOut and challengeOfType walk tournaments and challenges.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rounds on the course: stroke play, hazards, tournaments, challenges, match play, saving. */
public class RoundTest {
    @Test
    public void strokePlayHoleIsHoledAndScored() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        // Stroke play over the front nine, which starts at hole 0.
        Phone.play(game, 0, 1);
        GolfCanvas canvas = game.canvas;
        assertEquals(0, canvas.courseIndex[0]);
        assertEquals(canvas.teeX, canvas.ballX[0]);
        Phone.holeOut(game);
        assertEquals(canvas.goalX, canvas.ballX[0]);
        assertEquals(1, game.scores[0]);
        // The hole in one is shown with its reward, then the score
        assertEquals(game.getText(53) + " : +$100", Phone.text(game, 0));
        Phone.press(game, 5);
        // The score is shown relative to par. With a par 3 first hole it is formatScore(1 - 3),
        // that is formatScore(-2).
        assertEquals(game.formatScore(1 - game.parTable[0]), Phone.text(game, 1));
        Phone.press(game, 5);
        // Screen 19 shows between holes. Eight ticks move on to hole 1 with the ball on its tee.
        assertEquals(19, game.screenId);
        Phone.tick(game, 8);
        assertEquals(1, canvas.courseIndex[0]);
        assertEquals(canvas.teeX, canvas.ballX[0]);
        Phone.press(game, 5);
        assertEquals(10, game.screenId);
        // The bonus of 100 is the +$100 shown for the hole in one.
        assertEquals(100, game.bonus);
        assertEquals(1, game.holesInOne);
    }

    @Test
    public void roundIsFinishedWithItsBonusPaidAndBestScoreKept() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        Phone.play(game, 0, 0);
        // The first seventeen holes played in par
        int total = 1;
        for (int hole = 0; hole < 17; hole++) {
            game.scores[hole] = game.parTable[hole];
            total += game.parTable[hole];
        }
        // loadCourse(true) is needed after courseIndex is set, so the ball and goal belong to hole
        // 18 before holeOut reads goalX.
        game.canvas.courseIndex[0] = 17;
        game.canvas.loadCourse(true);
        Phone.holeOut(game);
        Phone.press(game, 5);
        Phone.press(game, 5);
        // After the last hole the round ends on screen 26. money, totalEarned and bestScore are
        // already updated, and courseIndex[0] reads -1.
        assertEquals(26, game.screenId);
        assertEquals(100, game.money);
        assertEquals(100, game.totalEarned);
        assertEquals(total, game.bestScore);
        assertEquals(-1, game.canvas.courseIndex[0]);
        Phone.tick(game, 8);
        Phone.press(game, 5);
        assertEquals(27, game.screenId);
        assertEquals(game.fillPlaceholder(game.getText(86), "100"), Phone.text(game, 2));
        Phone.press(game, 5);
        assertEquals(3, game.screenId);
    }

    /** The lie at a point of the current hole, in ball units; the ball stays where it is. */
    static int lieAt(GolfCanvas canvas, int x, int y) {
        // The ball is moved only for updateLie to compute lieType. It is put back and updateLie
        // runs again, so lieType and whatever else updateLie sets match the real ball afterwards.
        // Skipping the second call would leave the probed lie in place.
        int x0 = canvas.ballX[canvas.gameMode];
        int y0 = canvas.ballY[canvas.gameMode];
        canvas.ballX[canvas.gameMode] = x;
        canvas.ballY[canvas.gameMode] = y;
        canvas.updateLie();
        int lie = canvas.lieType;
        canvas.ballX[canvas.gameMode] = x0;
        canvas.ballY[canvas.gameMode] = y0;
        canvas.updateLie();
        return lie;
    }

    /** Putt from a point towards a target with the keys; ends when the ball rests. */
    static void puttTowards(JavaGolfMIDlet game, int[] from, int[] to) {
        GolfCanvas canvas = game.canvas;
        Phone.placeBall(game, from[0], from[1]);
        // Club and lie quality are set after placeBall, whose chooseShot picks a shot of its own.
        canvas.clubChoice[canvas.gameMode] = 16;
        canvas.lieQuality[canvas.gameMode] = 100;
        // Example: from raw x - 2 to x + 3 on the same row, the vector is (5 << 8, 0) = (1280, 0)
        // in ball units.
        canvas.aimAngle[canvas.gameMode] = (short) canvas.vectorToAngle(to[0] - from[0], to[1] - from[1]);
        Phone.tick(game, 1);
        // Eight ticks of power, then the needle is stopped near its centre by Phone.swing.
        Phone.swing(game, 8);
    }

    @Test
    public void waterCostsAStrokeAndIsPlayedAgainOrDropped() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        Phone.play(game, 0, 1);
        GolfCanvas canvas = game.canvas;
        // Two raw units left of a pond that goes on for three to the right
        int[] water = null;
        int[] from = null;
        for (int hole = 0; water == null; hole++) {
            canvas.courseIndex[0] = (byte) hole;
            canvas.loadCourse(true);
            // x runs from minX + 2 to maxX - 4, so both probes, x - 2 and x + 3, stay inside the
            // box. Raw units become ball units by << 8, so raw 10 is 2560.
            for (int x = canvas.minX + 2; x < canvas.maxX - 3 && water == null; x++) {
                for (int y = canvas.minY; y < canvas.maxY && water == null; y++) {
                    // The pond must hold at x and x + 3 and not at x - 2, so the putt starts dry
                    // and ends in water. The search goes on hole by hole until a match is found.
                    if (lieAt(canvas, x << 8, y << 8) == 3 && lieAt(canvas, x + 3 << 8, y << 8) == 3
                            && lieAt(canvas, x - 2 << 8, y << 8) != 3) {
                        water = new int[] {x + 3 << 8, y << 8};
                        from = new int[] {x - 2 << 8, y << 8};
                    }
                }
            }
        }
        // The hole is read after the search, because the search changes courseIndex[0].
        int hole = canvas.courseIndex[0];
        puttTowards(game, from, water);
        assertEquals(3, canvas.lieType);
        assertEquals(game.getText(41) + " : -$5", Phone.text(game, 0));
        Phone.press(game, 5);
        Phone.press(game, 5);
        assertEquals(16, game.screenId);
        // Two strokes: the putt plus the one-stroke penalty.
        assertEquals(2, game.scores[hole]);
        // Play again from where the stroke was played
        Phone.press(game, -7);
        assertEquals(10, game.screenId);
        assertEquals(from[0], canvas.ballX[0]);
        assertEquals(from[1], canvas.ballY[0]);

        puttTowards(game, from, water);
        Phone.press(game, 5);
        Phone.press(game, 5);
        assertEquals(16, game.screenId);
        // A second putt and penalty bring the hole to 4.
        assertEquals(4, game.scores[hole]);
        // Drop where the ball was last dry
        Phone.press(game, -6);
        assertEquals(10, game.screenId);
        // The drop uses lastSafeX, so the dropped ball's lie is not water.
        assertEquals(canvas.lastSafeX[0], canvas.ballX[0]);
        assertTrue(canvas.lieType != 3);
    }

    @Test
    public void outOfBoundsCostsAStrokeAndIsPlayedAgainButLosesAChallenge() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        Phone.play(game, 0, 1);
        GolfCanvas canvas = game.canvas;
        // The start is at the cup's x, one raw unit below minY. The putt heads for y = 0, which
        // passes that edge and is out of bounds.
        int[] from = {canvas.goalX, (canvas.minY + 1) << 8};
        puttTowards(game, from, new int[] {canvas.goalX, 0});
        assertEquals(-2, canvas.lieType);
        // Out of bounds shows text 38 with the $5 charge, then text 54.
        assertEquals(game.getText(38) + " : -$5", Phone.text(game, 0));
        Phone.press(game, 5);
        assertEquals(game.getText(54), Phone.text(game, 0));
        Phone.press(game, 5);
        assertEquals(10, game.screenId);
        assertEquals(2, game.scores[0]);
        // The ball is played again from the start, with the stroke and penalty counted.
        assertEquals(from[1], canvas.ballY[0]);
        // The first challenge, a drive on the same hole, is lost
        Phone.press(game, -6);
        Phone.select(game, 0);
        Phone.play(game, 2, 0);
        // The same putt in the challenge ends it at once: result screen 27 with text 131, and
        // courseIndex[2] is -1.
        puttTowards(game, from, new int[] {canvas.goalX, 0});
        Phone.press(game, 5);
        assertEquals(27, game.screenId);
        assertTrue(Phone.text(game, 1).startsWith(game.getText(131)));
        assertEquals(-1, canvas.courseIndex[2]);
    }

    /** Play the current tournament or challenge hole after hole until its result shows, taking the given strokes a hole. */
    static void playOut(JavaGolfMIDlet game, int strokes) {
        // The score is set one below the target first, so holeOut's single putt makes each hole
        // exactly strokes. For example, 9 becomes 8, then 9 after the putt. The loop stops at 50
        // holes or at screen 26 or 27.
        GolfCanvas canvas = game.canvas;
        int mode = canvas.gameMode;
        for (int i = 0; i < 50 && game.screenId != 27 && game.screenId != 26; i++) {
            int hole = canvas.courseIndex[mode];
            game.scores[mode * 18 + hole] = (short) (strokes - 1);
            Phone.holeOut(game);
            if (mode == 1) {
                // The rivals have played the hole too
                assertTrue(game.scores[5 * 18 + hole] + game.scores[12 * 18 + hole] > 0);
            }
            Phone.press(game, 5);
            // Between holes, screen 19 needs eight ticks before fire starts the next.
            if (game.screenId == 19) {
                Phone.tick(game, 8);
                Phone.press(game, 5);
            }
        }
    }

    @Test
    public void tournamentIsWonByItsRulePayingAndUnlockingTheNext() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        Phone.play(game, 1, 0);
        assertEquals(0, game.selectedTournament);
        // One stroke a hole wins the first tournament.
        playOut(game, 1);
        assertEquals(26, game.screenId);
        // The first two of the 48 shorts read from the game data are the prize money and skill
        // points, checked against the game's fields.
        short[] prizes = game.readShorts(9704, 48);
        assertEquals(prizes[0], game.money);
        assertEquals(prizes[1], game.skillPoints);
        assertEquals(1, game.tournamentsUnlocked);
        Phone.tick(game, 8);
        Phone.press(game, 5);
        assertEquals(27, game.screenId);
        assertTrue(Phone.text(game, 1).startsWith(game.getText(130)));
        // The skill points are spent before anything else
        Phone.press(game, 5);
        assertEquals(39, game.screenId);
        for (int i = 0; i < prizes[1]; i++) {
            Phone.press(game, -7);
        }
        assertEquals(prizes[1], game.skillLevels[0]);
        Phone.press(game, -7);
        assertEquals(3, game.screenId);
    }

    @Test
    public void tournamentIsLostByItsRuleWithNoPrize() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        Phone.play(game, 1, 0);
        // Nine strokes a hole loses: text 131, no money, nothing unlocked, and courseIndex[1] is
        // -1.
        playOut(game, 9);
        assertEquals(27, game.screenId);
        assertTrue(Phone.text(game, 1).startsWith(game.getText(131)));
        assertEquals(0, game.money);
        assertEquals(0, game.tournamentsUnlocked);
        assertEquals(-1, game.canvas.courseIndex[1]);
    }

    /** The number of the challenge of the given type. */
    static int challengeOfType(JavaGolfMIDlet game, int type) {
        int n = 0;
        // n counts entries from challengeData[100] until one equals type, so it is the number of
        // the first challenge of that type.
        while (game.challengeData[100 + n] != type) {
            n++;
        }
        return n;
    }

    @Test
    public void challengeIsWonPayingAndUnlockingTheNext() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        // Hole out within two strokes
        int challenge = challengeOfType(game, 14);
        // With challengesUnlocked set to that number, it is the challenge Phone.play picks, as
        // selectedChallenge confirms.
        game.challengesUnlocked = (byte) challenge;
        Phone.play(game, 2, 0);
        assertEquals(challenge, game.selectedChallenge);
        assertEquals(game.challengeData[14], game.canvas.courseIndex[2]);
        assertEquals(game.canvas.teeX, game.canvas.ballX[2]);
        Phone.holeOut(game);
        Phone.press(game, 5);
        assertEquals(27, game.screenId);
        // The money paid is this challenge's entry in the 40 shorts read from the game data.
        assertEquals(game.readShorts(9752, 40)[challenge], game.money);
        assertEquals(challenge + 1, game.challengesUnlocked);
    }

    @Test
    public void challengeIsAttemptedFromItsStartAndLostByItsRule() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        // End within two yards of the cup, on the green, from a fixed start
        int challenge = challengeOfType(game, 10);
        game.challengesUnlocked = (byte) challenge;
        Phone.play(game, 2, 0);
        // The fixed start is raw (182, 46) shifted into ball units: 182 << 8 = 46592 and 46 << 8 =
        // 11776.
        assertEquals(46592, game.canvas.ballX[2]);
        assertEquals(11776, game.canvas.ballY[2]);
        // A swing with no power ticks does not reach the required distance of the cup. The
        // challenge is lost, and challengesUnlocked stays unchanged.
        Phone.swing(game, 0);
        Phone.press(game, 5);
        assertEquals(27, game.screenId);
        assertTrue(Phone.text(game, 1).startsWith(game.getText(131)));
        assertEquals(0, game.money);
        assertEquals(challenge, game.challengesUnlocked);
    }

    @Test
    public void matchPlayLetsTheFartherBallPlayAndEndsWithTheResult() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        Phone.play(game, 3, 1);
        GolfCanvas canvas = game.canvas;
        // Fire on screen 24 starts the hole with P1, matchPlayer 0.
        Phone.press(game, 5);
        assertEquals(0, canvas.matchPlayer);
        Phone.holeOut(game);
        Phone.press(game, 5);
        // P2, still on the tee, is farther from the cup
        assertEquals(24, game.screenId);
        assertEquals(1, canvas.matchPlayer);
        assertEquals(canvas.teeX, canvas.ballX[3]);
        Phone.press(game, 5);
        // P2's powerless swing still leaves it farther from the cup, so P2 plays again.
        Phone.swing(game, 0);
        Phone.press(game, 5);
        assertEquals(1, canvas.matchPlayer);
        Phone.press(game, 5);
        Phone.holeOut(game);
        Phone.press(game, 5);
        assertEquals(19, game.screenId);
        // Rows 54 and 72 are hole 0 of modes 3 and 4, P1 with 1 stroke and P2 with 2.
        assertEquals(1, game.scores[54]);
        assertEquals(2, game.scores[72]);
        // The winner of the hole plays first on the next
        assertEquals(0, canvas.matchPlayer);
        // The other holes halved in one
        for (int i = 0; i < 20 && game.screenId != 26; i++) {
            Phone.tick(game, 8);
            Phone.press(game, 5);
            Phone.press(game, 5);
            Phone.holeOut(game);
            Phone.press(game, 5);
            Phone.press(game, 5);
            Phone.holeOut(game);
            Phone.press(game, 5);
        }
        Phone.tick(game, 8);
        Phone.press(game, 5);
        assertEquals(27, game.screenId);
        assertEquals("P1 " + game.getText(83), Phone.text(game, 1));
    }

    @Test
    public void gameInProgressIsSavedAndResumed() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        Phone.play(game, 0, 1);
        // Four power ticks move the ball off the tee. Fire passes the resting screen 15 until play
        // goes on.
        Phone.swing(game, 4);
        while (game.screenId == 15) {
            Phone.press(game, 5);
        }
        int x = game.canvas.ballX[0];
        int y = game.canvas.ballY[0];
        assertTrue(x != game.canvas.teeX || y != game.canvas.teeY);
        // The left soft key opens screen 13. Its first entry leaves to the main menu with the game
        // saved, as the restart below shows.
        Phone.press(game, -6);
        assertEquals(13, game.screenId);
        Phone.select(game, 0);
        assertEquals(3, game.screenId);

        game = Phone.open();
        Phone.select(game, 0);
        Phone.select(game, 0);
        // Play, then the first entry, on a reopened game reaches screen 22. There fire resumes the
        // saved round on hole 0, with its stroke and ball position.
        assertEquals(22, game.screenId);
        Phone.press(game, 5);
        assertEquals(19, game.screenId);
        Phone.tick(game, 8);
        Phone.press(game, 5);
        assertEquals(10, game.screenId);
        assertEquals(0, game.canvas.courseIndex[0]);
        assertEquals(1, game.scores[0]);
        assertEquals(x, game.canvas.ballX[0]);
        assertEquals(y, game.canvas.ballY[0]);
    }
}
