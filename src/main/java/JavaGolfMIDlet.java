/*
 * Runs a small golf game on a 128×112 screen. This MIDlet owns the player's progress, the resource
 * data, screen switching, the menu layout engine, key handling and saving, while a GolfCanvas
 * holds the course and ball state and draws the course. A Timer runs a TickTask every 100 ms.
 * updateGame advances the current screen by one tick and drawScreen paints it, and the volatile
 * busy, drawing and redrawNeeded flags keep the two from overlapping. Each screen is a numbered
 * state entered through setScreen, which builds its items from a short-array layout read out of
 * three resource blocks that share one offset space. Progress is kept in one little-endian record,
 * and loadAssets and saveGame must use the same field order.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Many arrays are indexed by game mode: 0 is stroke play, where bonus money is earned; 1 is a
 * tournament; 2 is a challenge; 3 is match play. The per-ball canvas arrays use slots 3 and 4 for
 * the two match players. The scores array holds 13 rows of 18 holes. Row 0 is stroke play, row 1
 * the tournament player, row 2 the challenge, rows 3 and 4 the match players and rows 5 to 12 the
 * eight rivals, so a row's hole h is at row*18+h. holeMask likewise holds four rows of 18, one per
 * mode.
 */
public class JavaGolfMIDlet extends MIDlet {
    /** Sound currently playing. */
    public Sound sound;
    /** Offset/length pairs of the sound clips inside the data blocks. */
    public int[] soundRanges = {13531, 22, 13553, 25, 13578, 33, 13611, 24, 13635, 36, 13671, 49, 13720, 32, 13752, 43,
            13795, 24, 13819, 0};
    /** Sound clip data. */
    public byte[][] sounds;
    /** Main game canvas. */
    public final GolfCanvas canvas;
    /** Task running the game tick. */
    public TickTask tickTask;
    /** Timer scheduling the game tick. */
    public Timer timer;
    /** Display instance for this MIDlet. */
    public Display display;
    /** True while the game is suspended. */
    public boolean paused = true;
    /** Flag that indicates that game data should be saved. */
    public boolean saveNeeded;
    /** Set when the app was paused during play, so the in-game menu opens on resume. */
    public boolean menuRequested;
    /** Pressed key states, indexed by key. */
    public boolean[] keyPressed;
    /** Screen shown before the current one. */
    public byte previousScreen;
    /** Current screen identifier. */
    public byte screenId = -1;
    /** Data blocks holding images and tables. */
    public byte[][] levelData;
    /** All localized strings. */
    public byte[] textBuffer;
    /** Start offsets for each string. */
    public short[] textOffsets;
    /** Font used for menu text. */
    public Font font;
    /**
     * Table of 72 shorts (144 bytes) copied from the data blocks in loadAssets while block 0 still
     * exists.
     */
    public short[] courseData;
    /** Par for each of the 18 holes. */
    public byte[] parTable;
    /** Four skill values for each of the 8 rivals. */
    public byte[] rivalStats;
    /** Tournament definitions: rival list and hole list for each tournament. */
    public byte[] stageDef;
    /** Challenge definitions. */
    public byte[] challengeData;
    /** Skill levels before the current skill point assignment. */
    public byte[] savedSkillLevels = new byte[4];
    /** Canvas for the swing meter. */
    public Image swingMeterImage;
    /** Panel corner image. */
    public Image cornerImage;
    /** Meter segment image. */
    public Image meterImage;
    /**
     * Image decoded from block 0 in loadAssets. All images taken from block 0 must be made before
     * screen 1 releases that block.
     */
    public Image digitsImage;
    /**
     * 24 shorts (48 bytes) read from the data blocks in loadAssets.
     */
    public short[] imageTable;
    /** UI items created for the current screen. */
    public PanelView[][] items;
    /** Layout definition of the current screen. */
    public short[][] layout;
    /** Set once all pending achievements of a shot have been shown. */
    public int achievementsShown;
    /** Swing state while aiming (0-2). */
    public int aimPhase;
    /** Achievements earned by the last shot and not shown yet. */
    public boolean[] achievements = new boolean[17];
    /** Ticks since the current screen was entered. */
    public int stateTicks;
    /** True while the game tick runs. */
    public volatile boolean busy;
    /** True while the screen is drawn. */
    public volatile boolean drawing;
    /** Set when the screen has just changed. */
    public volatile boolean redrawNeeded;
    /** Option bits: 1 = metric units, 2 = sound off. */
    public byte options;
    /** Selected club set. */
    public byte clubIndex;
    /** Selected ball. */
    public byte ballIndex;
    /** Skill points not assigned yet. */
    public byte skillPoints;
    /** Money held by the player. */
    public int money;
    /** Money earned in total. */
    public int totalEarned;
    /** Money earned in the current stroke play round. */
    public int bonus;
    /** Best 18-hole stroke count. */
    public int bestScore;
    /**
     * Holes finished in stroke play and tournaments; challenge and match play holes are not
     * counted (see screen 15 in setScreen).
     */
    public int holesPlayed;
    /**
     * Holes finished one under par in stroke play or tournaments.
     */
    public int birdies;
    /**
     * Holes finished two under par in stroke play or tournaments.
     */
    public int eagles;
    /**
     * Holes finished three under par. The hole-in-one test runs first, so a par 4 holed in one
     * counts only as a hole in one.
     */
    public int albatrosses;
    /**
     * Holes finished in one stroke in stroke play or tournaments.
     */
    public int holesInOne;
    /**
     * Longest non-putt shot, stored as distance()*2/5. Because distance() is 2.5 times the offset
     * length, this equals the offset length in course units.
     */
    public int longestDrive;
    /**
     * Longest holed putt, in the same units as longestDrive.
     */
    public int longestPutt;
    /** Bit mask of bought club sets. */
    public int clubsBought;
    /** Bit mask of bought balls. */
    public int ballsBought;
    /** Bit mask of holes bought in the shop. */
    public int holesBought;
    /** Number of challenges unlocked. */
    public byte challengesUnlocked;
    /** Number of tournaments unlocked. */
    public byte tournamentsUnlocked;
    /** Player skill levels (0-9). */
    public byte[] skillLevels = new byte[4];
    /** Tournaments played against each rival. */
    public short[] timesPlayed = new short[8];
    /** Tournaments in which each rival was beaten. */
    public short[] timesBeaten = new short[8];
    /**
     * Tournament chosen on screen 35, 0 to 11; it indexes the stageDef records and the prize
     * pairs.
     */
    public byte selectedTournament;
    /**
     * Challenge chosen on screen 35, 0 to 19; challengeData[100 + selectedChallenge] gives its
     * challenge type.
     */
    public byte selectedChallenge;
    /** Attempt number within the current challenge. */
    public byte retries;
    /** Holes to play for each game mode. */
    public byte[] holeMask = new byte[72];
    /** Strokes for each score row and hole. */
    public short[] scores = new short[234];
    /** True if the current tournament or challenge has been lost. */
    public boolean lost;
    /** True if the current tournament or challenge has been won. */
    public boolean won;

    /** Initialize the game. */
    public JavaGolfMIDlet() {
        // Collecting garbage before the large buffers are allocated gives the heap as much free
        // room as possible for them.
        System.gc();
        // Every string in /text must fit into these 9497 bytes. A write past the end throws inside
        // loadText, where the exception is swallowed.
        textBuffer = new byte[9497];
        // The three blocks act as one offset space. Offsets 0 to 6859 map to block 0, offsets 6860
        // to 13818 map to block 1 (6860 + 6959 = 13819), and offsets from 13819 on map to block 2.
        // readBytes, createImage and createRecoloredImage all map offsets this way, so these sizes
        // and the two boundary values must change together.
        levelData = new byte[3][];
        levelData[0] = new byte[6860];
        levelData[1] = new byte[6959];
        levelData[2] = new byte[11531];
        // 267 offsets bound 266 strings: string i spans textOffsets[i] up to textOffsets[i+1].
        // Entry 0 stays 0, so string 0 starts at the start of the buffer.
        textOffsets = new short[267];
        // Twelve key slots. The code reads slots 2 and 8 for vertical moves, 4 and 6 for
        // horizontal moves, 5 for confirm, and 11 to cancel aiming.
        keyPressed = new boolean[12];
        // Default menu font
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Only one page of layout and items exists. Every screen reuses the same 32 PanelView
        // objects, so a layout can address at most 32 items, and clearItems must run before a
        // screen is rebuilt.
        layout = new short[1][];
        items = new PanelView[1][];
        items[0] = new PanelView[32];
        for (int i = 0; i < 32; i++) {
            items[0][i] = new PanelView(this);
        }
        // Only strings 0 to 17 are loaded now. setScreen(0) below calls getText(17), so this call
        // must come first. The remaining strings wait for loadAssets, which screen 0 triggers
        // after a few ticks.
        loadText(0, 17);
        // The canvas must exist before setScreen runs, because setScreen reads canvas.gameMode on
        // every call and screen 0 is set on the next step.
        canvas = new GolfCanvas(this);
        // screenId starts at -1, so the first previousScreen is -1. saveGame's guard rejects this
        // early screen because screenId is below 3 and tickTask is still null.
        setScreen(0);
        display = Display.getDisplay(this);
        // The timer and task are created last, so the first run finds the canvas, the items and
        // screen 0 already set up. The task is scheduled with no initial delay and a 100 ms
        // period.
        timer = new Timer();
        tickTask = new TickTask(this);
        timer.schedule(tickTask, 0, 100);
    }

    /** Load a range of localized strings from /text. */
    public final void loadText(int startId, int endId) {
        // The whole method body is one try block, so a missing resource or a short stream stops
        // loading silently. Offsets from the failing string on keep their previous values.
        try {
            // /text is a run of strings written in DataInputStream's readUTF format. A string's id
            // is its position in the stream, so the strings before startId must still be read and
            // thrown away.
            InputStream in = getClass().getResourceAsStream("/text");
            DataInputStream dis = new DataInputStream(in);
            // The loop runs up to endId inclusive. textOffsets[startId] must already be set, which
            // is why loadText(0,17) runs before loadText(18,265): the first call writes
            // textOffsets[18].
            for (int i = 0; i <= endId; i++) {
                char[] ch = dis.readUTF().toCharArray();
                if (i >= startId) {
                    // Only the low byte of each char is stored. getText later turns the bytes back
                    // into chars with the platform's default encoding, so characters above 0xFF do
                    // not come back as they were.
                    for (int x = 0; x < ch.length; x++) {
                        // Stored as the low byte of each char
                        textBuffer[x + textOffsets[i]] = (byte) ch[x];
                    }
                    // Example: string 18 has 12 chars and textOffsets[18] is 300. Its bytes go to
                    // indices 300 to 311, and textOffsets[19] becomes 312.
                    textOffsets[i + 1] = (short) (textOffsets[i] + ch.length);
                }
            }
            in.close();
        } catch (Exception e) {}
        // Frees the strings and char arrays created while reading.
        System.gc();
    }

    /** Read game text and assets. */
    public final void loadAssets() {
        // Appends strings 18 to 265 after the first 18. When it finishes, textOffsets[266] marks
        // the end of the last string.
        loadText(18, 265);

        // Each block is filled with readFully, so a resource that is too short throws. The catch
        // swallows the exception, and the rest of that block stays zero-filled. The three reads
        // share one try block, so a failure also leaves any later blocks unread.
        try {
            InputStream in = getClass().getResourceAsStream("/ditch");
            new DataInputStream(in).readFully(levelData[0], 0, 6860);
            in.close();
            in = null;
            // Each stream is closed and dropped, and the heap collected, before the next resource
            // is opened, so only one stream is held at a time.
            System.gc();
            in = getClass().getResourceAsStream("/gnrl1");
            new DataInputStream(in).readFully(levelData[1], 0, 6959);
            in.close();
            in = null;
            System.gc();
            in = getClass().getResourceAsStream("/gnrl2");
            new DataInputStream(in).readFully(levelData[2], 0, 11531);
            in.close();
        } catch (Exception e) {}

        // Load lookup tables
        courseData = readShorts(6067, 144);
        // 18 pars, one byte each, indexed by hole 0 to 17.
        parTable = readBytes(6211, 18);
        // 32 bytes for 8 rivals with 4 stats each: stat s of rival r is at r*4 + s.
        rivalStats = readBytes(6411, 32);
        // stageDef holds one packed record per tournament: the rival count, the rival ids, the
        // hole count, then 1-based hole numbers. A record is 2 + rivals + holes bytes long, and
        // every loop that walks it advances by that amount.
        stageDef = readBytes(6443, 187);
        // 120 bytes read as six tables of 20, indexed by challenge type t. Entry t is the hole;
        // 20+t the weather; 40+t and 60+t the two wind values; 80+t the number of attempts needed.
        // Entry 100+c maps challenge number c to its type.
        challengeData = readBytes(6630, 120);
        // One mutable 62×48 image. Screen 11 redraws the swing meter into it each time it is
        // entered, so a single buffer serves every shot.
        swingMeterImage = createBlankImage(62, 48);
        imageTable = readShorts(6750, 48);
        // Defaults are applied first. A missing or rejected record therefore leaves a fresh game,
        // and a successful read overwrites the defaults field by field.
        resetGame();
        // Load saved game data, if present
        try {
            // With create set to false, openRecordStore throws when no save exists, which skips
            // the whole restore. Record 1 is the only record saveGame writes.
            RecordStore rs = RecordStore.openRecordStore("GolfClub", false);
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
            rs.closeRecordStore();
            // The first byte is a format marker; any value other than 1 keeps the defaults. Every
            // read below must match saveGame's write order and byte counts exactly, or all later
            // fields shift.
            if (readPacked(bais, 1) == 1) {
                // One-byte reads come back as 0 to 255. The byte cast turns a stored 255 back into
                // -1, which matters for fields such as course indexes that use -1.
                options = (byte) readPacked(bais, 1);
                clubIndex = (byte) readPacked(bais, 1);
                ballIndex = (byte) readPacked(bais, 1);
                canvas.matchPlayer = (byte) readPacked(bais, 1);
                challengesUnlocked = (byte) readPacked(bais, 1);
                tournamentsUnlocked = (byte) readPacked(bais, 1);
                selectedTournament = (byte) readPacked(bais, 1);
                selectedChallenge = (byte) readPacked(bais, 1);
                retries = (byte) readPacked(bais, 1);
                skillPoints = (byte) readPacked(bais, 1);
                // Wider reads are not sign-extended: an int field read from two bytes gets a value
                // from 0 to 65535.
                bonus = readPacked(bais, 2);
                money = readPacked(bais, 4);
                totalEarned = readPacked(bais, 4);
                bestScore = readPacked(bais, 2);
                holesPlayed = readPacked(bais, 2);
                birdies = readPacked(bais, 2);
                eagles = readPacked(bais, 2);
                albatrosses = readPacked(bais, 2);
                holesInOne = readPacked(bais, 2);
                longestPutt = readPacked(bais, 3);
                longestDrive = readPacked(bais, 4);
                clubsBought = readPacked(bais, 2);
                ballsBought = readPacked(bais, 2);
                holesBought = readPacked(bais, 3);
                // ByteArrayInputStream.read(byte[]) copies as many bytes as the array holds. These
                // arrays, including the canvas arrays, must therefore have the same lengths as
                // when the record was written. holeMask takes 72 bytes.
                bais.read(holeMask);
                bais.read(canvas.courseIndex);
                bais.read(skillLevels);
                bais.read(canvas.clubType);
                bais.read(canvas.ballType);
                bais.read(canvas.spinMode);
                bais.read(canvas.lieQuality);
                bais.read(canvas.clubChoice);
                bais.read(canvas.windData);
                bais.read(canvas.weather);
                // 234 scores at two bytes each. The short cast restores negative values.
                for (int i = 0; i < 234; i++) {
                    scores[i] = (short) readPacked(bais, 2);
                }
                for (int i = 0; i < 4; i++) {
                    canvas.aimAngle[i] = (short) readPacked(bais, 2);
                }
                for (int i = 0; i < 8; i++) {
                    timesPlayed[i] = (short) readPacked(bais, 2);
                    timesBeaten[i] = (short) readPacked(bais, 2);
                }
                // Five position slots per array: one for each mode, plus slot 4 for the second
                // match player. Each coordinate keeps all 4 bytes.
                for (int i = 0; i < 5; i++) {
                    canvas.ballX[i] = readPacked(bais, 4);
                    canvas.ballY[i] = readPacked(bais, 4);
                    canvas.startX[i] = readPacked(bais, 4);
                    canvas.startY[i] = readPacked(bais, 4);
                    canvas.lastSafeX[i] = readPacked(bais, 4);
                    canvas.lastSafeY[i] = readPacked(bais, 4);
                }
            }
        } catch (Exception e) {}
        // Images are cut from block 0 at fixed offsets and lengths. cornerImage and meterImage are
        // used later by drawItems and createMeter.
        cornerImage = createImage(0, 165);
        meterImage = createImage(165, 178);
        digitsImage = createImage(343, 241);
        // Pre-load sounds
        sounds = new byte[soundRanges.length >> 1][];
        for (int i = 0; i < soundRanges.length >> 1; i++) {
            sounds[i] = readBytes(soundRanges[i << 1], soundRanges[(i << 1) + 1]);
        }
        // The canvas loads its own resources last, after the blocks, tables and images it may rely
        // on are in place.
        canvas.loadResources();
    }

    /** Read a little-endian number of the given byte length. */
    public final int readPacked(ByteArrayInputStream bis, int l) {
        // Little-endian: byte i is shifted left by 8*i and added. Example: l = 2 with bytes 0x34
        // then 0x12 gives 0x1234 = 4660. At the end of the stream, read() returns -1 and the mask
        // turns it into 0xFF, so a truncated record gives all-ones bytes instead of an exception.
        int x = 0;
        for (int i = 0; i < l; i++) {
            x += (bis.read() & 0xFF) << 8 * i;
        }
        return x;
    }

    /** Write a little-endian number of the given byte length. */
    public final void writePacked(ByteArrayOutputStream bos, int i, int l) {
        // Writes the low l bytes, lowest first. ByteArrayOutputStream.write keeps only the low 8
        // bits of each shifted value. Example: i = 70000 (0x11170) with l = 4 writes 0x70, 0x11,
        // 0x01, 0x00. With l = 2 the upper bytes are dropped, so each field's width must cover its
        // range.
        for (int x = 0; x < l; x++) {
            bos.write(i >> 8 * x);
        }
    }

    /**
     * String i is the slice from textOffsets[i] to textOffsets[i+1], decoded with the platform's
     * default encoding. i must be a loaded id from 0 to 265; otherwise the slice uses whatever
     * offsets happen to be stored.
     */
    public final String getText(int i) {
        return new String(textBuffer, textOffsets[i], textOffsets[i + 1] - textOffsets[i]);
    }

    /** Play the sound. */
    public final void playSound(int soundId) {
        // Skip if sound is disabled
        if ((options & 2) != 0) {
            // Option bit 2 mutes every clip. The early return does not touch the current Sound, so
            // a clip that was already started is left running.
            return;
        }
        try {
            // Only one Sound is kept. The previous one is stopped and released before a new one is
            // built, so a new clip cuts off the old one.
            if (sound != null) {
                sound.stop();
                sound.release();
                sound = null;
            }
            // The clip bytes go to both the constructor and init, in FORMAT_TONE. Any exception
            // from the sound classes is swallowed, so a clip that fails to load simply plays
            // nothing.
            sound = new Sound(sounds[soundId], Sound.FORMAT_TONE);
            sound.init(sounds[soundId], Sound.FORMAT_TONE);
            // Clip 9 is played with a loop argument of 0; every other clip gets 1.
            sound.play(soundId == 9 ? 0 : 1);
        } catch (Exception e) {}
    }

    /** Reset all player progress and statistics. */
    public final void resetGame() {
        // A course index of -1 means no round is in progress for that mode. Screen 5 tests it to
        // decide between resuming a round and starting a new one.
        for (int i = 0; i < 4; i++) {
            canvas.courseIndex[i] = -1;
        }
        // bestScore starts high, so the first completed 18-hole round in stroke play or a
        // tournament replaces it.
        bestScore = 999;
        holesPlayed = 0;
        birdies = 0;
        eagles = 0;
        albatrosses = 0;
        holesInOne = 0;
        longestDrive = 0;
        longestPutt = 0;
        // Options, scores, hole masks, bonus, retries, the selected tournament and challenge, and
        // the match player are not reset here.
        clubIndex = 0;
        ballIndex = 0;
        money = 0;
        totalEarned = 0;
        // Bit 0 set means club set 0 and ball 0 count as owned, which matches clubIndex and
        // ballIndex being reset to 0.
        clubsBought = 1;
        ballsBought = 1;
        holesBought = 0;
        challengesUnlocked = 0;
        tournamentsUnlocked = 0;
        skillPoints = 0;
        for (int i = 0; i < 4; i++) {
            skillLevels[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            timesPlayed[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            timesBeaten[i] = 0;
        }
    }

    /** Save player data. */
    public final void saveGame() {
        // Saves are skipped below screen 3 (splash and logo) and until canvas and tickTask exist.
        // This stops the constructor's setScreen(0) from writing a record before loadAssets has
        // restored the old one.
        if (canvas != null && tickTask != null && screenId >= 3) {
            // Clear any previous data
            try {
                // The old store is deleted first, so the record added below is record 1 of a new
                // store, which is the id loadAssets reads. Record ids in a new RecordStore start
                // at 1.
                RecordStore.deleteRecordStore("GolfClub");
            } catch (Exception e) {}
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Save format marker
                writePacked(bos, 1, 1);
                writePacked(bos, options, 1);
                writePacked(bos, clubIndex, 1);
                writePacked(bos, ballIndex, 1);
                writePacked(bos, canvas.matchPlayer, 1);
                writePacked(bos, challengesUnlocked, 1);
                writePacked(bos, tournamentsUnlocked, 1);
                writePacked(bos, selectedTournament, 1);
                writePacked(bos, selectedChallenge, 1);
                writePacked(bos, retries, 1);
                writePacked(bos, skillPoints, 1);
                // Byte widths limit the ranges: bonus, bestScore and the counters keep 16 bits,
                // longestPutt and holesBought keep 24, and money, totalEarned and longestDrive
                // keep all 32.
                writePacked(bos, bonus, 2);
                writePacked(bos, money, 4);
                writePacked(bos, totalEarned, 4);
                writePacked(bos, bestScore, 2);
                writePacked(bos, holesPlayed, 2);
                writePacked(bos, birdies, 2);
                writePacked(bos, eagles, 2);
                writePacked(bos, albatrosses, 2);
                writePacked(bos, holesInOne, 2);
                writePacked(bos, longestPutt, 3);
                writePacked(bos, longestDrive, 4);
                writePacked(bos, clubsBought, 2);
                writePacked(bos, ballsBought, 2);
                writePacked(bos, holesBought, 3);
                // The byte arrays are written whole, with no length prefix. loadAssets relies on
                // the arrays having the same lengths when they are read back.
                bos.write(holeMask);
                bos.write(canvas.courseIndex);
                bos.write(skillLevels);
                bos.write(canvas.clubType);
                bos.write(canvas.ballType);
                bos.write(canvas.spinMode);
                bos.write(canvas.lieQuality);
                bos.write(canvas.clubChoice);
                bos.write(canvas.windData);
                bos.write(canvas.weather);
                // These loops mirror loadAssets exactly: 234 scores, 4 aim angles, 8 pairs of
                // rival counters, then 6 coordinates for each of the 5 ball slots.
                for (int i = 0; i < 234; i++) {
                    writePacked(bos, scores[i], 2);
                }
                for (int i = 0; i < 4; i++) {
                    writePacked(bos, canvas.aimAngle[i], 2);
                }
                for (int i = 0; i < 8; i++) {
                    writePacked(bos, timesPlayed[i], 2);
                    writePacked(bos, timesBeaten[i], 2);
                }
                for (int i = 0; i < 5; i++) {
                    writePacked(bos, canvas.ballX[i], 4);
                    writePacked(bos, canvas.ballY[i], 4);
                    writePacked(bos, canvas.startX[i], 4);
                    writePacked(bos, canvas.startY[i], 4);
                    writePacked(bos, canvas.lastSafeX[i], 4);
                    writePacked(bos, canvas.lastSafeY[i], 4);
                }
                // The record is built in memory first, so the store is opened only once everything
                // has been encoded.
                byte[] data = bos.toByteArray();
                RecordStore rs = RecordStore.openRecordStore("GolfClub", true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } catch (Exception e) {}
            // saveNeeded is cleared even when writing threw, so a failed save is not retried until
            // some action sets the flag again.
            saveNeeded = false;
        }
    }

    /** Clear all key states; returns true if any key was pressed. */
    public final boolean consumeKeys() {
        // Each slot is read and cleared in one pass, so a press reported here is not seen again by
        // screen logic. setScreen calls this so that the key that caused a switch does not act on
        // the new screen. Screen 1 uses the result to skip the logo.
        boolean any = false;
        for (int i = 0; i < 12; i++) {
            any |= keyPressed[i];
            keyPressed[i] = false;
        }
        return any;
    }

    /**
     * Shows the canvas and clears paused. updateGame also calls this when it finds the canvas
     * shown again while paused.
     */
    public final void startApp() {
        display.setCurrent(canvas);
        paused = false;
    }

    /**
     * Guarded by paused, so repeated calls change nothing. On the play screens 10, 11 and 12, it
     * sets menuRequested. The next tick then opens the in-game menu: screen 13, or screen 42 while
     * the ball is in flight.
     */
    public final void pauseApp() {
        if (!paused) {
            paused = true;
            if (screenId == 11 || screenId == 10 || screenId == 12) {
                menuRequested = true;
            }
        }
    }

    /**
     * Pauses first so the flags describe a stopped game, cancels the timer so no more ticks run,
     * then tells the platform the MIDlet has ended. No save is made here.
     */
    public final void destroyApp(boolean unconditional) {
        pauseApp();
        timer.cancel();
        notifyDestroyed();
    }

    /** Format a score relative to par. */
    public final String formatScore(int relative) {
        // relative is strokes minus par. 0 gives string 57. A negative value fills string 58 with
        // its absolute value, so -2 fills in "2". A positive value fills string 59. Strings 58 and
        // 59 must contain %N.
        if (relative == 0) {
            return getText(57);
        }
        if (relative < 0) {
            return fillPlaceholder(getText(58), String.valueOf(-relative));
        }
        return fillPlaceholder(getText(59), String.valueOf(relative));
    }

    /** Sum of strokes over par for a score row on the holes played so far. */
    public final int scoreVsPar(int mode, int row) {
        // courseIndex[mode] is the hole now being played, so only the holes before it count. A
        // value of -1 (round finished) counts all 18. Holes are chosen from holeMask row
        // canvas.gameMode, and strokes are taken from score row row.
        int total = 0;
        byte holes = canvas.courseIndex[mode];
        if (holes == -1) {
            holes = 18;
        }
        for (int hole = 0; hole < holes; hole++) {
            if (holeMask[canvas.gameMode * 18 + hole] == 1) {
                // Example: a par 4 played in 5 adds +1 and a par 3 played in 2 adds -1, for a
                // total of 0.
                total += scores[row * 18 + hole] - parTable[hole];
            }
        }
        return total;
    }

    /** Show the player's money in the given item. */
    public final void showMoney(int index) {
        // Money always goes into a white text item 96 pixels wide. Callers pass the item slot that
        // their layout reserves for it.
        createText(0, index, "$" + money, 96, 16777215, 0);
    }

    /** Switch to another screen and build its layout. */
    public final void setScreen(int id) {
        // previousScreen records where the player came from. The back keys, the screen 39 snapshot
        // and the resume paths after screens 14, 36, 38 and 42 all read it.
        previousScreen = screenId;
        // redrawNeeded tells the next tick that a new layout has just arrived. updateGame stops
        // waiting for a draw and skips handleInput until drawScreen has painted the new screen
        // once.
        redrawNeeded = true;
        // In match play, entering screen 10 from anywhere except 24, 20, 11, 13 or 42 shows screen
        // 24 first, which names the player to play. Screen 24 then enters 10 with previousScreen
        // 24, so the redirect does not repeat.
        if (canvas.gameMode == 3 && id == 10 && previousScreen != 24 && previousScreen != 20 && previousScreen != 11
                && previousScreen != 13 && previousScreen != 42) {
            id = 24;
        }
        // lieType 3 on entering screen 10 goes to screen 16 instead, whose soft keys offer a
        // retake or a drop. In a challenge, the shot is judged at once; a loss clears the
        // challenge's course index and shows the results screen 27.
        if (id == 10 && canvas.lieType == 3) {
            id = 16;
            if (canvas.gameMode == 2) {
                checkHoleResult();
                if (lost) {
                    canvas.courseIndex[2] = -1;
                    id = 27;
                }
            }
        }
        // Unassigned skill points must be spent first
        if (skillPoints != 0 && id >= 3 && id != 26 && id != 27) {
            id = 39;
        }
        // A pending save is flushed on arrival at main menu 3, mode select 5 or shop 30. The save
        // runs while screenId still holds the screen being left.
        if (saveNeeded && (id == 5 || id == 3 || id == 30)) {
            saveGame();
        }
        // Old items and layout are dropped before the new screen fills them. layoutItems only
        // fills items whose mode is 0, so items left over would otherwise survive.
        clearItems(0);
        System.gc();
        consumeKeys();
        canvas.leftSoftPressed = false;
        canvas.rightSoftPressed = false;
        screenId = (byte) id;
        // Screens 9 and 20 keep the running tick count; every other screen starts counting from 0.
        if (screenId != 9 && screenId != 20) {
            stateTicks = 0;
        }
        switch (id) {
            case 0:
                // Splash: string 17 as black text in item 0, centred by drawScreen.
                createText(0, 0, getText(17), 96, 0, 0);
                break;
            case 1:
                // The logo is the last read below offset 6860. Block 0 is released right after, so
                // no later code may use offsets in block 0.
                items[0][0].setImage(createImage(3282, 1930));
                layoutItems(readShorts(6834, 26));
                levelData[0] = null;
                break;
            case 3:
                // The main menu unloads any course before showing its table, with money in item 8.
                canvas.unloadCourse();
                showMoney(8);
                layoutItems(readShorts(6860, 146));
                break;
            case 4: {
                short[] def = readShorts(8584, 130);
                // Options: item 1 shows string 5 filled with unit name 6 or 7, depending on option
                // bit 1. Item 2 shows string 93 filled with 67 or 68, depending on bit 2.
                // layoutItems keeps these pre-filled items.
                createText(0, 1, fillPlaceholder(getText(5), getText((options & 1) == 0 ? 6 : 7)), 72, 16777215, 0);
                createText(0, 2, fillPlaceholder(getText(93), getText((options & 2) == 0 ? 67 : 68)), 72, 16777215, 0);
                showMoney(6);
                layoutItems(def);
                break;
            }
            case 5:
                canvas.unloadCourse();
                showMoney(6);
                layoutItems(readShorts(7006, 130));
                break;
            case 6:
                showMoney(5);
                layoutItems(readShorts(7542, 122));
                break;
            case 7:
                showMoney(6);
                layoutItems(readShorts(7136, 130));
                break;
            case 8:
            case 21:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                // These screens build their items in updateGame's refresh path. Calling updateGame
                // now runs a tick with redrawNeeded set, which forces that path to build the page.
                updateGame();
                break;
            case 9:
            case 20:
                // Loading screens 9 and 20 show string 17 or 65 as a box along the bottom edge.
                // canvas.updateMenus is called right away.
                createText(0, 0, getText(screenId == 9 ? 17 : 65), 96, 0, 0);
                canvas.updateMenus();
                break;
            case 10:
                // Entering the aiming screen clears any older menu request, so only a pause after
                // this point opens the menu.
                menuRequested = false;
                break;
            case 11: {
                menuRequested = false;
                // The base aim range depends on the club. Clubs 0 to 4 give 23 to 35 in steps of
                // 3, clubs 5 to 13 give 43 to 67, club 14 gives 75, club 15 gives 85, and any
                // other club (such as 16) gives 40.
                byte club = canvas.clubChoice[canvas.gameMode];
                if (club <= 4) {
                    canvas.aimRange = 20 + (club + 1) * 3;
                } else if (club <= 13) {
                    canvas.aimRange = 40 + (club + 1 - 5) * 3;
                } else if (club == 14) {
                    canvas.aimRange = 75;
                } else if (club == 15) {
                    canvas.aimRange = 85;
                } else {
                    canvas.aimRange = 40;
                }
                // The gap to 90 is then scaled by (256 - 10*skill1 + 2*skill0 - 6*ball stat
                // 1)/256, so skill 1 widens the range. Example: club 2 gives 29 and a gap of 61.
                // With skill1 = 5 the factor is 206, 61*206/256 = 49, and the range becomes 41.
                canvas.aimRange = 90 - (90 - canvas.aimRange)
                        * (256 - skillLevels[1] * 10 + skillLevels[0] * 2
                        - canvas.ballStats[canvas.ballType[canvas.gameMode] * 3 + 1] * 6) / 256;
                // From the tee the remaining gap is cut to 240/256. Example: a gap of 61 becomes
                // 57, giving a range of 33.
                if (canvas.ballX[canvas.gameMode] == canvas.teeX && canvas.ballY[canvas.gameMode] == canvas.teeY) {
                    canvas.aimRange = 90 - ((90 - canvas.aimRange) * 240 >> 8);
                }
                // Resets the swing. maxSwing is 180, 140 or 120 for spin modes 0, 1 and 2, and it
                // limits both the drawn meter and the power cap in updateGame.
                aimPhase = 0;
                canvas.powerBoost = 0;
                canvas.maxSwing = 180;
                if (canvas.spinMode[canvas.gameMode] == 1) {
                    canvas.maxSwing = 140;
                } else if (canvas.spinMode[canvas.gameMode] == 2) {
                    canvas.maxSwing = 120;
                }
                // Draw the swing meter
                items[0][0].setImage(swingMeterImage);
                Graphics g = items[0][0].getImageGraphics();
                g.drawImage(canvas.hudBuffer, -34, -20, Graphics.TOP | Graphics.LEFT);
                g.setColor(2236962);
                // First pass, outline: for each whole degree from -aimRange to maxSwing+23, dark
                // dots at the outer ellipse (30 by 22 around (30,24)) and at the inner end. len
                // falls from 80 at 0° to 32 at 180°, mirrored above 180°; at 90° it is 56.
                for (int angle = -canvas.aimRange; angle < canvas.maxSwing + 24; angle++) {
                    int len = 80 - 48 * (angle < 0 ? -angle : angle > 180 ? 360 - angle : angle) / 180;
                    int cos = canvas.cosDeg(angle);
                    int sin = canvas.sinDeg(angle);
                    // Sine and cosine are treated as scaled by 1024 (>>10). The inner radius is
                    // scaled by (256-len)/256, so >>18 removes both factors at once.
                    int x1 = 30 - (cos * 30 >> 10);
                    int y1 = 24 + (sin * 22 >> 10);
                    int x2 = 30 - (cos * (256 - len) * 30 >> 18);
                    int y2 = 24 + (sin * (256 - len) * 22 >> 18);
                    g.drawLine(x1, y1 + 1, x1 + 1, y1 + 1);
                    g.drawLine(x2, y2 + 1, x2 + 1, y2 + 1);
                    // Angle 202 is reached only when maxSwing is 180, and then a radial stroke
                    // closes the outline at the far end.
                    if (angle == 202) {
                        g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
                    }
                }
                // Second pass: radial strokes two pixels wide. Negative angles, the accuracy
                // margin, are pure green.
                for (int angle = -canvas.aimRange; angle < canvas.maxSwing + 24; angle++) {
                    int len = 80 - 48 * (angle < 0 ? -angle : angle > 180 ? 360 - angle : angle) / 180;
                    int cos = canvas.cosDeg(angle);
                    int sin = canvas.sinDeg(angle);
                    if (angle < 0) {
                        g.setColor(65280);
                    } else {
                        // shade runs from 0 to 255 across 0° to 203°. Red = 255 - (255-shade)²/256
                        // and green = 255 - shade²/256. Shade 0 gives red 1, green 255; shade 128
                        // gives 192 and 191; shade 255 gives 255 and 1. The meter therefore runs
                        // from green through yellow to red.
                        int shade = angle * 255 / 203;
                        g.setColor(65280 + (255 - ((255 - shade) * (255 - shade) >> 8)) * 65536
                                - (shade * shade >> 8) * 256);
                    }
                    int x1 = 30 - (cos * 30 >> 10);
                    int y1 = 24 + (sin * 22 >> 10);
                    int x2 = 30 - (cos * (256 - len) * 30 >> 18);
                    int y2 = 24 + (sin * (256 - len) * 22 >> 18);
                    g.drawLine(x1, y1, x2, y2);
                    g.drawLine(x1 + 1, y1, x2 + 1, y2);
                }
                // Marks: color, angle, x offsets and length change
                int[] marks = {4473924, -canvas.aimRange - 1, 0, 1, 8, 4473924, -canvas.aimRange, 0, 1, 8, 4473924,
                        canvas.aimRange, 0, 1, 8, 4473924, canvas.aimRange + 1, 0, 1, 8, 4473924, canvas.maxSwing, 0, 1,
                        8, 0, -1, 0, 1, 8, 0, 1, 0, 1, 8, 16777215, 0, 1, 1, 0};
                for (int m = 0; m < marks.length / 5; m++) {
                    int angle = marks[m * 5 + 1];
                    g.setColor(marks[m * 5]);
                    int len = 80 - 48 * (angle < 0 ? -angle : angle > 180 ? 360 - angle : angle) / 180;
                    int cos = canvas.cosDeg(angle);
                    int sin = canvas.sinDeg(angle);
                    // A mark reaches past the meter at both ends by marks[m*5+4]/256 of the
                    // radius.
                    int x1 = 30 - (cos * (256 + marks[m * 5 + 4]) * 30 >> 18);
                    int y1 = 24 + (sin * (256 + marks[m * 5 + 4]) * 22 >> 18);
                    int x2 = 30 - (cos * (256 - len - marks[m * 5 + 4]) * 30 >> 18);
                    int y2 = 24 + (sin * (256 - len - marks[m * 5 + 4]) * 22 >> 18);
                    g.drawLine(x1 + marks[m * 5 + 2], y1, x2 + marks[m * 5 + 2], y2);
                    g.drawLine(x1 + marks[m * 5 + 3], y1, x2 + marks[m * 5 + 3], y2);
                }
                break;
            }
            case 12:
                menuRequested = false;
                // Screen 12 starts the flight through canvas.launchBall. Its tick then runs the
                // swing frames and moves the ball.
                canvas.launchBall();
                break;
            case 13:
            case 42: {
                // In-game menu. Screen 42, opened during flight, puts text id 8 into def[12]. Flag
                // 0x400 hides an entry: def[14] in challenges, def[22] when the current hole is
                // not in holesBought, and def[26] in match play.
                short[] def = readShorts(7266, 60);
                if (id == 42) {
                    def[12] = 8;
                }
                if (canvas.gameMode == 2) {
                    def[14] |= 0x400;
                }
                if ((holesBought & 1 << canvas.courseIndex[canvas.gameMode]) == 0) {
                    def[22] |= 0x400;
                }
                if (canvas.gameMode == 3) {
                    def[26] |= 0x400;
                }
                layoutItems(def);
                break;
            }
            case 14:
            case 19:
            case 26: {
                // Scorecard for 14, 19 and 26. def[28] passes the game mode. In match play,
                // def[29] = 7 and def[31] = 4 turn an entry into a player row for player 4. In
                // tournaments, each rival gets a player row at def[32+r*3] with player id 5 +
                // rival.
                short[] def = readShorts(8890, 164);
                int width = font.stringWidth(getText(124));
                def[28] = canvas.gameMode;
                if (canvas.gameMode == 3) {
                    def[29] = 7;
                    def[31] = 4;
                } else if (canvas.gameMode == 1) {
                    int offset = 0;
                    // Walks the stageDef records up to the selected tournament. Only tournaments
                    // up to tournamentsUnlocked, and at most 12, are visited.
                    for (int t = 0; t < 12 && t < tournamentsUnlocked + 1; t++) {
                        byte rivalCount = stageDef[offset];
                        if (t == selectedTournament) {
                            for (int r = 0; r < rivalCount; r++) {
                                byte rival = stageDef[offset + 1 + r];
                                def[32 + r * 3] = 7;
                                def[34 + r * 3] = (short) (5 + rival);
                                int nameWidth = font.stringWidth(getText(232 + rival));
                                if (nameWidth > width) {
                                    width = nameWidth;
                                }
                            }
                        }
                        // A record is 2 + rivalCount + holeCount bytes. Example: 3 rivals and 4
                        // holes advance the offset by 9.
                        offset += 2 + rivalCount + stageDef[offset + 1 + rivalCount];
                    }
                }
                layoutItems(def);
                // Items 1 to 11 get the widest name, starting from the width of string 124, as
                // padding, so the score columns line up.
                for (int i = 1; i < 12; i++) {
                    items[0][i].padding = width;
                }
                break;
            }
            case 15: {
                short[] def = readShorts(7510, 32);
                // achievementsShown stays 0 while any flag is pending. Each visit shows the lowest
                // pending achievement and returns early; pressing confirm on screen 15 re-enters
                // it to show the next one.
                achievementsShown = 0;
                // Show pending achievements one at a time
                for (int i = 0; i < 17; i++) {
                    if (achievements[i]) {
                        // Rewards are 17 signed bytes, one per achievement. A negative reward
                        // lowers bonus, but bonus is clamped at 0. Sound 5 plays for a gain and
                        // sound 7 for zero or a loss.
                        byte[] rewards = readBytes(9792, 17);
                        achievements[i] = false;
                        bonus += rewards[i];
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        playSound(rewards[i] <= 0 ? 7 : 5);
                        createText(0, 0, getText(37 + i) + " : "
                                + (rewards[i] > 0 ? "+$" + String.valueOf(rewards[i])
                                : "-$" + String.valueOf(-rewards[i])), 88, 0, 0);
                        def[13] |= 0x400;
                        layoutItems(def);
                        return;
                    }
                }
                achievementsShown = 1;
                // The ball resting exactly at the goal means the hole is finished. The hole's
                // strokes against par are shown, using row 3 + matchPlayer in match play.
                if (canvas.ballX[canvas.gameMode] == canvas.goalX && canvas.ballY[canvas.gameMode] == canvas.goalY) {
                    byte hole = canvas.courseIndex[canvas.gameMode];
                    int relative = scores[(canvas.gameMode + (canvas.gameMode == 3 ? canvas.matchPlayer : 0)) * 18 + hole]
                            - parTable[hole];
                    def[12] = 56;
                    createText(0, 1, formatScore(relative), 88, 0, 0);
                    if (canvas.gameMode == 1) {
                        // Work out the rivals' scores for this hole
                        int offset = 0;
                        for (int t = 0; t < 12 && t < tournamentsUnlocked + 1; t++) {
                            byte rivalCount = stageDef[offset];
                            if (t == selectedTournament) {
                                for (int r = 0; r < rivalCount; r++) {
                                    byte rival = stageDef[offset + 1 + r];
                                    // A rival's score for the hole is picked between low and high,
                                    // both in 1/256 strokes and lowered by the rival's stats. luck
                                    // = randomInt(256) - 2*stat 3, floored at 0, and score = (low
                                    // + luck*(high-low)/256)/256. Example: par 4 with all stats 0
                                    // gives low 768 and high 2048, so luck 0 gives 3, luck 128
                                    // gives 5 and luck 255 gives 7.
                                    int low = (parTable[hole] - 1) * 256 - rivalStats[rival * 4 + 1] * 8
                                            - rivalStats[rival * 4 + 0] * 6 - rivalStats[rival * 4 + 3] * 4
                                            - rivalStats[rival * 4 + 2] * 2;
                                    int high = parTable[hole] * 512 - rivalStats[rival * 4 + 1] * 15
                                            - rivalStats[rival * 4 + 0] * 12 - rivalStats[rival * 4 + 3] * 9
                                            - rivalStats[rival * 4 + 2] * 6;
                                    int luck = canvas.randomInt(256) - rivalStats[rival * 4 + 3] * 2;
                                    if (luck < 0) {
                                        luck = 0;
                                    }
                                    scores[(5 + rival) * 18 + hole] = (short) (low + (luck * (high - low) >> 8) >> 8);
                                }
                            }
                            offset += 2 + rivalCount + stageDef[offset + 1 + rivalCount];
                        }
                    }
                    // Hole statistics count only stroke play and tournaments. A score of 1 is
                    // checked first, so it is counted only as a hole in one.
                    if (canvas.gameMode != 3 && canvas.gameMode != 2) {
                        holesPlayed++;
                        if (scores[canvas.gameMode * 18 + hole] == 1) {
                            holesInOne++;
                        } else if (scores[canvas.gameMode * 18 + hole] == parTable[hole] - 3) {
                            albatrosses++;
                        } else if (scores[canvas.gameMode * 18 + hole] == parTable[hole] - 2) {
                            eagles++;
                        } else if (scores[canvas.gameMode * 18 + hole] == parTable[hole] - 1) {
                            birdies++;
                        }
                        // A holed putt's length is distance*2/5 from where the stroke started.
                        // That equals the offset length, because distance() returns 2.5 times it.
                        if (canvas.clubChoice[canvas.gameMode] == 16) {
                            int putt = (distance(canvas.ballX[canvas.gameMode] - canvas.startX[canvas.gameMode],
                                    canvas.ballY[canvas.gameMode] - canvas.startY[canvas.gameMode]) << 1) / 5;
                            if (putt > longestPutt) {
                                longestPutt = putt;
                            }
                        }
                    }
                } else {
                    // Not holed: lie -2 shows message 54 and lie 3 shows message 55. Otherwise,
                    // outside match play, the drive record is updated, and the shot length is
                    // shown in putt style when the previous lie was 8.
                    if (canvas.lieType == -2) {
                        def[12] = 54;
                    } else if (canvas.lieType == 3) {
                        def[12] = 55;
                    } else {
                        if (canvas.gameMode != 3) {
                            int drive = (distance(canvas.ballX[canvas.gameMode] - canvas.startX[canvas.gameMode],
                                    canvas.ballY[canvas.gameMode] - canvas.startY[canvas.gameMode]) << 1) / 5;
                            if (drive > longestDrive) {
                                longestDrive = drive;
                            }
                        }
                        createText(0, 0, fillPlaceholder(getText(23),
                                formatDistance(canvas.ballX[canvas.gameMode] - canvas.startX[canvas.gameMode],
                                canvas.ballY[canvas.gameMode] - canvas.startY[canvas.gameMode], canvas.lastLie == 8)),
                                88, 0, 0);
                    }
                    def[13] |= 0x400;
                }
                layoutItems(def);
                break;
            }
            case 16: {
                // Screen 16 reuses the result table with message 87 and hides def[13]. Its soft
                // keys offer the retake and the drop.
                short[] def = readShorts(7510, 32);
                def[12] = 87;
                def[13] |= 0x400;
                layoutItems(def);
                break;
            }
            case 17:
            case 23: {
                // Confirm dialogs 17 and 23 share one table with message 9. In stroke play,
                // def[13] = 2 turns that entry into text, and item 1 is pre-filled with the bonus
                // that would be lost.
                short[] def = readShorts(7326, 38);
                def[12] = 9;
                if (canvas.gameMode == 0) {
                    def[13] = 2;
                    createText(0, 1, fillPlaceholder(getText(90), String.valueOf(bonus)), 88, 16777215, 0);
                }
                layoutItems(def);
                break;
            }
            case 18: {
                short[] def = readShorts(7326, 38);
                // Reset confirm uses the same table with message 70. The right soft key on screen
                // 18 calls resetGame.
                def[12] = 70;
                layoutItems(def);
                break;
            }
            case 22: {
                short[] def = readShorts(8714, 176);
                switch (canvas.gameMode) {
                    case 0:
                        // Shows hole courseIndex+1 and, through scores[...] + 1, the number of the
                        // stroke about to be played on it.
                        createText(0, 1, fillPlaceholder(getText(33), String.valueOf(canvas.courseIndex[0] + 1)) + " - "
                                + fillPlaceholder(getText(34), String.valueOf(scores[0 + canvas.courseIndex[0]] + 1)),
                                72, 16777215, 0);
                        createText(0, 2, formatScore(scoreVsPar(0, 0)), 72, 16777215, 0);
                        createText(0, 3, fillPlaceholder(getText(125), String.valueOf(bonus)), 72, 16777215, 0);
                        break;
                    case 1: {
                        // Tournament summary: four entries from def[32] on become text. The totals
                        // add up each row over the holes played so far.
                        for (int i = 0; i < 4; i++) {
                            def[32 + i * 3] = 2;
                        }
                        createText(0, 1, getText(1) + " " + (selectedTournament + 1), 72, 16777215, 0);
                        short[] prizes = readShorts(9704, 48);
                        createText(0, 2, fillPlaceholder(getText(33), String.valueOf(canvas.courseIndex[1] + 1)) + " - "
                                + fillPlaceholder(getText(34), String.valueOf(scores[18 + canvas.courseIndex[1]] + 1)),
                                72, 16777215, 0);
                        createText(0, 3, formatScore(scoreVsPar(1, 1)), 72, 16777215, 0);
                        int[] totals = new int[13];
                        for (int hole = 0; hole < 18 && hole < canvas.courseIndex[1]; hole++) {
                            if (holeMask[18 + hole] == 1) {
                                for (int row = 0; row < totals.length; row++) {
                                    totals[row] += scores[row * 18 + hole];
                                }
                            }
                        }
                        // Player's rank among the rivals
                        boolean tied = false;
                        int rank = 1;
                        int players = 1;
                        for (int r = 0; r < 8; r++) {
                            if (totals[5 + r] != 0) {
                                players++;
                                if (totals[5 + r] == totals[1]) {
                                    tied = true;
                                }
                                if (totals[5 + r] < totals[1]) {
                                    rank++;
                                }
                            }
                        }
                        // Before the player has any strokes, the rank entry at def[32] is hidden.
                        if (totals[1] != 0) {
                            createText(0, 4, getText(135) + " " + rank + (tied ? "=/" : "/") + players, 72, 16777215, 0);
                        } else {
                            def[32] |= 0x400;
                        }
                        // The prize table holds two shorts per tournament: money at 2t and skill
                        // points at 2t+1. They are shown in items 6 and 7, and def[37] gets text
                        // 156 + tournament.
                        def[37] = (short) (156 + selectedTournament);
                        createText(0, 6, fillPlaceholder(getText(126), String.valueOf(prizes[selectedTournament << 1])),
                                72, 16777215, 0);
                        createText(0, 7, fillPlaceholder(getText(127),
                                String.valueOf(prizes[(selectedTournament << 1) + 1])), 72, 16777215, 0);
                        break;
                    }
                    case 2:
                        // Challenge summary: def[28] takes text 168 + challenge type, and the
                        // prize comes from a table of 20 shorts at 9752.
                        createText(0, 1, getText(31) + " " + (selectedChallenge + 1), 72, 16777215, 0);
                        def[28] = (short) (168 + challengeData[100 + selectedChallenge]);
                        createText(0, 3, fillPlaceholder(getText(126),
                                String.valueOf(readShorts(9752, 40)[selectedChallenge])), 72, 16777215, 0);
                        def[57] = 9;
                        break;
                    case 3:
                        // Match summary: the hole, then both players against par, using rows 3 and
                        // 4.
                        createText(0, 1, fillPlaceholder(getText(33),
                                String.valueOf(canvas.courseIndex[canvas.gameMode] + 1)), 72, 16777215, 0);
                        createText(0, 2, "P1: " + formatScore(scoreVsPar(3, 3)), 72, 16777215, 0);
                        createText(0, 3, "P2: " + formatScore(scoreVsPar(3, 4)), 72, 16777215, 0);
                        break;
                    default:
                        break;
                }
                showMoney(11);
                layoutItems(def);
                break;
            }
            case 24: {
                short[] def = readShorts(7510, 32);
                // Names the player about to play: P1 or P2, from matchPlayer + 1.
                createText(0, 0, fillPlaceholder(getText(81), "P" + String.valueOf(canvas.matchPlayer + 1)), 88, 0, 0);
                def[13] |= 0x400;
                layoutItems(def);
                break;
            }
            case 27: {
                // Results screen 27 uses its own table, with money in item 4.
                short[] def = readShorts(9054, 110);
                switch (canvas.gameMode) {
                    case 0:
                        createText(0, 1, formatScore(scoreVsPar(0, 0)), 88, 16777215, 16);
                        // With no bonus earned, the bonus line is replaced by message 85.
                        if (bonus == 0) {
                            def[28] = 85;
                            break;
                        }
                        createText(0, 2, fillPlaceholder(getText(86), String.valueOf(bonus)), 88, 16777215, 0);
                        break;
                    case 1:
                    case 2:
                        // Tournaments and challenges show string 130 for a win or 131 for a loss,
                        // then the mode name and number. A win hides def[26]; a loss sets def[28]
                        // to message 132.
                        createText(0, 1, getText(won ? 130 : 131) + " " + getText(canvas.gameMode == 1 ? 1 : 31) + " "
                                + ((canvas.gameMode == 1 ? selectedTournament : selectedChallenge) + 1), 88, 16777215, 0);
                        if (won) {
                            def[26] |= 0x400;
                            break;
                        }
                        def[28] = 132;
                        break;
                    case 3: {
                        // margin is P2's score against par minus P1's, so a positive margin means
                        // P1 took fewer strokes. 0 puts message 82 in def[25]. ±1 uses string 83.
                        // Otherwise string 84 gets the size of the margin: margin 3 shows "P1 "
                        // with 3.
                        int margin = scoreVsPar(3, 4) - scoreVsPar(3, 3);
                        if (margin == 0) {
                            def[25] = 82;
                        } else if (margin != -1 && margin != 1) {
                            createText(0, 1, "P" + String.valueOf(margin > 0 ? 1 : 2) + " "
                                    + fillPlaceholder(getText(84), String.valueOf(margin > 0 ? margin : -margin)), 88,
                                    16777215, 0);
                        } else {
                            createText(0, 1, "P" + String.valueOf(margin > 0 ? 1 : 2) + " " + getText(83), 88,
                                    16777215, 0);
                        }
                        def[26] |= 0x400;
                        break;
                    }
                    default:
                        break;
                }
                showMoney(4);
                layoutItems(def);
                break;
            }
            case 28:
                layoutItems(readShorts(7416, 94));
                break;
            case 29: {
                // Exit confirm shows message 15. The right soft key on screen 29 ends the MIDlet.
                short[] def = readShorts(7326, 38);
                def[12] = 15;
                layoutItems(def);
                break;
            }
            case 30:
                showMoney(5);
                layoutItems(readShorts(7868, 148));
                break;
            case 36: {
                // Hole info, shown from the in-game menu: stroke play shows the bonus, tournaments
                // text 156 + tournament, and challenges text 168 + type.
                short[] def = readShorts(7510, 32);
                switch (canvas.gameMode) {
                    case 0:
                        createText(0, 0, fillPlaceholder(getText(125), String.valueOf(bonus)), 88, 0, 0);
                        def[13] |= 0x400;
                        break;
                    case 1:
                        def[12] = (short) (156 + selectedTournament);
                        def[13] |= 0x400;
                        break;
                    case 2:
                        def[12] = (short) (168 + challengeData[100 + selectedChallenge]);
                        def[13] |= 0x400;
                        break;
                    default:
                        break;
                }
                layoutItems(def);
                break;
            }
            case 37: {
                // Intro for a tournament or challenge. The challenge version reads only the first
                // 61 shorts of the same table, so the later entries are not part of its layout.
                short[] def;
                if (canvas.gameMode == 1) {
                    def = readShorts(9488, 148);
                    createText(0, 0, getText(1) + " " + String.valueOf(selectedTournament + 1), 128, 16777215, 8);
                    short[] prizes = readShorts(9704, 48);
                    def[25] = (short) (156 + selectedTournament);
                    createText(0, 3, fillPlaceholder(getText(126), String.valueOf(prizes[selectedTournament << 1])), 72,
                            16777215, 0);
                    createText(0, 4, fillPlaceholder(getText(127),
                            String.valueOf(prizes[(selectedTournament << 1) + 1])), 72, 16777215, 0);
                    // List the rivals of the tournament
                    String rivals = getText(129) + " ";
                    int offset = 0;
                    for (int t = 0; t < 12; t++) {
                        byte rivalCount = stageDef[offset];
                        if (t == selectedTournament) {
                            for (int r = 0; r < rivalCount; r++) {
                                rivals = rivals + getText(232 + stageDef[offset + 1 + r]);
                                if (r != rivalCount - 1) {
                                    rivals = rivals + ", ";
                                }
                            }
                        }
                        offset += 2 + rivalCount + stageDef[offset + 1 + rivalCount];
                    }
                    createText(0, 2, rivals, 72, 16777215, 0);
                } else {
                    def = readShorts(9488, 122);
                    createText(0, 0, getText(31) + " " + String.valueOf(selectedChallenge + 1), 128, 16777215, 8);
                    def[25] = (short) (168 + challengeData[100 + selectedChallenge]);
                    createText(0, 2, fillPlaceholder(getText(126),
                            String.valueOf(readShorts(9752, 40)[selectedChallenge])), 72, 16777215, 0);
                    // The challenge intro hides the entries at def[29] and def[32].
                    def[29] |= 0x400;
                    def[32] |= 0x400;
                }
                showMoney(6);
                layoutItems(def);
                // updateGame runs at once. Its screen 37 branch cycles the rival portraits and
                // starts play on confirm.
                updateGame();
                break;
            }
            case 38: {
                short[] def = readShorts(7510, 32);
                // Hole info: the first entry becomes an image (type 5) that loads image 3. Flag
                // 0x10 on def[14] makes createText wrap the hole's text 248 + hole in quotes.
                def[10] = 5;
                def[12] = 3;
                def[14] |= 0x10;
                def[15] = (short) (248 + canvas.courseIndex[canvas.gameMode]);
                layoutItems(def);
                break;
            }
            case 39:
                // The levels are saved only on arrival from another screen. Re-entering 39 from
                // itself keeps the snapshot, so the left soft key can take back points only down
                // to the levels held before this session.
                if (previousScreen != 39) {
                    for (int i = 0; i < 4; i++) {
                        savedSkillLevels[i] = skillLevels[i];
                    }
                }
                updateGame();
                break;
            default:
                // Help pages from 43 on show two strings each, 136+2k and 137+2k, where k = id -
                // 43. Example: screen 45 shows 140 and 141. The soft keys move through pages up to
                // 48.
                if (screenId >= 43) {
                    short[] def = readShorts(7364, 52);
                    def[12] = (short) (136 + (screenId - 43 << 1));
                    def[25] = (short) (137 + (screenId - 43 << 1));
                    layoutItems(def);
                }
                break;
        }
    }

    /** Approximate distance for a course offset. */
    public final int distance(int dx, int dy) {
        // Returns 2.5 times the length of (dx,dy). Offsets inside ±2048 are squared directly.
        // Larger ones are divided by 8 first and the root multiplied back, since 5*isqrt*4 =
        // 20*isqrt of the eighths. Example: (3000,4000) gives 375 and 500; their squares sum to
        // 390625, and if isqrt returns 625 the result is 12500, the same as 5*5000/2.
        if (dx < 2048 && dx > -2048 && dy < 2048 && dy > -2048) {
            return 5 * GolfCanvas.isqrt(dx * dx + dy * dy) >> 1;
        }
        return 5 * GolfCanvas.isqrt((dx >> 3) * (dx >> 3) + (dy >> 3) * (dy >> 3)) << 2;
    }

    /** Format a distance in the selected units. */
    public final String formatDistance(int dx, int dy, boolean putt) {
        int dist = distance(dx, dy);
        String s;
        if ((options & 1) != 0) {
            // metric = dist*2925/8192, about 0.357 of dist. Example: 1000 gives 357, shown as 3
            // with string 29. Values under 100 are shown as "0." plus two digits, so 45 gives
            // "0.45". Values from 100 to 199 show the fixed string 30.
            int metric = dist * 2925 >> 13;
            if (metric < 100) {
                s = fillPlaceholder(getText(29), "0." + String.valueOf(metric / 10) + String.valueOf(metric % 10));
            } else if (metric < 200) {
                s = getText(30);
            } else {
                s = fillPlaceholder(getText(29), String.valueOf(metric / 100));
            }
        } else if (dist >= 1024 && !putt) {
            s = fillPlaceholder(getText(25), String.valueOf(dist >> 8));
        } else if (dist < 14) {
            s = getText(28);
        } else if (dist < 256) {
            s = fillPlaceholder(getText(27), String.valueOf(dist / 7));
        } else {
            s = fillPlaceholder(getText(26), String.valueOf(dist * 3 >> 8));
        }
        return s;
    }

    /** Draw the current screen. */
    public final void drawScreen(Graphics g) {
        // Nothing is drawn while paused.
        if (paused) {
            return;
        }
        // The lock covers only the check and the setting of drawing. It waits in 5 ms steps while
        // a tick or another draw runs. Loading screens 9 and 20 skip the wait, so they can be
        // drawn while the tick that entered them still has busy set.
        synchronized (this) {
            while ((busy || drawing) && screenId != 20 && screenId != 9) {
                try {
                    Thread.sleep(5L);
                } catch (Exception e) {}
            }
            drawing = true;
        }
        // All drawing is clipped to the 128×112 screen.
        g.setClip(0, 0, 128, 112);
        g.setFont(font);
        switch (screenId) {
            case 0:
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 112);
                // The splash text is centred: x 64 and y = (112 - height) / 2, because the shift
                // applies to the whole difference.
                items[0][0].paint(g, 64, 112 - items[0][0].getContentHeight() >> 1, 0);
                break;
            case 9:
            case 20:
                // The loading box is drawn only once item 0 holds text: a white box with a black
                // frame, centred horizontally along the bottom edge.
                if (items[0][0].mode != 0) {
                    int w = items[0][0].getContentWidth();
                    int h = items[0][0].getContentHeight();
                    g.setColor(16777215);
                    g.fillRect((128 - w >> 1) - 4, 112 - h - 2, w + 8, h);
                    g.setColor(0);
                    g.drawRect((128 - w >> 1) - 5, 112 - h - 3, w + 9, h + 1);
                    items[0][0].paint(g, 64, 112 - h - 1, 0);
                }
                break;
            case 10:
            case 12:
                // During aiming and flight only the canvas overlay is drawn; the items are not
                // painted.
                canvas.drawOverlay(g);
                break;
            case 11:
                canvas.drawOverlay(g);
                // From phase 1 on, the power needle is drawn at angle powerBoost*90/128 degrees,
                // so 128 power units equal 90°, with the meter's geometry centred at (66,83).
                if (aimPhase >= 1) {
                    // Power needle
                    int angle = canvas.powerBoost * 90 >> 7;
                    int len = 80 - 48 * (angle < 0 ? -angle : angle > 180 ? 360 - angle : angle) / 180;
                    int cos = canvas.cosDeg(angle);
                    int sin = canvas.sinDeg(angle);
                    int x1 = 66 - (cos * 30 >> 10);
                    int y1 = 83 + (sin * 22 >> 10);
                    int x2 = 66 - (cos * (256 - len) * 30 >> 18);
                    int y2 = 83 + (sin * (256 - len) * 22 >> 18);
                    g.setColor(0);
                    g.drawLine(x1, y1, x2, y2);
                    g.drawLine(x1 + 1, y1, x2 + 1, y2);
                    if (aimPhase >= 2) {
                        // Accuracy needle
                        int spinAngle = canvas.spin * 90 >> 7;
                        int spinLen = 80 - 48 * (spinAngle < 0 ? -spinAngle : spinAngle > 180 ? 360 - spinAngle : spinAngle)
                                / 180;
                        int spinCos = canvas.cosDeg(spinAngle);
                        int spinSin = canvas.sinDeg(spinAngle);
                        int x3 = 66 - (spinCos * 30 >> 10);
                        int y3 = 83 + (spinSin * 22 >> 10);
                        int x4 = 66 - (spinCos * (256 - spinLen) * 30 >> 18);
                        int y4 = 83 + (spinSin * (256 - spinLen) * 22 >> 18);
                        g.setColor(16777215);
                        g.drawLine(x3, y3, x4, y4);
                        g.drawLine(x3 + 1, y3, x4 + 1, y4);
                    }
                }
                break;
            case 13:
            case 15:
            case 16:
            case 24:
            case 36:
            case 38:
            case 42:
                // Dialogs on the course draw the overlay first, then the items on top.
                canvas.drawOverlay(g);
                drawItems(g);
                break;
            default:
                // Every other screen is a full-screen menu: one solid fill, then the layout's
                // items.
                g.setColor(2267426);
                g.fillRect(0, 0, 128, 112);
                drawItems(g);
                break;
        }
        // Clearing redrawNeeded here lets the next tick's handleInput act on the newly painted
        // layout.
        drawing = false;
        redrawNeeded = false;
    }

    /** Create the items of a layout definition and compute panel sizes. */
    public final void layoutItems(short[] def) {
        // A layout is a flat array of shorts. The low 4 bits of an entry's first short give its
        // type. On a panel, bits 4 to 7 give its kind, and 0x100 and 0x200 keep its width and
        // height. 0x400 on an item hides it. A panel (type 1) has 10 shorts: flags, centre x,
        // centre y, width, height, horizontal padding, vertical padding, content extent, a count
        // or pending scroll, and the scroll or selection.
        int textWidth = 0;
        int panel = 0;
        int firstItem = 0;
        int columns = 0;
        int maxWidth = 0;
        int height = 0;
        // Types 2, 4, 5, 6 and 7 take 3 shorts, type 3 takes 4 (the last is a target screen, or
        // -1), and type 8 takes 7. The array is stored and changed in place: sizes here, and
        // scroll values in handleInput.
        layout[0] = def;
        int pos = 0;
        int item = 0;
        // item advances for every non-panel entry, hidden or not. An item's index is therefore
        // fixed by its position in the table, which lets callers pre-fill items by index before
        // calling this.
        while (pos < layout[0].length) {
            short entry = layout[0][pos];
            switch (entry & 0xf) {
                case 1:
                    panel = pos;
                    columns = 0;
                    maxWidth = 0;
                    height = 0;
                    // textWidth is the panel width minus twice the horizontal padding. Example:
                    // width 100 with padding 4 gives 92.
                    textWidth = layout[0][pos + 3] - (layout[0][pos + 5] << 1);
                    firstItem = item;
                    pos += 10;
                    break;
                case 2:
                    // Items already filled (mode not 0) keep their content, and hidden entries get
                    // nothing. Text is black on kind 80 panels and white elsewhere. layout[pos+1]
                    // is passed as createText's flags, where 0x10 adds quotes and 8 gives upper
                    // case.
                    if (items[0][item].mode == 0 && (layout[0][pos] & 0x400) == 0) {
                        createText(0, item, getText(layout[0][pos + 2]), textWidth,
                                (layout[0][panel] & 0xf0) == 80 ? 0 : 16777215, layout[0][pos + 1]);
                    }
                    pos += 3;
                    break;
                case 3:
                    if (items[0][item].mode == 0 && (layout[0][pos] & 0x400) == 0) {
                        // Menu entries (type 3) are always white. handleInput reads their fourth
                        // short as the target screen.
                        createText(0, item, getText(layout[0][pos + 2]), textWidth, 16777215, layout[0][pos + 1]);
                    }
                    pos += 4;
                    break;
                case 4:
                    // A type 4 entry only takes up an item slot; anything pre-filled into it is
                    // kept.
                    pos += 3;
                    break;
                case 5:
                    if (items[0][item].mode == 0 && (layout[0][pos] & 0x400) == 0) {
                        items[0][item].loadImage(layout[0][pos + 2]);
                    }
                    pos += 3;
                    break;
                case 6:
                    if (items[0][item].mode == 0 && (layout[0][pos] & 0x400) == 0) {
                        // A type 6 item takes the panel's width. drawItems later moves the panel's
                        // clip area down 20 pixels below it.
                        items[0][item].setWidth(layout[0][panel + 3]);
                    }
                    pos += 3;
                    break;
                case 7:
                    if (items[0][item].mode == 0 && (layout[0][pos] & 0x400) == 0) {
                        // A type 7 entry is a player row: the id at pos+2 and the panel width.
                        // drawItems highlights these rows in kind 96 panels.
                        items[0][item].setPlayer(layout[0][pos + 2], layout[0][panel + 3]);
                    }
                    pos += 3;
                    break;
                case 8:
                    if (items[0][item].mode == 0 && (layout[0][pos] & 0x400) == 0) {
                        // A type 8 grid gets its two values, a 32-bit value joined from two shorts
                        // (high then low, each masked to 16 bits), and a final value.
                        items[0][item].setGrid(layout[0][pos + 2], layout[0][pos + 3],
                                ((layout[0][pos + 4] & 0xffff) << 16) + (layout[0][pos + 5] & 0xffff), layout[0][pos + 6]);
                    }
                    pos += 7;
                    break;
                default:
                    break;
            }
            // Only visible items add to the panel: the widest width is kept, kinds 48 and 96 count
            // columns, kind 48 keeps the tallest item, and other kinds add each height plus a
            // 1-pixel gap.
            if ((entry & 0xf) != 1) {
                if ((entry & 0x400) == 0) {
                    if (items[0][item].getContentWidth() > maxWidth) {
                        maxWidth = items[0][item].getContentWidth();
                    }
                    if ((layout[0][panel] & 0xf0) == 48 || (layout[0][panel] & 0xf0) == 96) {
                        columns++;
                    }
                    if ((layout[0][panel] & 0xf0) == 48) {
                        if (items[0][item].getContentHeight() > height) {
                            height = items[0][item].getContentHeight();
                        }
                    } else {
                        height += items[0][item].getContentHeight() + 1;
                    }
                }
                item++;
            }
            // Finish the panel at its end
            if (pos != layout[0].length && (layout[0][pos] & 0xf) != 1) {
                continue;
            }
            // The width shrinks to the content plus padding unless 0x100 is set; it never grows.
            if ((layout[0][panel] & 0x100) == 0 && maxWidth + (layout[0][panel + 5] << 1) < layout[0][panel + 3]) {
                layout[0][panel + 3] = (short) (maxWidth + (layout[0][panel + 5] << 1));
            }
            // Kind 48 pager: height = tallest item + 2 × vertical padding, and extent = columns ×
            // tallest. handleInput divides the extent by the inner height, so the page count
            // equals the column count. Example: 3 items of height 12 with padding 2 give height
            // 16, extent 36 and 36/12 = 3 pages.
            if ((layout[0][panel] & 0xf0) == 48) {
                layout[0][panel + 4] = (short) (height + (layout[0][panel + 6] << 1));
                layout[0][panel + 7] = (short) (columns * height);
            } else {
                // Other kinds: the extent is the sum of heights and gaps, and the height shrinks
                // to fit unless 0x200 is set. Example: heights 10 and 12 with padding 2 give
                // extent 24 and height 24 - 1 + 4 = 27. The extent then drops to 23 below.
                layout[0][panel + 7] = (short) height;
                if ((layout[0][panel] & 0x200) == 0) {
                    height += -1 + (layout[0][panel + 6] << 1);
                    if (height < layout[0][panel + 4]) {
                        layout[0][panel + 4] = (short) height;
                    }
                }
            }
            if ((layout[0][panel] & 0xf0) == 96) {
                // Kind 96 stores the count of visible entries in slot 8. The score screens bound
                // their row selection by it.
                layout[0][panel + 8] = (short) columns;
            }
            // Kind 32 wheel: the initial scroll is half the first item's height, which puts the
            // first item in the selection band. The continue skips the decrement below, so the
            // wrap period keeps the trailing gap and wrapped copies stay evenly spaced.
            if ((layout[0][panel] & 0xf0) == 32) {
                layout[0][panel + 9] = (short) (items[0][firstItem].getContentHeight() >> 1);
                continue;
            }
            if ((layout[0][panel] & 0xf0) != 48) {
                // Removes the trailing 1-pixel gap, so the extent measures the content exactly.
                layout[0][panel + 7]--;
            }
        }
    }

    /** Draw the panels and items of the current layout. */
    public final void drawItems(Graphics g) {
        // Border colours, from the outermost ring inward.
        int[] borderColors = {0, 11184810, 7829367, 0};
        int panel = 0;
        int selection = 0;
        int columnOffset = 0;
        int rowOffset = 0;
        int clipX = 0;
        int clipY = 0;
        short clipWidth = 0;
        int clipHeight = 0;
        // Walks the same entries as layoutItems and keeps the item index aligned with it. The clip
        // rectangle set at a panel header applies to every item that follows, up to the next
        // panel.
        if (layout[0] != null) {
            int pos = 0;
            int item = 0;
            while (true) {
                if (pos >= layout[0].length) {
                    return;
                }
                // Kind 64 panels have no frame and are not clipped.
                if ((layout[0][panel] & 0xf0) == 64) {
                    g.setClip(0, 0, 128, 112);
                } else {
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                switch (layout[0][pos] & 0xf) {
                    case 1: {
                        panel = pos;
                        selection = layout[0][pos + 9];
                        columnOffset = 0;
                        rowOffset = 0;
                        // The panel rectangle comes from its centre and size: left = x - w/2 and
                        // top = y - h/2.
                        clipX = layout[0][pos + 1] - (layout[0][pos + 3] >> 1);
                        int top = layout[0][pos + 2] - (layout[0][pos + 4] >> 1);
                        clipWidth = layout[0][pos + 3];
                        short panelHeight = layout[0][pos + 4];
                        if ((layout[0][pos] & 0xf0) != 64) {
                            int color = 0;
                            switch (layout[0][pos] & 0xf0) {
                                case 16:
                                    color = 2258756;
                                    break;
                                case 32:
                                    color = 2263091;
                                    break;
                                case 48:
                                    color = 3385907;
                                    break;
                                case 80:
                                    color = 16777215;
                                    break;
                                case 96:
                                    color = 2263091;
                                    break;
                                case 112:
                                    color = 21964;
                                    break;
                                default:
                                    break;
                            }
                            g.setClip(0, 0, 128, 112);
                            g.setColor(color);
                            // The body is filled inset by 2 pixels, then 2-pixel top and left
                            // bands use a darker shade. ((color & 0xf0f0f0) >> 4) * 13 takes each
                            // channel's top four bits times 13, at most 195, so no channel carries
                            // into the next; a channel of 0xFF becomes 195.
                            g.fillRect(clipX + 2, top + 2, clipWidth - 2, panelHeight - 2);
                            g.setColor(((color & 0xf0f0f0) >> 4) * 13);
                            g.fillRect(clipX, top, clipWidth, 2);
                            g.fillRect(clipX, top, 2, panelHeight);
                            g.drawLine(clipX + 2, top + 2, clipX + 2, top + 2);
                            switch (layout[0][pos] & 0xf0) {
                                case 16:
                                case 80:
                                case 112:
                                    // Scroll arrows
                                    g.setColor((layout[0][pos] & 0xf0) != 80 ? 16777215 : 0);
                                    // A down arrow shows when scroll plus inner height is less
                                    // than the extent, and an up arrow when scroll is not 0. Each
                                    // is a 5-pixel double chevron in the right corner. They are
                                    // white, or black on kind 80.
                                    if (layout[0][pos + 9] + layout[0][pos + 4] - (layout[0][pos + 6] << 1)
                                            < layout[0][pos + 7]) {
                                        for (int arrow = 0; arrow < 2; arrow++) {
                                            for (int x = 0; x < 5; x++) {
                                                int dy = x < 3 ? x : 4 - x;
                                                g.drawLine(clipX + clipWidth - 6 + x, top + panelHeight - 5 - arrow * 3 + dy,
                                                        clipX + clipWidth - 6 + x,
                                                        top + panelHeight - 5 - arrow * 3 + (dy >> 1));
                                            }
                                        }
                                    }
                                    if (layout[0][pos + 9] != 0) {
                                        for (int arrow = 0; arrow < 2; arrow++) {
                                            for (int x = 0; x < 5; x++) {
                                                int dy = x < 3 ? x : 4 - x;
                                                g.drawLine(clipX + clipWidth - 6 + x, top + 4 + arrow * 3 - dy,
                                                        clipX + clipWidth - 6 + x, top + 4 + arrow * 3 - (dy >> 1));
                                            }
                                        }
                                    }
                                    break;
                                case 48:
                                    // Left and right arrows
                                    g.setColor(16777215);
                                    // Pagers get left and right arrows at mid height, since their
                                    // content moves sideways.
                                    for (int y = 0; y < 9; y++) {
                                        int w = y < 5 ? y : 8 - y;
                                        g.drawLine(clipX + 6 - (w >> 1), top + (panelHeight >> 1) - 3 + y,
                                                clipX + 6 - w, top + (panelHeight >> 1) - 3 + y);
                                        g.drawLine(clipX + clipWidth - 7 + (w >> 1), top + (panelHeight >> 1) - 3 + y,
                                                clipX + clipWidth - 7 + w, top + (panelHeight >> 1) - 3 + y);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Four 1-pixel rings are drawn just outside the rectangle, using
                            // borderColors from the outer ring in.
                            for (int b = 0; b < 4; b++) {
                                g.setColor(borderColors[b]);
                                g.drawLine(clipX, top - 4 + b, clipX + clipWidth - 1, top - 4 + b);
                                g.drawLine(clipX - 4 + b, top, clipX - 4 + b, top + panelHeight - 1);
                                g.drawLine(clipX + clipWidth + b, top, clipX + clipWidth + b, top + panelHeight - 1);
                                g.drawLine(clipX, top + panelHeight + b, clipX + clipWidth - 1, top + panelHeight + b);
                            }
                            // Corners
                            g.setClip(clipX - 4, top - 4, 7, 7);
                            g.drawImage(cornerImage, clipX - 4, top - 4, Graphics.TOP | Graphics.LEFT);
                            g.setClip(clipX + clipWidth - 3, top - 4, 7, 7);
                            g.drawImage(cornerImage, clipX + clipWidth - 10, top - 4, Graphics.TOP | Graphics.LEFT);
                            g.setClip(clipX - 4, top + panelHeight - 3, 7, 7);
                            g.drawImage(cornerImage, clipX - 4, top + panelHeight - 10, Graphics.TOP | Graphics.LEFT);
                            g.setClip(clipX + clipWidth - 3, top + panelHeight - 3, 7, 7);
                            g.drawImage(cornerImage, clipX + clipWidth - 10, top + panelHeight - 10, Graphics.TOP | Graphics.LEFT);
                        }
                        // Items are clipped to the inner area: the vertical padding is trimmed at
                        // top and bottom, and the full panel width is kept.
                        clipY = top + layout[0][pos + 6];
                        clipHeight = panelHeight - (layout[0][pos + 6] << 1);
                        pos += 10;
                        continue;
                    }
                    default: {
                        boolean highlighted = false;
                        int x = columnOffset;
                        int y = rowOffset;
                        if ((layout[0][pos] & 0x400) == 0) {
                            switch (layout[0][panel] & 0xf0) {
                                case 16:
                                case 80:
                                case 112:
                                    // Scroll lists move their items up by the scroll value.
                                    // Content shorter than the area is centred vertically.
                                    y -= layout[0][panel + 9];
                                    if (clipHeight > layout[0][panel + 7]) {
                                        y += clipHeight - layout[0][panel + 7] >> 1;
                                    }
                                    break;
                                case 32:
                                    // A wheel item is highlighted when the scroll value falls
                                    // inside its band (height plus gap). y is measured from half
                                    // the panel height. The highlight bar is drawn three times,
                                    // one extent apart, to cover the wrapped copies.
                                    highlighted = layout[0][panel + 9] >= rowOffset
                                            && layout[0][panel + 9] < rowOffset + 1 + items[0][item].getContentHeight();
                                    y += (layout[0][panel + 4] >> 1) - layout[0][panel + 9];
                                    if (highlighted) {
                                        g.setColor(3385924);
                                        g.fillRect(x + clipX, y + clipY - layout[0][panel + 7], layout[0][panel + 3],
                                                items[0][item].getContentHeight());
                                        g.fillRect(x + clipX, y + clipY, layout[0][panel + 3],
                                                items[0][item].getContentHeight());
                                        g.fillRect(x + clipX, y + clipY + layout[0][panel + 7], layout[0][panel + 3],
                                                items[0][item].getContentHeight());
                                    }
                                    break;
                                case 48:
                                    // A pager shifts x by width × scroll/256. Example: scroll 384
                                    // with width 100 moves left 150, one and a half pages.
                                    x -= layout[0][panel + 3] * layout[0][panel + 9] >> 8;
                                    y += clipHeight - items[0][item].getContentHeight() >> 1;
                                    break;
                                case 96:
                                    // In kind 96 panels, player rows scroll in proportion to the
                                    // selection once there are more than 2 rows. selection counts
                                    // down across the player rows, so exactly the selection-th row
                                    // is highlighted.
                                    if ((layout[0][pos] & 0xf) == 7) {
                                        if (layout[0][panel + 8] > 2) {
                                            int visible = layout[0][panel + 4] - 21;
                                            y -= (layout[0][panel + 7] - 21 - visible) * layout[0][panel + 9]
                                                    / (layout[0][panel + 8] - 2);
                                        }
                                        items[0][item].highlighted = selection-- == 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        switch (layout[0][pos] & 0xf) {
                            case 2:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                if ((layout[0][pos] & 0x400) == 0) {
                                    // Items wholly outside the clip are skipped. rowOffset
                                    // advances only for visible entries, by height + 1.
                                    if (y > -items[0][item].getContentHeight() && y < clipHeight) {
                                        items[0][item].paint(g, x + clipX, y + clipY, clipWidth);
                                    }
                                    rowOffset += items[0][item].getContentHeight() + 1;
                                }
                                // A type 6 entry moves the clip area down 20 pixels and pulls
                                // rowOffset back by 20, so the items after it are placed relative
                                // to the smaller area below.
                                if ((layout[0][pos] & 0xf) == 6) {
                                    clipY += 20;
                                    clipHeight -= 20;
                                    rowOffset -= 20;
                                }
                                pos += 3;
                                break;
                            case 3:
                                if ((layout[0][pos] & 0x400) == 0) {
                                    // A menu entry is black while highlighted and white otherwise.
                                    items[0][item].color = highlighted ? 0 : 16777215;
                                    if ((layout[0][panel] & 0xf0) == 32) {
                                        // Wrapping vertical list
                                        if (y > -items[0][item].getContentHeight() && y < clipHeight) {
                                            items[0][item].paint(g, x + clipX, y + clipY, clipWidth);
                                        }
                                        // The wheel also draws each item one extent above and one
                                        // below, so the list wraps around with no gap.
                                        int above = y - layout[0][panel + 7];
                                        if (above > -items[0][item].getContentHeight() && above < clipHeight) {
                                            items[0][item].paint(g, x + clipX, above + clipY, clipWidth);
                                        }
                                        int below = above + (layout[0][panel + 7] << 1);
                                        if (below > -items[0][item].getContentHeight() && below < clipHeight) {
                                            items[0][item].paint(g, x + clipX, below + clipY, clipWidth);
                                        }
                                        rowOffset += items[0][item].getContentHeight() + 1;
                                    } else {
                                        // Wrapping horizontal list
                                        int pages = layout[0][panel + 7]
                                                / (layout[0][panel + 4] - (layout[0][panel + 6] << 1));
                                        if (x > -layout[0][panel + 3] && x < clipWidth) {
                                            items[0][item].paint(g, x + clipX, y + clipY, clipWidth);
                                        }
                                        int wrapped = x + layout[0][panel + 3] * pages;
                                        if (wrapped > -layout[0][panel + 3] && wrapped < clipWidth) {
                                            items[0][item].paint(g, wrapped + clipX, y + clipY, clipWidth);
                                        }
                                        columnOffset += layout[0][panel + 3];
                                    }
                                }
                                pos += 4;
                                break;
                            case 8:
                                if ((layout[0][pos] & 0x400) == 0) {
                                    if (y > -items[0][item].getContentHeight() && y < clipHeight) {
                                        items[0][item].paint(g, x + clipX, y + clipY, clipWidth);
                                    }
                                    rowOffset += items[0][item].getContentHeight() + 1;
                                }
                                pos += 7;
                                break;
                            default:
                                break;
                        }
                        item++;
                        continue;
                    }
                }
            }
        }
    }

    /** Handle menu keys on the current layout; returns the chosen item or -1. */
    public final int handleInput() {
        // Walks the layout with the same item counting as layoutItems. It updates each panel's
        // scroll state and returns the chosen item index. An entry that has a target screen
        // switches to that screen directly.
        int chosen = -1;
        int item = 0;
        int pos = 0;
        while (layout[0] != null && pos < layout[0].length) {
            switch (layout[0][pos] & 0xf) {
                case 1:
                    switch (layout[0][pos] & 0xf0) {
                        case 16:
                        case 80:
                        case 112:
                            // Kinds 16, 80 and 112 scroll by 3/4 of the inner height (an inner
                            // height of 40 scrolls 30) while there is more content in that
                            // direction. The key is consumed, so only one panel reacts to it.
                            if (keyPressed[8] && layout[0][pos + 9] + layout[0][pos + 4] - (layout[0][pos + 6] << 1)
                                    < layout[0][pos + 7]) {
                                layout[0][pos + 9] = (short) (layout[0][pos + 9]
                                        + ((layout[0][pos + 4] - (layout[0][pos + 6] << 1)) * 3 >> 2));
                                keyPressed[8] = false;
                                break;
                            }
                            if (keyPressed[2] && layout[0][pos + 9] != 0) {
                                layout[0][pos + 9] = (short) (layout[0][pos + 9]
                                        - ((layout[0][pos + 4] - (layout[0][pos + 6] << 1)) * 3 >> 2));
                                keyPressed[2] = false;
                            }
                            break;
                        case 32: {
                            // Scroll animation in progress
                            if (layout[0][pos + 8] != 0) {
                                // A wheel that is still moving has its pending offset in slot 8,
                                // consumed at most 4 pixels per call, with the scroll wrapping
                                // modulo the extent. Example: 12 pending moves 4, 4, 4. No
                                // selection is made while it moves.
                                short step = layout[0][pos + 8];
                                if (step < -4) {
                                    step = -4;
                                } else if (step > 4) {
                                    step = 4;
                                }
                                layout[0][pos + 8] -= step;
                                layout[0][pos + 9] = (short) ((layout[0][pos + 9] + layout[0][pos + 7] + step)
                                        % layout[0][pos + 7]);
                                break;
                            }
                            int selectedEntry = -1;
                            int offset = 0;
                            int current = item;
                            int before = -1;
                            int selectedItem = -1;
                            int after = -1;
                            int first = -1;
                            int last = item;
                            int scan = pos + 10;
                            // Otherwise the loop scans the run of type 3 entries right after the
                            // header. It finds the entry whose band contains the scroll value, its
                            // neighbours, and the first and last visible entries.
                            while (true) {
                                if (scan >= layout[0].length) {
                                    if (selectedEntry != -1) {
                                        if (keyPressed[8]) {
                                            // Moving down queues the distance from the selected
                                            // item's centre to the next one's, wrapping from the
                                            // last to the first. Example: two items of height 11
                                            // queue (12>>1) + 1 + (11>>1) = 12.
                                            if (selectedItem == last) {
                                                after = first;
                                            }
                                            layout[0][pos + 8] = (short) ((items[0][selectedItem].getContentHeight() + 1 >> 1)
                                                    + 1 + (items[0][after].getContentHeight() >> 1));
                                        } else if (keyPressed[2]) {
                                            if (selectedItem == first) {
                                                before = last;
                                            }
                                            layout[0][pos + 8] = (short) -((items[0][before].getContentHeight() + 1 >> 1)
                                                    + 1 + (items[0][selectedItem].getContentHeight() >> 1));
                                        }
                                        // Confirm on an entry with a target switches screens. pos
                                        // jumps to the end because layout[0] has been replaced. An
                                        // entry without a target returns its item index.
                                        if (keyPressed[5]) {
                                            if (layout[0][selectedEntry + 3] != -1) {
                                                setScreen(layout[0][selectedEntry + 3]);
                                                pos = layout[0] == null ? 0 : layout[0].length;
                                            } else {
                                                chosen = selectedItem;
                                            }
                                        }
                                    }
                                    break;
                                }
                                switch (layout[0][scan] & 0xf) {
                                    case 3:
                                        if ((layout[0][scan] & 0x400) == 0) {
                                            if (selectedEntry == -1 && layout[0][pos + 9] >= offset
                                                    && layout[0][pos + 9] < offset + 1
                                                    + items[0][current].getContentHeight()) {
                                                selectedEntry = scan;
                                                selectedItem = current;
                                            }
                                            offset += items[0][current].getContentHeight() + 1;
                                            if (selectedItem == -1) {
                                                before = current;
                                            } else if (selectedItem != current && after == -1) {
                                                after = current;
                                            }
                                            last = current;
                                            if (first == -1) {
                                                first = current;
                                            }
                                        }
                                        scan += 4;
                                        current++;
                                        continue;
                                    default:
                                        scan = layout[0].length;
                                        continue;
                                }
                            }
                            break;
                        }
                        case 48: {
                            // The page count is the extent divided by the inner height, which
                            // equals the column count set in layoutItems.
                            int pages = layout[0][pos + 7] / (layout[0][pos + 4] - (layout[0][pos + 6] << 1));
                            // Scroll animation in progress
                            if (layout[0][pos + 8] != 0) {
                                // A page is 256 units and moves at most 64 per call, so one page
                                // takes four calls. The scroll wraps modulo pages × 256. Example:
                                // 3 pages at scroll 0 with key 4 go through 704, 640 and 576 to
                                // 512, the last page.
                                short step = layout[0][pos + 8];
                                if (step < -64) {
                                    step = -64;
                                } else if (step > 64) {
                                    step = 64;
                                }
                                layout[0][pos + 8] -= step;
                                layout[0][pos + 9] = (short) ((layout[0][pos + 9] + (pages << 8) + step) % (pages << 8));
                                break;
                            }
                            // Keys 4 and 6 start a one-page move. These keys are not consumed
                            // here.
                            if (keyPressed[4]) {
                                layout[0][pos + 8] = -256;
                            } else if (keyPressed[6]) {
                                layout[0][pos + 8] = 256;
                            }
                            // Confirm is checked only when nothing is moving. The entry whose
                            // offset equals the scroll value exactly is chosen, with each visible
                            // entry taking 256 units.
                            if (keyPressed[5]) {
                                int selectedEntry = -1;
                                int offset = 0;
                                int selectedItem = item;
                                int current = item;
                                int scan = pos + 10;
                                while (true) {
                                    if (scan >= layout[0].length) {
                                        if (selectedEntry != -1) {
                                            if (layout[0][selectedEntry + 3] != -1) {
                                                setScreen(layout[0][selectedEntry + 3]);
                                                pos = layout[0] == null ? 0 : layout[0].length;
                                                break;
                                            }
                                            chosen = selectedItem;
                                        }
                                        break;
                                    }
                                    switch (layout[0][scan] & 0xf) {
                                        case 3:
                                            if ((layout[0][scan] & 0x400) == 0) {
                                                if (selectedEntry == -1 && layout[0][pos + 9] == offset) {
                                                    selectedEntry = scan;
                                                    selectedItem = current;
                                                }
                                                offset += 256;
                                            }
                                            scan += 4;
                                            current++;
                                            continue;
                                        default:
                                            scan = layout[0].length;
                                            continue;
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    pos += 10;
                    continue;
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                    pos += 3;
                    item++;
                    continue;
                case 3:
                    pos += 4;
                    item++;
                    continue;
                case 8:
                    pos += 7;
                    continue;
                default:
                    continue;
            }
        }
        return chosen;
    }

    /** Remove the layout and reset all items of a page. */
    public final void clearItems(int page) {
        // Mode 0 marks an item free for layoutItems to fill. Images and text arrays are dropped so
        // they can be collected.
        layout[page] = null;
        for (int i = 0; i < 32; i++) {
            items[page][i].mode = 0;
            items[page][i].image = null;
            items[page][i].chars = null;
            items[page][i].charOffsets = null;
            items[page][i].lineWidths = null;
        }
    }

    /** Create a meter image with the given number of filled segments. */
    public final Image createMeter(int level, int background) {
        // Builds a 72×8 strip of ten 7-pixel cells. A filled cell shows meterImage from its left
        // edge. An empty cell clips to its 6×6 interior and shifts the image 7 pixels left, so the
        // next 7-pixel part of the image shows. Level 3 fills three cells, and any level of 10 or
        // more fills all of them.
        Image image = createBlankImage(72, 8);
        Graphics g = image.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 72, 8);
        for (int i = 0; i < 10; i++) {
            if (i < level) {
                g.setClip(i * 7, 0, 8, 8);
                g.drawImage(meterImage, i * 7, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(i * 7 + 1, 1, 6, 6);
                g.drawImage(meterImage, i * 7 - 7, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        return image;
    }

    /** Create a PNG image from the data blocks with its palette replaced; the chunk CRC is recomputed. */
    public final Image createRecoloredImage(int offset, int length, int[] palette) {
        // Uses the same offset mapping as readBytes, and works on a copy so the block is left
        // unchanged.
        byte[] block;
        int start;
        if (offset >= 13819) {
            block = levelData[2];
            start = offset - 13819;
        } else if (offset >= 6860) {
            block = levelData[1];
            start = offset - 6860;
        } else {
            block = levelData[0];
            start = offset;
        }
        byte[] png = new byte[length];
        System.arraycopy(block, start, png, 0, length);
        int chunkLength;
        // PNG chunks start after the 8-byte signature. Each has a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC, so the next chunk starts length + 12 bytes on.
        for (int chunk = 8; chunk < length; chunk += chunkLength + 12) {
            chunkLength = ((png[chunk] & 0xff) << 24) + ((png[chunk + 1] & 0xff) << 16) + ((png[chunk + 2] & 0xff) << 8)
                    + (png[chunk + 3] & 0xff);
            // PLTE chunk
            if (png[chunk + 4] == 80 && png[chunk + 5] == 76 && png[chunk + 6] == 84 && png[chunk + 7] == 69) {
                // Replaces up to palette.length entries, stopping at the chunk's size. Each entry
                // is 3 bytes, red, green and blue, from the low 24 bits of the int.
                for (int c = 0; c < palette.length && c * 3 < chunkLength; c++) {
                    png[chunk + 8 + c * 3] = (byte) (palette[c] >> 16);
                    png[chunk + 9 + c * 3] = (byte) (palette[c] >> 8);
                    png[chunk + 10 + c * 3] = (byte) palette[c];
                }
                // PNG checks each chunk with a CRC-32 over its type and data. This computes it bit
                // by bit: start with all ones, use the reflected polynomial 0xEDB88320, complement
                // the result at the end, and store it big-endian after the data.
                int crc = -1;
                for (int b = chunk + 4; b < chunk + chunkLength + 8; b++) {
                    int value = (crc ^ png[b]) & 0xff;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((value & 1) == 1) {
                            value = 0xedb88320 ^ value >>> 1;
                        } else {
                            value >>>= 1;
                        }
                    }
                    crc = value ^ crc >>> 8;
                }
                int sum = ~crc;
                png[chunk + chunkLength + 8] = (byte) (sum >> 24);
                png[chunk + chunkLength + 9] = (byte) (sum >> 16);
                png[chunk + chunkLength + 10] = (byte) (sum >> 8);
                png[chunk + chunkLength + 11] = (byte) sum;
            }
        }
        return Image.createImage(png, 0, length);
    }

    /** Create an image from the data blocks. */
    public final Image createImage(int offset, int length) {
        // Same offset mapping as readBytes. The image's bytes must all lie inside one block.
        if (offset >= 13819) {
            return Image.createImage(levelData[2], offset - 13819, length);
        }
        if (offset >= 6860) {
            return Image.createImage(levelData[1], offset - 6860, length);
        }
        return Image.createImage(levelData[0], offset, length);
    }

    /** Copy bytes from the data blocks. */
    public final byte[] readBytes(int offset, int length) {
        // The range must fit inside one block; a copy cannot cross from one block into the next.
        byte[] data = new byte[length];
        if (offset >= 13819) {
            System.arraycopy(levelData[2], offset - 13819, data, 0, length);
        } else if (offset >= 6860) {
            System.arraycopy(levelData[1], offset - 6860, data, 0, length);
        } else {
            System.arraycopy(levelData[0], offset, data, 0, length);
        }
        return data;
    }

    /** Read big-endian shorts from the data blocks. */
    public final short[] readShorts(int offset, int length) {
        // length is in bytes and must be even. Shorts are big-endian: bytes 0x01 and 0x2C give
        // 300.
        byte[] data = readBytes(offset, length);
        short[] values = new short[length >> 1];
        for (int i = 0; i < length; i += 2) {
            values[i >> 1] = (short) (((data[i] & 0xff) << 8) + (data[i + 1] & 0xff));
        }
        return values;
    }

    /** Read big-endian ints from the data blocks. */
    public final int[] readInts(int offset, int length) {
        // length is in bytes and must be a multiple of 4. Each group of four bytes forms one
        // big-endian int.
        byte[] data = readBytes(offset, length);
        int[] values = new int[length >> 2];
        for (int i = 0; i < length; i += 4) {
            values[i >> 2] = ((data[i] & 0xff) << 24) + ((data[i + 1] & 0xff) << 16) + ((data[i + 2] & 0xff) << 8)
                    + (data[i + 3] & 0xff);
        }
        return values;
    }

    /** Set up a text item, wrapping the text to the given width. Flag 0x10 adds quotes, flag 8 upper-cases. */
    public final PanelView createText(int page, int index, String text, int width, int color, int flags) {
        if ((flags & 0x10) != 0) {
            text = "\"" + text + "\"";
        }
        PanelView view;
        // Page -1 builds a new item that is not in the items grid. Any other page reuses
        // items[page][index] and overwrites its content.
        if (page == -1) {
            view = new PanelView(this);
        } else {
            view = items[page][index];
        }
        view.mode = 2;
        view.color = color;
        view.chars = text.toCharArray();
        // Only the ASCII letters a to z are upper-cased; every other character is left as it is.
        if ((flags & 8) != 0) {
            for (int c = 0; c < view.chars.length; c++) {
                if (view.chars[c] >= 'a' && view.chars[c] <= 'z') {
                    view.chars[c] -= 32;
                }
            }
        }
        int line = -1;
        int wordWidth = 0;
        int spaceWidth = font.charWidth(' ');
        int length = view.chars.length;
        // breaks is sized from the total width × 3 / width + 3, an upper bound on the number of
        // lines. width must be positive, since it is the divisor.
        int[] breaks = new int[font.charsWidth(view.chars, 0, view.chars.length) * 3 / width + 3];
        int[] widths = new int[breaks.length - 1];
        // breaks[0] is -1, so every line starts one past the previous break. A break is the index
        // of the space that ends a line, or the text length for the last line.
        breaks[0] = -1;
        for (int c = 0; c < length; c++) {
            if (view.chars[c] != ' ') {
                wordWidth += font.charWidth(view.chars[c]);
            }
            if (c == length - 1 || view.chars[c] == ' ') {
                if (line != -1 && widths[line] + wordWidth + spaceWidth <= width) {
                    widths[line] += spaceWidth;
                } else {
                    line++;
                }
                widths[line] += wordWidth;
                breaks[line + 1] = c == length - 1 ? c + 1 : c;
                wordWidth = 0;
            }
        }
        // Empty text leaves line at -1, giving charOffsets {-1}, no line widths and a width of 0.
        view.charOffsets = new int[line + 2];
        for (int i = 0; i < line + 2; i++) {
            view.charOffsets[i] = breaks[i];
        }
        view.lineWidths = new int[line + 1];
        for (int i = 0; i < line + 1; i++) {
            view.lineWidths[i] = widths[i];
        }
        // The item's width is its widest line.
        view.width = 0;
        for (int i = 0; i < view.lineWidths.length; i++) {
            if (view.width < view.lineWidths[i]) {
                view.width = view.lineWidths[i];
            }
        }
        return view;
    }

    public final Image createBlankImage(int width, int height) {
        // MIDP's createImage(width, height) returns a mutable white image. Meters and the swing
        // meter are drawn into these buffers.
        return Image.createImage(width, height);
    }

    /** Replace the "%N" placeholder of a text with a value. */
    public final String fillPlaceholder(String text, String value) {
        // Fills only the first "%N". The text must contain it; otherwise indexOf gives -1 and
        // substring(0,-1) throws. The tail is added only when %N is not at the end. Example: "Hole
        // %N" with "7" gives "Hole 7".
        int index = text.indexOf("%N");
        String result = text.substring(0, index) + value;
        if (index != text.length() - 2) {
            result = result + text.substring(index + 2);
        }
        return result;
    }

    /** Update the game. */
    public final void updateGame() {
        // The paused flag follows the canvas: if the canvas is hidden, the game pauses, which may
        // request the menu; if it is shown while paused, the game restarts. A paused tick does
        // nothing more.
        if (!paused) {
            if (!canvas.isShown()) {
                pauseApp();
            }
        } else if (canvas.isShown()) {
            startApp();
        }
        if (paused) {
            return;
        }

        // Wait until drawing has finished
        synchronized (this) {
            while ((busy || drawing) && !redrawNeeded) {
                try {
                    Thread.sleep(5L);
                } catch (Exception e) {}
            }

            busy = true;
        }
        // Counts the ticks since setScreen last reset the count. Many screens use it to time
        // themselves.
        stateTicks++;
        // Soft keys
        if (canvas.leftSoftPressed || canvas.rightSoftPressed) {
            if (canvas.rightSoftPressed) {
                switch (screenId) {
                    case 8: {
                        // Custom hole pick: the mask is rebuilt from layout slots 30 and 31, the
                        // grid's 32-bit value. An empty pick is ignored. Each picked hole gets
                        // mask 1 and its scores cleared, and player 2's row is also cleared in
                        // match play.
                        int mask = ((layout[0][30] & 0xFFFF) << 16) + (layout[0][31] & 0xFFFF);
                        if (mask != 0) {
                            for (int i = 0; i < 18; i++) {
                                holeMask[canvas.gameMode * 18 + i] = (mask & 1 << i) != 0 ? (byte) 1 : (byte) 0;
                                scores[canvas.gameMode * 18 + i] = 0;
                                if (canvas.gameMode == 3) {
                                    scores[(canvas.gameMode + 1) * 18 + i] = 0;
                                }
                            }
                            setScreen(9);
                        }
                        break;
                    }
                    case 16:
                        // Replay the shot from where it was taken
                        canvas.ballX[canvas.gameMode] = canvas.startX[canvas.gameMode];
                        canvas.ballY[canvas.gameMode] = canvas.startY[canvas.gameMode];
                        canvas.swingFrame = 0;
                        canvas.chooseShot();
                        setScreen(10);
                        break;
                    case 17:
                        // Abandoning sets the course index to -1, so the mode starts fresh next
                        // time.
                        canvas.courseIndex[canvas.gameMode] = -1;
                        saveNeeded = true;
                        setScreen(5);
                        break;
                    case 18:
                        resetGame();
                        saveNeeded = true;
                        setScreen(3);
                        break;
                    case 23:
                        canvas.courseIndex[canvas.gameMode] = -1;
                        saveNeeded = true;
                        setScreen(3);
                        break;
                    case 27:
                        setScreen(3);
                        break;
                    case 29:
                        // End the MIDlet. The method returns at once because the timer has just
                        // been cancelled.
                        destroyApp(true);
                        return;
                    case 31:
                    case 32:
                        // Buy or select a ball or club set
                        if (layout[0][21] == 0) {
                            boolean updated = false;
                            int choice = layout[0][22] >> 8;
                            switch (screenId) {
                                case 31:
                                    if (ballIndex != choice) {
                                        if ((ballsBought & 1 << choice) != 0) {
                                            ballIndex = (byte) choice;
                                            updated = true;
                                            break;
                                        }
                                        if (money >= canvas.ballStats[choice * 3 + 2]) {
                                            money -= canvas.ballStats[choice * 3 + 2];
                                            ballsBought |= 1 << choice;
                                            ballIndex = (byte) choice;
                                            updated = true;
                                        }
                                    }
                                    break;
                                case 32:
                                    if (clubIndex != choice) {
                                        if ((clubsBought & 1 << choice) != 0) {
                                            clubIndex = (byte) choice;
                                            updated = true;
                                            break;
                                        }
                                        if (money >= canvas.clubStats[choice * 3 + 2]) {
                                            money -= canvas.clubStats[choice * 3 + 2];
                                            clubsBought |= 1 << choice;
                                            clubIndex = (byte) choice;
                                            updated = true;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (updated) {
                                saveNeeded = true;
                                // After a change, the scroll is pulled back one unit and one unit
                                // of motion is queued. The next handleInput brings it back to the
                                // same page, since (s-1+P+1) mod P = s. The value then differs
                                // from the one read before handleInput, so the page is rebuilt
                                // with the new state.
                                layout[0][22]--;
                                layout[0][21]++;
                            }
                        }
                        break;
                    case 33:
                        // Buy a hole
                        if (layout[0][41] == 0) {
                            int hole = layout[0][42] >> 8;
                            // Holes cost 25 each and can be bought only once. Here the pager
                            // header is at 33 (slots 41 and 42), and the same pull-back-and-queue
                            // step rebuilds the page.
                            if (money >= 25 && (holesBought & 1 << hole) == 0) {
                                money -= 25;
                                holesBought |= 1 << hole;
                                saveNeeded = true;
                                layout[0][42]--;
                                layout[0][41]++;
                            }
                        }
                        break;
                    case 39:
                        // Assign a skill point
                        if (layout[0][21] == 0) {
                            int skill = layout[0][22] >> 8;
                            // With no points left, confirm saves and returns to the main menu.
                            // Each skill is capped at 9.
                            if (skillPoints == 0) {
                                saveNeeded = true;
                                setScreen(3);
                                break;
                            }
                            if (skillLevels[skill] != 9) {
                                skillLevels[skill]++;
                                skillPoints--;
                                layout[0][22]--;
                                layout[0][21]++;
                            }
                        }
                        break;
                    default:
                        if (screenId >= 43) {
                            // Next page
                            setScreen(screenId == 48 ? 3 : screenId + 1);
                            break;
                        }
                        // On other screens the right soft key acts as confirm for this tick's
                        // handleInput.
                        keyPressed[5] = true;
                        break;
                }
                canvas.rightSoftPressed = false;
            } else if (canvas.leftSoftPressed) {
                switch (screenId) {
                    // The left soft key is mostly "back". On the main menu it opens the exit
                    // confirm.
                    case 3:
                        setScreen(29);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 28:
                    case 29:
                        setScreen(3);
                        busy = false;
                        break;
                    case 7:
                    case 22:
                    case 35:
                        setScreen(5);
                        busy = false;
                        break;
                    case 8:
                        setScreen(7);
                        busy = false;
                        break;
                    case 10:
                        setScreen(13);
                        break;
                    case 11:
                    case 13:
                        setScreen(10);
                        busy = false;
                        break;
                    case 14:
                        // If the scorecard was opened from the flight menu 42, flight resumes
                        // without setScreen, so stateTicks and the swing frames carry on where
                        // they stopped.
                        if (previousScreen == 42) {
                            clearItems(0);
                            screenId = 12;
                            break;
                        }
                        setScreen(10);
                        break;
                    case 16:
                        // Play from the last safe position
                        canvas.ballX[canvas.gameMode] = canvas.lastSafeX[canvas.gameMode];
                        canvas.ballY[canvas.gameMode] = canvas.lastSafeY[canvas.gameMode];
                        canvas.swingFrame = 0;
                        canvas.lieQuality[canvas.gameMode] = 100;
                        canvas.chooseShot();
                        setScreen(10);
                        break;
                    case 17:
                        setScreen(22);
                        busy = false;
                        break;
                    case 18:
                        setScreen(4);
                        busy = false;
                        break;
                    case 21:
                    case 30:
                    case 34:
                        setScreen(6);
                        busy = false;
                        break;
                    case 23:
                        // Cancelling the quit confirm returns to the screen it came from.
                        setScreen(previousScreen);
                        break;
                    case 31:
                    case 32:
                    case 33:
                        setScreen(30);
                        busy = false;
                        break;
                    case 37:
                        setScreen(35);
                        busy = false;
                        break;
                    case 39:
                        // Take back a skill point assigned in this session
                        if (layout[0][21] == 0) {
                            int skill = layout[0][22] >> 8;
                            if (skillLevels[skill] != savedSkillLevels[skill]) {
                                skillLevels[skill]--;
                                skillPoints++;
                                layout[0][22]--;
                                layout[0][21]++;
                            }
                        }
                        break;
                    case 42:
                        clearItems(0);
                        screenId = 12;
                        break;
                    default:
                        if (screenId >= 43) {
                            // Previous page
                            setScreen(screenId == 43 ? 3 : screenId - 1);
                        }
                        break;
                }
                canvas.leftSoftPressed = false;
            }
            if (!busy) {
                canvas.updateMenus();
                return;
            }
        }

        int selected = -1;
        // Screens that call handleInput themselves are left out, so their keys are not handled
        // twice. handleInput is also skipped until the new layout has been painted, because
        // drawScreen clears redrawNeeded.
        if (screenId != 21 && screenId != 31 && screenId != 32 && screenId != 33 && screenId != 34 && screenId != 8
                && screenId != 35 && screenId != 39 && screenId != 22 && layout[0] != null && !redrawNeeded) {
            selected = handleInput();
        }
        switch (screenId) {
            case 0:
                // Assets load only after the splash has been up for five ticks. Screen 1 then
                // shows the logo.
                if (stateTicks > 5) {
                    loadAssets();
                    setScreen(1);
                }
                break;
            case 1:
                // The logo stays for 50 ticks or until any key is pressed.
                if (stateTicks > 50 || consumeKeys()) {
                    setScreen(3);
                }
                break;
            case 4:
                // Item 1 toggles units and item 2 toggles sound. The screen is rebuilt, and slot
                // 22 is restored so the menu keeps its position.
                if (selected != -1) {
                    switch (selected) {
                        case 1:
                            if ((options & 1) == 0) {
                                options = (byte) (options | 1);
                            } else {
                                options = (byte) (options & ~1);
                            }
                            break;
                        case 2:
                            if ((options & 2) == 0) {
                                options = (byte) (options | 2);
                            } else {
                                options = (byte) (options & ~2);
                            }
                            break;
                        default:
                            break;
                    }
                    saveNeeded = true;
                    short scroll = layout[0][22];
                    setScreen(4);
                    layout[0][22] = scroll;
                }
                break;
            case 5:
                if (selected != -1) {
                    // Items 1 to 4 map to modes 0 to 3. A mode whose course index is not -1
                    // resumes through the summary screen 22.
                    canvas.gameMode = (byte) (selected - 1);
                    if (canvas.courseIndex[canvas.gameMode] != -1) {
                        // Game in progress
                        setScreen(22);
                        break;
                    }
                    canvas.clubType[canvas.gameMode] = clubIndex;
                    canvas.ballType[canvas.gameMode] = ballIndex;
                    if (canvas.gameMode == 0) {
                        bonus = 0;
                    } else if (canvas.gameMode == 2) {
                        retries = 0;
                    }
                    switch (canvas.gameMode) {
                        case 0:
                        case 3:
                            setScreen(7);
                            break;
                        case 1:
                            // The newest unlocked tournament is preselected, capped at 11;
                            // challenges are capped at 19.
                            selectedTournament = tournamentsUnlocked >= 12 ? 11 : tournamentsUnlocked;
                            setScreen(35);
                            break;
                        case 2:
                            selectedChallenge = challengesUnlocked >= 20 ? 19 : challengesUnlocked;
                            setScreen(35);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 7:
                // Front nine, back nine or all holes
                if (selected != -1) {
                    // Item 2 picks the front nine (holes 0 to 8), item 3 the back nine (9 to 17),
                    // and any other item all 18. Example: item 3 sets holes where i >= 9 and i <
                    // 18.
                    for (int i = 0; i < 18; i++) {
                        holeMask[canvas.gameMode * 18 + i] = i >= (selected == 3 ? 9 : 0) && i < (selected == 2 ? 9 : 18)
                                ? (byte) 1 : (byte) 0;
                        scores[canvas.gameMode * 18 + i] = 0;
                        if (canvas.gameMode == 3) {
                            scores[(canvas.gameMode + 1) * 18 + i] = 0;
                        }
                    }
                    setScreen(9);
                }
                break;
            case 8: {
                short currentItem = 0;
                int holeBits = -1;
                boolean refresh = false;
                // The hole picker compares slot 42 before and after handleInput. A finished page
                // move rebuilds the page. On the first tick holeBits stays -1, which means all 18
                // holes (262143 = 2^18 - 1).
                if (!redrawNeeded) {
                    currentItem = layout[0][42];
                    selected = handleInput();
                    if (layout[0][41] == 0 && layout[0][42] != currentItem) {
                        refresh = true;
                        currentItem = layout[0][42];
                    }
                    holeBits = ((layout[0][30] & 0xFFFF) << 16) + (layout[0][31] & 0xFFFF);
                } else {
                    refresh = true;
                }
                if (refresh) {
                    short[] def = readShorts(9164, 298);
                    clearItems(0);
                    if (holeBits == -1) {
                        holeBits = 262143;
                    }
                    def[12] = 13;
                    showMoney(24);
                    def[28] = 18;
                    def[29] = 6;
                    def[30] = (short) (holeBits >> 16);
                    def[31] = (short) holeBits;
                    // def[32] gets the highlighted index. After layoutItems the scroll value is
                    // put back, since the table was read fresh.
                    def[32] = (short) (currentItem >> 8);
                    def[23] |= 0x400;
                    for (int i = 0; i < 18; i++) {
                        def[43 + i * 4] = 3;
                        createText(0, 3 + i, fillPlaceholder(getText(33), String.valueOf(i + 1)), 96, 16777215, 0);
                    }
                    layoutItems(def);
                    layout[0][42] = currentItem;
                    break;
                }
                // Confirm toggles bit selected-2 of the mask kept in slots 30 and 31. The
                // pull-back-and-queue step then forces a rebuild, and key 5 is cleared.
                if (selected != -1 && holeBits != -1) {
                    int toggled;
                    if ((holeBits & 1 << selected - 2) == 0) {
                        toggled = holeBits | 1 << selected - 2;
                    } else {
                        toggled = holeBits & ~(1 << selected - 2);
                    }
                    layout[0][30] = (short) (toggled >> 16);
                    layout[0][31] = (short) toggled;
                    layout[0][42]--;
                    layout[0][41]++;
                    keyPressed[5] = false;
                }
                break;
            }
            case 9:
                // Outside challenges, the first hole set in the mask is loaded with
                // loadCourse(true). Challenges were already placed by startChallengeAttempt and
                // use loadCourse(false). The game then saves, draws the minimaps and starts
                // aiming.
                if (canvas.gameMode != 2) {
                    // Start on the first selected hole
                    canvas.weather[canvas.gameMode] = 0;
                    for (int i = 0; i < 18; i++) {
                        if (holeMask[canvas.gameMode * 18 + i] == 1) {
                            canvas.courseIndex[canvas.gameMode] = (byte) i;
                            canvas.loadCourse(true);
                            i = 18;
                        }
                    }
                } else {
                    canvas.loadCourse(false);
                }
                saveNeeded = true;
                canvas.drawMinimaps();
                setScreen(10);
                break;
            case 10:
                if (menuRequested) {
                    menuRequested = false;
                    setScreen(13);
                    break;
                }
                // The aiming screen passes input to the canvas; confirm moves on to the swing
                // screen 11.
                canvas.updateInput();
                if (keyPressed[5]) {
                    setScreen(11);
                }
                break;
            case 11:
                if (menuRequested) {
                    menuRequested = false;
                    setScreen(13);
                    break;
                }
                // Phase 0: key 11 cancels back to aiming, and confirm starts the power phase.
                if (aimPhase == 0) {
                    if (keyPressed[11]) {
                        setScreen(10);
                        break;
                    }
                    if (keyPressed[5]) {
                        aimPhase = 1;
                        keyPressed[5] = false;
                    }
                    break;
                }
                if (aimPhase == 1) {
                    // Power rises until the key is pressed
                    if (!keyPressed[5]) {
                        // Phase 1: power rises by 12 per tick up to (maxSwing+24)·128/90. With
                        // maxSwing 180 the cap is 290, reached in about 25 ticks. Confirm fixes
                        // the power, and the needle starts its return from there.
                        canvas.powerBoost += 12;
                    }
                    if (canvas.powerBoost <= (canvas.maxSwing + 24 << 7) / 90 && !keyPressed[5]) {
                        break;
                    }
                    if (canvas.powerBoost > (canvas.maxSwing + 24 << 7) / 90) {
                        canvas.powerBoost = (canvas.maxSwing + 24 << 7) / 90;
                    }
                    aimPhase = 2;
                    canvas.spin = canvas.powerBoost;
                    keyPressed[5] = false;
                    break;
                }
                if (aimPhase == 2) {
                    // Needle returns; the stop point gives the accuracy
                    int range = (canvas.aimRange << 7) / 90;
                    int step = canvas.powerBoost > 256 ? (canvas.powerBoost >> 1) - 104 : (canvas.powerBoost >> 5) + 16;
                    canvas.spin -= step;
                    if (canvas.spin >= -range && (!keyPressed[5] || canvas.spin >= range + 64)) {
                        break;
                    }
                    if (keyPressed[5]) {
                        // Half a step is added back on a press, so the result sits between the
                        // last two needle positions.
                        canvas.spin += step >> 1;
                    }
                    // Past +range gives -64, past -range gives 64, and within half a step of 0
                    // gives 0. Anything else is scaled to the range -64 to 64 with its sign
                    // flipped. Squaring with the sign kept and dividing by 64 follows. Example:
                    // spin 28 with range 56 gives -32, then -16; a swing with power under 256
                    // halves that.
                    if (canvas.spin > range) {
                        canvas.spin = -64;
                    } else if (canvas.spin < -range) {
                        canvas.spin = 64;
                    } else if (canvas.spin > -(step >> 1) && canvas.spin <= step >> 1) {
                        canvas.spin = 0;
                    } else {
                        canvas.spin = -(canvas.spin << 6) / range;
                    }
                    if (canvas.spin < 0) {
                        canvas.spin = -(canvas.spin * canvas.spin) >> 6;
                    } else {
                        canvas.spin = canvas.spin * canvas.spin >> 6;
                    }
                    if (canvas.powerBoost < 256) {
                        canvas.spin >>= 1;
                    }
                    setScreen(12);
                    break;
                }
                setScreen(12);
                break;
            case 12: {
                // A pause during flight opens the flight menu 42, which can resume the flight.
                if (menuRequested) {
                    menuRequested = false;
                    setScreen(42);
                    break;
                }
                canvas.updateInput();
                // Swing animation frames for each power range
                byte[][] steps = {{0, 1, 7}, {0, 1, 2, 7, 8}, {0, 1, 2, 3, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 6, 7, 8, 9, 10},
                        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
                int speed;
                if (canvas.powerBoost >= 16 && canvas.clubChoice[canvas.gameMode] != 16) {
                    if (canvas.powerBoost < 100) {
                        speed = 1;
                    } else if (canvas.powerBoost < 192) {
                        speed = 2;
                    } else if (canvas.powerBoost < 230) {
                        speed = 3;
                    } else {
                        speed = 4;
                    }
                } else {
                    speed = 0;
                }
                canvas.swingFrame = steps[speed][stateTicks > steps[speed].length ? steps[speed].length - 1
                        : stateTicks - 1];
                // The impact sound plays once, on reaching frame 7. Clip 6 is used for a fast shot
                // that is not a putt, clip 8 otherwise. The speed is compared after dividing each
                // velocity component by 256.
                if (canvas.swingFrame == 7 && stateTicks <= steps[speed].length) {
                    playSound((canvas.velocityX >> 8) * (canvas.velocityX >> 8)
                            + (canvas.velocityY >> 8) * (canvas.velocityY >> 8) >= 100000
                            && canvas.clubChoice[canvas.gameMode] != 16 ? 6 : 8);
                }
                // Animate the ball until it stops
                if (canvas.swingFrame > 6 && !canvas.stepBall()) {
                    byte hole = canvas.courseIndex[canvas.gameMode];
                    scores[(canvas.gameMode + (canvas.gameMode == 3 ? canvas.matchPlayer : 0)) * 18 + hole]++;
                    // Achievements are earned only in stroke play. They are flagged here and shown
                    // by screen 15.
                    if (canvas.gameMode == 0) {
                        if (canvas.ballX[0] == canvas.goalX && canvas.ballY[0] == canvas.goalY) {
                            int relative = scores[0 + hole] - parTable[hole];
                            if (scores[0 + hole] == 1) {
                                achievements[16] = true;
                            } else if (relative == -3) {
                                achievements[15] = true;
                            } else if (relative == -2) {
                                achievements[14] = true;
                            } else if (relative == -1) {
                                achievements[11] = true;
                                // Every fourth birdie in a row
                                if (hole != 0) {
                                    int streak = 1;
                                    for (int prev = hole - 1; prev >= 0; prev--) {
                                        if (scores[0 + prev] - parTable[prev] == -1) {
                                            streak++;
                                        } else {
                                            prev = -1;
                                        }
                                    }
                                    if ((streak & 3) == 0) {
                                        achievements[13] = true;
                                    }
                                }
                            } else if (relative == 0) {
                                achievements[9] = true;
                            } else if (relative > 5 - (skillLevels[0] + skillLevels[1] + skillLevels[2] + skillLevels[3] >> 3)) {
                                achievements[0] = true;
                            }
                            // Shot length runs from the stroke's start to the goal. A putt over
                            // 5120 sets achievement 10. Another holed shot sets 12 if it is over
                            // 15360 and 7 otherwise, unless it was a hole in one.
                            int shot = distance(canvas.startX[0] - canvas.goalX, canvas.startY[0] - canvas.goalY);
                            if (canvas.clubChoice[canvas.gameMode] == 16) {
                                if (shot > 5120) {
                                    achievements[10] = true;
                                }
                            } else if (!achievements[16]) {
                                achievements[shot > 15360 ? 12 : 7] = true;
                            }
                        } else if (canvas.lieType == -2) {
                            achievements[1] = true;
                        } else if (canvas.lieType == 3) {
                            achievements[4] = true;
                        } else if (canvas.lieType == 2) {
                            achievements[5] = true;
                        } else if (canvas.lieType == 8 && canvas.lastLie != 8
                                && distance(canvas.ballX[0] - canvas.goalX, canvas.ballY[0] - canvas.goalY) < 171) {
                            achievements[6] = true;
                        }
                        // On a hole's first stroke with power of at least 248, spin outside ±32
                        // sets achievement 3 or 2. On lie 8 or 1, zero spin sets achievement 8
                        // instead.
                        if (scores[0 + hole] == 1 && canvas.powerBoost >= 248) {
                            if (canvas.lieType != 8 && canvas.lieType != 1) {
                                if (canvas.spin < -32) {
                                    achievements[3] = true;
                                } else if (canvas.spin > 32) {
                                    achievements[2] = true;
                                }
                            } else if (canvas.spin == 0) {
                                achievements[8] = true;
                            }
                        }
                    }
                    // The next shot is prepared unless the ball is holed or this is a challenge,
                    // which checkHoleResult handles.
                    if (canvas.gameMode != 2 && (canvas.ballX[canvas.gameMode] != canvas.goalX
                            || canvas.ballY[canvas.gameMode] != canvas.goalY)) {
                        canvas.chooseShot();
                    }
                    setScreen(15);
                }
                break;
            }
            case 13:
            case 42:
                if (selected != -1) {
                    switch (selected) {
                        case 0:
                            // Menu choices: 0 leaves to the main menu, or resumes the flight from
                            // 42; 1 shows the scorecard; 2 opens the quit confirm; 3 shows hole
                            // info 38; 4 shows screen 36.
                            if (screenId == 42) {
                                clearItems(0);
                                screenId = 12;
                                break;
                            }
                            setScreen(3);
                            break;
                        case 1:
                            setScreen(14);
                            break;
                        case 2:
                            setScreen(23);
                            break;
                        case 3:
                            setScreen(38);
                            break;
                        case 4:
                            setScreen(36);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 14:
            case 19:
            case 26: {
                // At tick 7 of screen 19, the next hole loads while the scorecard is shown. Screen
                // 20 is shown, the minimaps are drawn and 19 is entered again. stateTicks is set
                // back to 7 so this branch runs only once, and the game then saves.
                if (screenId == 19 && stateTicks == 7) {
                    // Load the next hole while the scores are shown
                    canvas.loadCourse(previousScreen == 15);
                    setScreen(20);
                    canvas.drawMinimaps();
                    setScreen(19);
                    stateTicks = 7;
                    saveGame();
                    break;
                }
                // Confirm counts only after 7 ticks. Screen 19 then starts aiming and screen 26
                // goes to the results.
                if (stateTicks > 7 && keyPressed[5]) {
                    if (screenId == 19) {
                        setScreen(10);
                        break;
                    }
                    if (screenId == 26) {
                        setScreen(27);
                    }
                    break;
                }
                // Keys 4 and 6 scroll the columns of items 1 to 11, only where indexAt reports a
                // different cell and the scroll would not go below 0.
                int columnStep = (keyPressed[4] ? -1 : 0) + (keyPressed[6] ? 1 : 0);
                if (columnStep != 0) {
                    for (int i = 1; i < 12; i++) {
                        int from = items[0][i].indexAt(items[0][i].scroll);
                        int to = items[0][i].indexAt(items[0][i].scroll - columnStep);
                        if (from != to && to != -1 && items[0][i].scroll - columnStep >= 0) {
                            items[0][i].scroll -= columnStep;
                        }
                    }
                }
                int rowStep = (keyPressed[2] ? -1 : 0) + (keyPressed[8] ? 1 : 0);
                if (rowStep != 0) {
                    // Keys 2 and 8 move the row selection in slot 22 of the kind 96 panel at 13,
                    // from 0 up to its count in slot 21 minus 2. The matching player item is then
                    // found by counting mode 7 items from item 2.
                    if (rowStep == -1 && layout[0][22] != 0) {
                        layout[0][22]--;
                    } else if (rowStep == 1 && layout[0][22] < layout[0][21] - 2) {
                        layout[0][22]++;
                    }
                    // Find the selected score row
                    int remaining = layout[0][22] + 1;
                    int index = 2;
                    while (remaining != 0) {
                        if (items[0][index].mode == 7) {
                            remaining--;
                        }
                        index++;
                    }
                    // Portrait: player 4 gives 1, rival 5+r gives 4+r, anything else 0. It is
                    // reloaded only when it changes, with slot 68 keeping the current value; slot
                    // 57 becomes 110 for rival portraits and 17 otherwise.
                    int portrait = 0;
                    if (items[0][index - 1].player == 4) {
                        portrait = 1;
                    } else if (items[0][index - 1].player > 4) {
                        portrait = 4 + items[0][index - 1].player - 5;
                    }
                    if (layout[0][68] != portrait) {
                        layout[0][68] = (short) portrait;
                        items[0][12].image = null;
                        items[0][12].loadImage(portrait);
                        if (portrait > 1) {
                            layout[0][57] = 110;
                            break;
                        }
                        layout[0][57] = 17;
                    }
                }
                break;
            }
            case 15:
                // In challenges this screen does not pass input to the canvas.
                if (canvas.gameMode != 2) {
                    canvas.updateInput();
                }
                if (keyPressed[5]) {
                    // In match play the player farther from the hole plays next
                    if (canvas.gameMode == 3 && distance(canvas.ballX[3] - canvas.goalX, canvas.ballY[3] - canvas.goalY)
                            <= distance(canvas.ballX[4] - canvas.goalX, canvas.ballY[4] - canvas.goalY)) {
                        int tempBallX = canvas.ballX[3];
                        canvas.ballX[3] = canvas.ballX[4];
                        canvas.ballX[4] = tempBallX;
                        int tempBallY = canvas.ballY[3];
                        canvas.ballY[3] = canvas.ballY[4];
                        canvas.ballY[4] = tempBallY;
                        int tempStartX = canvas.startX[3];
                        canvas.startX[3] = canvas.startX[4];
                        canvas.startX[4] = tempStartX;
                        int tempStartY = canvas.startY[3];
                        canvas.startY[3] = canvas.startY[4];
                        canvas.startY[4] = tempStartY;
                        int tempLastSafeX = canvas.lastSafeX[3];
                        canvas.lastSafeX[3] = canvas.lastSafeX[4];
                        canvas.lastSafeX[4] = tempLastSafeX;
                        int tempLastSafeY = canvas.lastSafeY[3];
                        canvas.lastSafeY[3] = canvas.lastSafeY[4];
                        canvas.lastSafeY[4] = tempLastSafeY;
                        byte tempPowerLevel = canvas.lieQuality[3];
                        canvas.lieQuality[3] = canvas.lieQuality[4];
                        canvas.lieQuality[4] = tempPowerLevel;
                        canvas.matchPlayer = (byte) (1 - canvas.matchPlayer);
                        canvas.chooseShot();
                    }
                    // won and lost are cleared before any check below sets them.
                    lost = false;
                    won = false;
                    if (achievementsShown == 0) {
                        // Show the next pending achievement
                        setScreen(15);
                    } else if (canvas.ballX[canvas.gameMode] == canvas.goalX
                            && canvas.ballY[canvas.gameMode] == canvas.goalY) {
                        // Look for the next selected hole
                        int nextHole;
                        // Finds the next hole set in the mask. 50 marks that one was found and
                        // ends the loop.
                        for (nextHole = canvas.courseIndex[canvas.gameMode] + 1; nextHole < 18; nextHole++) {
                            if (holeMask[canvas.gameMode * 18 + nextHole] == 1) {
                                canvas.courseIndex[canvas.gameMode] = (byte) nextHole;
                                nextHole = 50;
                            }
                        }
                        if (nextHole > 30) {
                            // Tournaments and challenges are judged after each hole, so a decided
                            // outcome ends them early.
                            if (canvas.gameMode == 1 || canvas.gameMode == 2) {
                                checkHoleResult();
                            }
                            if (!lost && !won) {
                                if (canvas.gameMode != 2) {
                                    if (canvas.gameMode == 3) {
                                        // The winner of the last decided hole plays first
                                        canvas.matchPlayer = 0;
                                        for (int i = 0; i < canvas.courseIndex[3]; i++) {
                                            if (scores[54 + i] < scores[72 + i]) {
                                                canvas.matchPlayer = 0;
                                            } else if (scores[54 + i] > scores[72 + i]) {
                                                canvas.matchPlayer = 1;
                                            }
                                        }
                                    }
                                    // The tick returns here with busy cleared, skipping the usual
                                    // end-of-tick steps.
                                    setScreen(19);
                                    busy = false;
                                    return;
                                }
                                setScreen(10);
                            } else {
                                setScreen(won && canvas.gameMode == 1 ? 26 : 27);
                                saveNeeded = true;
                            }
                        } else {
                            // Round finished
                            canvas.courseIndex[canvas.gameMode] = -1;
                            if (canvas.gameMode != 1 && canvas.gameMode != 2) {
                                if (canvas.gameMode == 0 && bonus > 0) {
                                    money += bonus;
                                    totalEarned += bonus;
                                }
                            } else {
                                checkHoleResult();
                            }
                            if (canvas.gameMode == 0 || canvas.gameMode == 1) {
                                // Record a new best 18-hole score
                                int played = 0;
                                int total = 0;
                                for (int i = 0; i < 18; i++) {
                                    if (holeMask[canvas.gameMode * 18 + i] == 1) {
                                        total += scores[canvas.gameMode * 18 + i];
                                        played++;
                                    }
                                }
                                if (played == 18 && total < bestScore) {
                                    bestScore = total;
                                }
                            }
                            if (canvas.gameMode == 2) {
                                if (!lost && !won) {
                                    setScreen(10);
                                } else {
                                    setScreen(27);
                                }
                            } else {
                                setScreen(26);
                            }
                            saveNeeded = true;
                        }
                    } else if (canvas.lieType == -2) {
                        // Penalty stroke and replay from the last position
                        scores[(canvas.gameMode + (canvas.gameMode == 3 ? canvas.matchPlayer : 0)) * 18
                                + canvas.courseIndex[canvas.gameMode]]++;
                        if (canvas.gameMode == 2) {
                            checkHoleResult();
                        }
                        canvas.ballX[canvas.gameMode] = canvas.startX[canvas.gameMode];
                        canvas.ballY[canvas.gameMode] = canvas.startY[canvas.gameMode];
                        canvas.swingFrame = 0;
                        canvas.chooseShot();
                        setScreen(lost ? 27 : 10);
                    } else if (canvas.lieType == 3) {
                        // Lie 3 adds a penalty stroke, and setScreen(10) turns into screen 16,
                        // offering a retake or a drop.
                        scores[(canvas.gameMode + (canvas.gameMode == 3 ? canvas.matchPlayer : 0)) * 18
                                + canvas.courseIndex[canvas.gameMode]]++;
                        setScreen(10);
                    } else if (canvas.gameMode == 2) {
                        checkHoleResult();
                        if (!lost && !won) {
                            canvas.chooseShot();
                            setScreen(10);
                        } else {
                            setScreen(27);
                            saveNeeded = true;
                        }
                    } else {
                        setScreen(10);
                        saveNeeded = true;
                    }
                    // Only a win of the newest tournament or challenge pays and unlocks the next
                    // one; replaying an earlier win pays nothing. A tournament adds the money and
                    // skill points of its prize pair.
                    if (won) {
                        // Rewards for the first win of the newest tournament or challenge
                        switch (canvas.gameMode) {
                            case 1:
                                if (selectedTournament == tournamentsUnlocked) {
                                    short prize = readShorts(9704, 48)[selectedTournament << 1];
                                    money += prize;
                                    totalEarned += prize;
                                    skillPoints += readShorts(9704, 48)[(selectedTournament << 1) + 1];
                                    tournamentsUnlocked++;
                                }
                                break;
                            case 2:
                                if (selectedChallenge == challengesUnlocked) {
                                    short prize = readShorts(9752, 40)[selectedChallenge];
                                    money += prize;
                                    totalEarned += prize;
                                    challengesUnlocked++;
                                    showMoney(4);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // A finished tournament updates the rival records. A rival counts as played if
                    // its total over all 18 holes is not 0, and as beaten if that total is above
                    // the player's (row 1).
                    if (lost || won) {
                        canvas.courseIndex[canvas.gameMode] = -1;
                        if (canvas.gameMode == 1) {
                            // Update the records against the rivals
                            int[] results = new int[13];
                            for (int row = 0; row < 13; row++) {
                                for (int hole = 0; hole < 18; hole++) {
                                    results[row] += scores[row * 18 + hole];
                                }
                            }
                            for (int r = 0; r < 8; r++) {
                                if (results[5 + r] != 0) {
                                    timesPlayed[r]++;
                                    if (results[5 + r] > results[1]) {
                                        timesBeaten[r]++;
                                    }
                                }
                            }
                        }
                    }
                    saveNeeded = true;
                }
                break;
            case 21: {
                // Statistics pages by slot 22 >> 8: 0 for records, 1 for hole counts, 2 for money,
                // and 3 to 6 for a skill meter filled to level + 1.
                short currentItem = 0;
                boolean refresh = false;
                if (!redrawNeeded) {
                    currentItem = layout[0][22];
                    handleInput();
                    if (layout[0][21] == 0 && layout[0][22] != currentItem) {
                        refresh = true;
                        currentItem = layout[0][22];
                    }
                } else {
                    refresh = true;
                }
                if (refresh) {
                    short[] def = readShorts(7664, 204);
                    clearItems(0);
                    showMoney(14);
                    switch (currentItem >> 8) {
                        case 0:
                            def[61] = 2;
                            createText(0, 8, fillPlaceholder(getText(71), String.valueOf(bestScore)), 72, 16777215, 0);
                            def[64] = 2;
                            createText(0, 9, fillPlaceholder(getText(72), formatDistance(longestDrive, 0, false)), 72,
                                    16777215, 0);
                            def[67] = 2;
                            createText(0, 10, fillPlaceholder(getText(73), formatDistance(longestPutt, 0, true)), 72,
                                    16777215, 0);
                            break;
                        case 1:
                            def[61] = 2;
                            createText(0, 8, fillPlaceholder(getText(74), String.valueOf(holesPlayed)), 72, 16777215, 0);
                            def[64] = 2;
                            createText(0, 9, fillPlaceholder(getText(75), String.valueOf(birdies)), 72, 16777215, 0);
                            def[67] = 2;
                            createText(0, 10, fillPlaceholder(getText(76), String.valueOf(eagles)), 72, 16777215, 0);
                            def[70] = 2;
                            createText(0, 11, fillPlaceholder(getText(77), String.valueOf(albatrosses)), 72, 16777215, 0);
                            def[73] = 2;
                            createText(0, 12, fillPlaceholder(getText(78), String.valueOf(holesInOne)), 72, 16777215, 0);
                            break;
                        case 2:
                            def[61] = 2;
                            createText(0, 8, fillPlaceholder(getText(80), String.valueOf(totalEarned)), 72, 16777215, 0);
                            def[64] = 2;
                            createText(0, 9, fillPlaceholder(getText(79), String.valueOf(money)), 72, 16777215, 0);
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            def[61] = 2;
                            // Skill k uses texts 100+k and 106+k, with its meter in item 9.
                            def[63] = (short) (100 + (currentItem >> 8) - 3);
                            def[64] = 4;
                            items[0][9].setImage(createMeter(skillLevels[(currentItem >> 8) - 3] + 1, 2258756));
                            def[67] = 2;
                            def[69] = (short) (106 + (currentItem >> 8) - 3);
                            break;
                        default:
                            break;
                    }
                    layoutItems(def);
                    layout[0][22] = currentItem;
                }
                break;
            }
            case 22:
                handleInput();
                break;
            case 24:
                canvas.updateInput();
                if (keyPressed[5]) {
                    setScreen(10);
                }
                break;
            case 25: {
                canvas.updateInput();
                // Screen 25 times out after the item's area / 529 plus 14 ticks. Example: 92×23
                // gives 4, so it leaves on tick 19.
                int delay = items[0][0].getContentWidth() * items[0][0].getContentHeight() / 529;
                if (stateTicks > delay + 14) {
                    clearItems(0);
                    setScreen(15);
                }
                break;
            }
            case 27:
                if (keyPressed[5]) {
                    setScreen(3);
                }
                break;
            case 31:
            case 32: {
                short currentItem = 0;
                boolean refresh = false;
                if (!redrawNeeded) {
                    currentItem = layout[0][22];
                    handleInput();
                    if (layout[0][21] == 0 && layout[0][22] != currentItem) {
                        refresh = true;
                        currentItem = layout[0][22];
                    }
                } else {
                    refresh = true;
                }
                if (refresh) {
                    // Shop page for the current item. The selected item shows 121... more
                    // precisely, the selected item shows 122, an owned one 121, and any other one
                    // its price in item 12.
                    short[] def = readShorts(8016, 294);
                    clearItems(0);
                    showMoney(19);
                    int choice = currentItem >> 8;
                    if (screenId == 31) {
                        if (ballIndex == choice) {
                            def[79] = 122;
                        } else if ((ballsBought & 1 << choice) != 0) {
                            def[79] = 121;
                        } else {
                            createText(0, 12, "$" + canvas.ballStats[choice * 3 + 2], 72, 16777215, 0);
                        }
                        def[82] = 100;
                        def[88] = 105;
                        def[94] = (short) (199 + choice);
                        // Ball stats from 0 to 5 fill twice as many cells. Club stat 1 runs from
                        // -2 to 5 and maps through (s+2)·10/7, so 3 gives 7 cells.
                        items[0][14].setImage(createMeter(canvas.ballStats[choice * 3 + 0] * 10 / 5, 2258756));
                        items[0][16].setImage(createMeter(canvas.ballStats[choice * 3 + 1] * 10 / 5, 2258756));
                        items[0][21].setImage(createImage(10017, 196));
                    } else {
                        if (clubIndex == choice) {
                            def[79] = 122;
                        } else if ((clubsBought & 1 << choice) != 0) {
                            def[79] = 121;
                        } else {
                            createText(0, 12, "$" + canvas.clubStats[choice * 3 + 2], 72, 16777215, 0);
                        }
                        def[82] = 100;
                        def[88] = 104;
                        def[94] = (short) (221 + choice);
                        items[0][14].setImage(createMeter(canvas.clubStats[choice * 3 + 0] * 10 / 5, 2258756));
                        items[0][16].setImage(createMeter((canvas.clubStats[choice * 3 + 1] + 2) * 10 / 7, 2258756));
                        items[0][21].setImage(createImage(9809, 208));
                    }
                    for (int i = 0; i < 11; i++) {
                        // The 11 entries use texts 188+i for balls and 210+i for clubs.
                        def[25 + i * 4] = (short) ((screenId == 31 ? 188 : 210) + i);
                    }
                    layoutItems(def);
                    layout[0][22] = currentItem;
                }
                break;
            }
            case 33: {
                short currentItem = 0;
                boolean refresh = false;
                if (!redrawNeeded) {
                    currentItem = layout[0][42];
                    handleInput();
                    if (layout[0][41] == 0 && layout[0][42] != currentItem) {
                        refresh = true;
                        currentItem = layout[0][42];
                    }
                } else {
                    refresh = true;
                }
                if (refresh) {
                    short[] def = readShorts(9164, 324);
                    clearItems(0);
                    def[12] = 115;
                    showMoney(24);
                    def[28] = 18;
                    def[29] = 6;
                    def[30] = (short) (holesBought >> 16);
                    def[31] = (short) holesBought;
                    def[32] = (short) (currentItem >> 8);
                    // The hole shop shows a $25 price until the hole is bought, then text 121.
                    if ((holesBought & 1 << (currentItem >> 8)) == 0) {
                        createText(0, 1, "$25", 72, 16777215, 0);
                    } else {
                        def[25] = 121;
                    }
                    for (int i = 0; i < 18; i++) {
                        def[43 + i * 4] = 3;
                        createText(0, 3 + i, getText(32) + " " + (i + 1), 96, 16777215, 0);
                    }
                    layoutItems(def);
                    layout[0][42] = currentItem;
                }
                break;
            }
            case 34: {
                short currentItem = 0;
                boolean refresh = false;
                if (!redrawNeeded) {
                    currentItem = layout[0][22];
                    handleInput();
                    if (layout[0][21] == 0 && layout[0][22] != currentItem) {
                        refresh = true;
                        currentItem = layout[0][22];
                    }
                } else {
                    refresh = true;
                }
                if (refresh) {
                    short[] def = readShorts(8310, 274);
                    clearItems(0);
                    showMoney(21);
                    for (int rival = 0; rival < 8; rival++) {
                        // Check whether the rival appears in an unlocked tournament
                        boolean met = false;
                        int offset = 0;
                        for (int t = 0; t < 12 && t < tournamentsUnlocked + 1; t++) {
                            byte rivalCount = stageDef[offset];
                            for (int r = 0; r < rivalCount; r++) {
                                if (stageDef[offset + 1 + r] == rival) {
                                    met = true;
                                }
                            }
                            offset += 2 + rivalCount + stageDef[offset + 1 + rivalCount];
                        }
                        if (met) {
                            def[25 + rival * 4] = (short) (232 + rival);
                        } else {
                            def[25 + rival * 4] = 116;
                        }
                        if (rival == currentItem >> 8) {
                            if (met) {
                                def[65] = 2;
                                createText(0, 9, fillPlaceholder(getText(117), String.valueOf(timesPlayed[rival])), 72,
                                        16777215, 0);
                                def[68] = 2;
                                createText(0, 10, fillPlaceholder(getText(118), String.valueOf(timesBeaten[rival])), 72,
                                        16777215, 0);
                                for (int s = 0; s < 4; s++) {
                                    def[71 + s * 6] = 2;
                                    def[73 + s * 6] = (short) (100 + s);
                                    def[74 + s * 6] = 4;
                                    items[0][12 + (s << 1)].setImage(createMeter(rivalStats[rival * 4 + s] + 1, 2258756));
                                }
                                def[95] = 2;
                                def[97] = (short) (240 + rival);
                                // Slot 136 gets rival + 4 for a met rival and -(rival + 1)
                                // otherwise.
                                def[136] = (short) ((currentItem >> 8) + 4);
                                continue;
                            }
                            def[65] = 2;
                            def[67] = 116;
                            def[136] = (short) (-(currentItem >> 8) - 1);
                        }
                    }
                    layoutItems(def);
                    layout[0][22] = currentItem;
                }
                break;
            }
            case 35: {
                // On the first tick, the page starts at the current tournament or challenge.
                short currentItem = (short) ((canvas.gameMode == 2 ? selectedChallenge : selectedTournament) << 8);
                boolean refresh = false;
                if (!redrawNeeded) {
                    currentItem = layout[0][42];
                    selected = handleInput();
                    if (layout[0][41] == 0 && layout[0][42] != currentItem) {
                        refresh = true;
                        currentItem = layout[0][42];
                    }
                } else {
                    refresh = true;
                }
                if (refresh) {
                    short[] def = readShorts(9164, 298);
                    byte unlockLimit = canvas.gameMode == 2 ? challengesUnlocked : tournamentsUnlocked;
                    clearItems(0);
                    if (canvas.gameMode == 2) {
                        def[12] = 31;
                        def[28] = 20;
                        def[29] = 5;
                    } else {
                        def[12] = 1;
                        def[28] = 12;
                        def[29] = 6;
                    }
                    showMoney(24);
                    // Unlocked entries
                    def[30] = (short) ((1 << unlockLimit + 1) - 1 >> 16);
                    def[31] = (short) ((1 << unlockLimit + 1) - 1);
                    def[32] = (short) (currentItem >> 8);
                    // The newest entry, not yet won, shows its prize; earlier entries show text
                    // 128.
                    if (currentItem >> 8 >= unlockLimit) {
                        createText(0, 1, fillPlaceholder(getText(126), String.valueOf(canvas.gameMode == 2
                                ? readShorts(9752, 40)[currentItem >> 8]
                                : readShorts(9704, 48)[currentItem >> 8 << 1])), 72, 16777215, 0);
                    } else {
                        def[25] = 128;
                    }
                    for (int i = 0; i <= unlockLimit && i < (canvas.gameMode == 2 ? 20 : 12); i++) {
                        def[43 + i * 4] = 3;
                        createText(0, 3 + i, getText(canvas.gameMode == 2 ? 31 : 1) + " " + (i + 1), 96, 16777215, 0);
                    }
                    layoutItems(def);
                    layout[0][42] = currentItem;
                    break;
                }
                // Confirming any visible entry stores the choice and shows the intro screen 37.
                if (selected != -1) {
                    if (canvas.gameMode == 2) {
                        selectedChallenge = (byte) (currentItem >> 8);
                    } else {
                        selectedTournament = (byte) (currentItem >> 8);
                    }
                    setScreen(37);
                }
                break;
            }
            case 36:
            case 38:
                canvas.updateInput();
                if (keyPressed[5]) {
                    // Returns to the flight without setScreen if it came from the flight menu 42.
                    if (previousScreen == 42) {
                        clearItems(0);
                        screenId = 12;
                        break;
                    }
                    setScreen(10);
                }
                break;
            case 37:
                if (keyPressed[5]) {
                    if (canvas.gameMode == 1) {
                        // Clear the tournament scores
                        for (int hole = 0; hole < 18; hole++) {
                            holeMask[18 + hole] = 0;
                            scores[18 + hole] = 0;
                            for (int r = 0; r < 8; r++) {
                                scores[(5 + r) * 18 + hole] = 0;
                            }
                        }
                        // Select the holes of the tournament
                        int offset = 0;
                        for (int t = 0; t < 12 && t < tournamentsUnlocked + 1; t++) {
                            byte rivalCount = stageDef[offset];
                            byte holeCount = stageDef[offset + 1 + rivalCount];
                            if (t == selectedTournament) {
                                for (int h = 0; h < holeCount; h++) {
                                    holeMask[18 + stageDef[offset + 2 + rivalCount + h] - 1] = 1;
                                }
                            }
                            offset += 2 + rivalCount + holeCount;
                        }
                        setScreen(9);
                        break;
                    }
                    // A challenge clears its row 2 before the first attempt.
                    for (int hole = 0; hole < 18; hole++) {
                        scores[36 + hole] = 0;
                    }
                    startChallengeAttempt();
                    break;
                }
                // Cycle the rival portraits
                if ((stateTicks & 0xf) == 1 && canvas.gameMode == 1) {
                    int offset = 0;
                    for (int t = 0; t < 12 && t < tournamentsUnlocked + 1; t++) {
                        byte rivalCount = stageDef[offset];
                        if (t == selectedTournament) {
                            items[0][7].image = null;
                            items[0][7].loadImage(4 + stageDef[offset + 1 + (stateTicks >> 4) % rivalCount]);
                        }
                        offset += 2 + rivalCount + stageDef[offset + 1 + rivalCount];
                    }
                }
                break;
            case 39: {
                short currentItem = 0;
                boolean refresh = false;
                if (!redrawNeeded) {
                    currentItem = layout[0][22];
                    handleInput();
                    if (layout[0][21] == 0 && layout[0][22] != currentItem) {
                        refresh = true;
                        currentItem = layout[0][22];
                    }
                } else {
                    refresh = true;
                }
                if (refresh) {
                    short[] def = readShorts(7664, 204);
                    clearItems(0);
                    def[23] |= 0x400;
                    def[27] |= 0x400;
                    def[31] |= 0x400;
                    createText(0, 14, String.valueOf(skillPoints), 96, 16777215, 0);
                    def[61] = 2;
                    def[63] = (short) (100 + (currentItem >> 8));
                    def[64] = 4;
                    items[0][9].setImage(createMeter(skillLevels[currentItem >> 8] + 1, 2258756));
                    def[67] = 2;
                    def[69] = (short) (106 + (currentItem >> 8));
                    layoutItems(def);
                    layout[0][22] = currentItem;
                }
                break;
            }
            default:
                break;
        }

        // The end of the tick frees drawScreen and clears the new-screen flag.
        busy = false;
        redrawNeeded = false;
        canvas.updateMenus();
        try {
            // The short sleep gives other threads, such as painting, a chance to run between
            // ticks.
            Thread.sleep(5L);
        } catch (Exception e) {}
    }

    /** Start an attempt at the selected challenge. */
    public final void startChallengeAttempt() {
        // Type 19 plays holes 0, 2 and 10 on attempts 0, 1 and 2. Every other type plays the hole
        // in its table entry.
        switch (challengeData[100 + selectedChallenge]) {
            case 19:
                switch (retries) {
                    case 0:
                        canvas.courseIndex[2] = 0;
                        break;
                    case 1:
                        canvas.courseIndex[2] = 2;
                        break;
                    case 2:
                        canvas.courseIndex[2] = 10;
                        break;
                    default:
                        break;
                }
                break;
            default:
                canvas.courseIndex[2] = challengeData[challengeData[100 + selectedChallenge]];
                break;
        }
        // The course loads before the ball is placed, because some start positions are offsets
        // from goalX and goalY.
        canvas.loadCourse(true);
        // Weather and the two wind values come from the type's tables.
        canvas.weather[2] = challengeData[20 + challengeData[100 + selectedChallenge]];
        canvas.windData[4] = challengeData[40 + challengeData[100 + selectedChallenge]];
        canvas.windData[5] = challengeData[60 + challengeData[100 + selectedChallenge]];
        // Starting position of the ball
        switch (challengeData[100 + selectedChallenge]) {
            // Each type places the ball at fixed course coordinates or at an offset from the goal.
            // Types without a case here keep the position set by loading.
            case 3:
                canvas.ballX[2] = 47872;
                canvas.ballY[2] = 6656;
                break;
            case 4:
                canvas.ballX[2] = 52224;
                canvas.ballY[2] = 10752;
                break;
            case 5:
                canvas.ballX[2] = 39168;
                canvas.ballY[2] = 7424;
                break;
            case 6:
                canvas.ballX[2] = 35840;
                canvas.ballY[2] = 2048;
                break;
            case 7:
                canvas.ballX[2] = 30976;
                canvas.ballY[2] = 11520;
                break;
            case 8:
                canvas.ballX[2] = canvas.goalX + 660;
                canvas.ballY[2] = canvas.goalY + 784;
                break;
            case 10:
                canvas.ballX[2] = 46592;
                canvas.ballY[2] = 11776;
                break;
            case 11:
                canvas.ballX[2] = 19968;
                canvas.ballY[2] = 8960;
                break;
            case 12:
                canvas.ballX[2] = canvas.goalX - 779;
                canvas.ballY[2] = canvas.goalY + 914;
                break;
            case 13:
                canvas.ballX[2] = 43776;
                canvas.ballY[2] = 15104;
                break;
            case 15:
                canvas.ballX[2] = canvas.goalX + 1767;
                canvas.ballY[2] = canvas.goalY + 645;
                break;
            case 16:
                canvas.ballX[2] = 13312;
                canvas.ballY[2] = 15104;
                // Type 16 starts with one stroke already counted at scores[43], which is row 2,
                // hole 7.
                scores[43]++;
                break;
            default:
                break;
        }
        canvas.chooseShot();
        // The first attempt goes through screen 9, which loads the course again and saves. Later
        // attempts show the loading screen 20 and draw the minimaps at once.
        if (retries == 0) {
            setScreen(9);
        } else {
            setScreen(20);
            canvas.drawMinimaps();
        }
    }

    /** Check whether the current tournament or challenge has been won or lost. */
    public final void checkHoleResult() {
        // Sets won and lost, which callers clear beforehand. Tournament cases that assign only won
        // keep lost's previous value until the final check.
        switch (canvas.gameMode) {
            case 1: {
                int holesWon = 0;
                int holesLost = 0;
                int unplayed = 0;
                int bestRival = 9999;
                int strokes = 0;
                int playedPar = 0;
                int unplayedPar = 0;
                int[] rivalTotals = new int[8];
                // Only holes selected in the mask count. A hole with a player score of 0 is
                // unplayed and adds its par, and rival strokes are totalled only over the holes
                // the player has played.
                for (int hole = 0; hole < 18; hole++) {
                    if (holeMask[18 + hole] == 1) {
                        boolean best = true;
                        boolean worst = true;
                        strokes += scores[18 + hole];
                        if (scores[18 + hole] != 0) {
                            for (int r = 0; r < 8; r++) {
                                if (scores[(5 + r) * 18 + hole] != 0) {
                                    rivalTotals[r] += scores[(5 + r) * 18 + hole];
                                    // A hole is won when no rival scored lower (ties count) and
                                    // lost when no rival scored higher, so a hole tied by everyone
                                    // counts as both.
                                    if (scores[(5 + r) * 18 + hole] < scores[18 + hole]) {
                                        best = false;
                                    } else if (scores[(5 + r) * 18 + hole] > scores[18 + hole]) {
                                        worst = false;
                                    }
                                }
                            }
                            playedPar += parTable[hole];
                            if (best) {
                                holesWon++;
                            }
                            if (worst) {
                                holesLost++;
                            }
                            continue;
                        }
                        unplayed++;
                        unplayedPar += parTable[hole];
                    }
                }
                // The best rival is the lowest non-zero total, or 9999 if there is none.
                for (int r = 0; r < 8; r++) {
                    if (rivalTotals[r] != 0 && rivalTotals[r] < bestRival) {
                        bestRival = rivalTotals[r];
                    }
                }
                // Winning condition of each tournament
                switch (selectedTournament) {
                    case 0:
                    case 5:
                    case 7:
                    case 9:
                        // Match style: won once the lead in holes is more than the holes left; for
                        // example, 5 won, 2 lost and 2 left gives 1 > 0. Lost once the deficit is
                        // at least the holes left.
                        won = holesWon - holesLost - unplayed > 0;
                        lost = holesLost - holesWon - unplayed >= 0;
                        break;
                    case 1:
                        // Win by finishing under par and beating every rival. Lost once the lowest
                        // possible total, one stroke per remaining hole, is no longer under the
                        // total par.
                        won = unplayed == 0 && strokes < playedPar && strokes < bestRival;
                        lost = strokes + unplayed > playedPar + unplayedPar - 1;
                        break;
                    case 2:
                    case 4:
                    case 11:
                        // Win by beating the best rival's total.
                        won = unplayed == 0 && strokes < bestRival;
                        break;
                    case 3:
                        // Needs at least 2 under par and the best total among the rivals. Lost
                        // once that margin is out of reach.
                        won = unplayed == 0 && strokes < playedPar - 1 && strokes < bestRival;
                        lost = strokes + unplayed > playedPar + unplayedPar - 2;
                        break;
                    case 6:
                        // Win by beating the best rival by at least 2 strokes.
                        won = unplayed == 0 && strokes < bestRival - 1;
                        break;
                    case 8:
                        // Win by beating the best rival by at least 3 strokes.
                        won = unplayed == 0 && strokes < bestRival - 2;
                        break;
                    case 10:
                        // Needs at least 4 under par and the best total among the rivals. Lost
                        // once that margin is out of reach.
                        won = unplayed == 0 && strokes < playedPar - 3 && strokes < bestRival;
                        lost = strokes + unplayed > playedPar + unplayedPar - 4;
                        break;
                    default:
                        break;
                }
                // A finished round that is not a win is a loss.
                lost |= unplayed == 0 && !won;
                break;
            }
            case 2:
                // Failing condition of each challenge
                switch (challengeData[100 + selectedChallenge]) {
                    case 0:
                        // Each challenge type judges the shot just played by distance from the
                        // start or the goal, lie, spin, power or spin mode. Lies -2 and 3 fail the
                        // types that test them.
                        lost = distance(canvas.ballX[2] - canvas.startX[2], canvas.ballY[2] - canvas.startY[2]) < 56320
                                || canvas.lieType == -2 || canvas.lieType == 3;
                        break;
                    case 1:
                    case 7:
                        lost = (canvas.ballX[2] != canvas.goalX || canvas.ballY[2] != canvas.goalY) && canvas.lieType != 8
                                || canvas.lieType == -2 || canvas.lieType == 3;
                        break;
                    case 2:
                        lost = canvas.powerBoost < 248 || canvas.spin < -4 || canvas.spin > 4 || canvas.lieType == -2
                                || canvas.lieType == 3;
                        break;
                    case 3:
                        lost = (canvas.ballX[2] != canvas.goalX || canvas.ballY[2] != canvas.goalY) && canvas.lieType != 8
                                || canvas.spinMode[2] != 1;
                        break;
                    case 4:
                        lost = (canvas.ballX[2] != canvas.goalX || canvas.ballY[2] != canvas.goalY) && canvas.lieType != 8
                                || canvas.spin >= -4;
                        break;
                    case 5:
                        lost = distance(canvas.ballX[2] - canvas.goalX, canvas.ballY[2] - canvas.goalY) > 768
                                || canvas.spinMode[2] != 2;
                        break;
                    case 6:
                        lost = canvas.lieType != 1 || canvas.spin <= 4;
                        break;
                    case 8:
                    case 12:
                    case 15:
                        lost = canvas.ballX[2] != canvas.goalX || canvas.ballY[2] != canvas.goalY;
                        break;
                    case 9:
                        lost = distance(canvas.ballX[2] - canvas.startX[2], canvas.ballY[2] - canvas.startY[2]) < 61440
                                || canvas.lieType == -2 || canvas.lieType == 3;
                        break;
                    case 10:
                        lost = distance(canvas.ballX[2] - canvas.goalX, canvas.ballY[2] - canvas.goalY) > 512
                                || canvas.lieType != 8;
                        break;
                    case 11:
                        lost = canvas.ballX[2] != canvas.goalX || canvas.ballY[2] != canvas.goalY
                                || canvas.spinMode[2] != 2;
                        break;
                    case 13:
                        lost = distance(canvas.ballX[2] - canvas.goalX, canvas.ballY[2] - canvas.goalY) > 256
                                || canvas.lieType != 8;
                        break;
                    case 14:
                        // Types 14 and 16 to 18 are won when the ball is holed and lost at their
                        // stroke limit in row 2: 2, par and 3.
                        won = canvas.ballX[2] == canvas.goalX && canvas.ballY[2] == canvas.goalY;
                        lost = !won && scores[36 + canvas.courseIndex[2]] >= 2;
                        break;
                    case 16:
                    case 17:
                        won = canvas.ballX[2] == canvas.goalX && canvas.ballY[2] == canvas.goalY;
                        lost = !won && scores[36 + canvas.courseIndex[2]] >= parTable[canvas.courseIndex[2]];
                        break;
                    case 18:
                        won = canvas.ballX[2] == canvas.goalX && canvas.ballY[2] == canvas.goalY;
                        lost = !won && scores[36 + canvas.courseIndex[2]] >= 3;
                        break;
                    case 19:
                        // Type 19 needs three holes in a row. Each hole holed before the third
                        // starts the next attempt, and the third wins.
                        if (canvas.ballX[2] == canvas.goalX && canvas.ballY[2] == canvas.goalY) {
                            if (retries < 2) {
                                retries++;
                                startChallengeAttempt();
                                break;
                            }
                            won = true;
                            break;
                        }
                        if (scores[36 + canvas.courseIndex[2]] >= parTable[canvas.courseIndex[2]]) {
                            lost = true;
                        }
                        break;
                    default:
                        break;
                }
                // Challenges made of several attempts
                if (challengeData[80 + challengeData[100 + selectedChallenge]] != 0) {
                    if (!lost) {
                        if (retries < challengeData[80 + challengeData[100 + selectedChallenge]] - 1) {
                            retries++;
                            startChallengeAttempt();
                            break;
                        }
                        won = true;
                    }
                    break;
                }
                // If the challenge is still undecided, the next shot is prepared.
                if (!lost && !won) {
                    canvas.chooseShot();
                }
                break;
            default:
                break;
        }
    }
}
