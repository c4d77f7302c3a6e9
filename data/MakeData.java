import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources /text, /ditch, /gnrl1 and /gnrl2 from the readable sources in this folder.
 * Run by the build: java data/MakeData.java data target/classes
 *
 * text.txt holds one string per line (line n is text id n). The other *.txt files hold directives, one address
 * space 0..25349 for the three data files (ditch 0..6859, gnrl1 6860..13818, gnrl2 13819..25349):
 *   at OFFSET byte|short|int V V ...          big-endian values, going on over the following lines
 *   png OFFSET LENGTH W H                     a palette PNG padded to exactly LENGTH bytes
 *   png dir DIRECTORY INDEX W H               a PNG placed in a free gap, [offset, length] written to the directory
 *   palette C C ...                           the PNG's colours, RRGGBB, or - for transparent
 *   pixels                                    then H lines of W characters, each a palette index (0-9, a-z; . is 0)
 *   hole N par P horizon DEGREES              hole N (1..18), placed in a free gap and entered into courseData
 *   box MINX MINY MAXX MAXY                   the hole's bounding box (raw units)
 *   feature TYPE X,Y X,Y ...                  a polygon of the lie TYPE (0..9)
 *   aim X,Y                                   an aim point
 *   heights W H                               then H lines of W hex digits, the height nibbles
 */
public class MakeData {
    /**
     * File boundaries in the shared address space: ditch starts at 0, gnrl1 at 6860, gnrl2 at
     * 13819. The last entry, 25350, is where gnrl2 ends.
     */
    static final int[] FILE_START = {0, 6860, 13819, 25350};
    /** Free gaps: [start, end) in the ditch, gnrl1 and gnrl2. */
    static int[][] gaps = {{584, 2391}, {10213, 13531}, {13819, 24859}};

    static byte[] data = new byte[25350];
    static boolean[] used = new boolean[25350];

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(text);
        List<String> lines = Files.readAllLines(new File(dir, "text.txt").toPath());
        for (String line : lines) {
            // writeUTF puts a 2-byte length before each line.
            dos.writeUTF(line);
        }
        write(new File(out, "text"), text.toByteArray(), 0, text.size());

        // Gaps are handed out in the order items appear, so this file order fixes where placed
        // items land. A missing file is skipped.
        String[] sources = {"tables.txt", "layouts.txt", "pictures.txt", "holes.txt"};
        for (String source : sources) {
            File file = new File(dir, source);
            if (file.exists()) {
                parse(Files.readAllLines(file.toPath()));
            }
        }

        String[] names = {"ditch", "gnrl1", "gnrl2"};
        for (int i = 0; i < 3; i++) {
            write(new File(out, names[i]), data, FILE_START[i], FILE_START[i + 1] - FILE_START[i]);
        }
    }

    static void write(File file, byte[] bytes, int offset, int length) throws Exception {
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(bytes, offset, length);
        fos.close();
    }

    /** Copy bytes to an offset; an item may neither overlap another nor cross from one file into the next. */
    static void put(int offset, byte[] bytes) {
        int file = 0;
        // Finds the file holding the offset. The end entry stops the search for any address in
        // range.
        while (offset >= FILE_START[file + 1]) {
            file++;
        }
        if (offset + bytes.length > FILE_START[file + 1]) {
            throw new IllegalStateException("item at " + offset + " crosses the end of its file");
        }
        for (int i = 0; i < bytes.length; i++) {
            // Bytes are marked used as they are copied, so any later item that touches them fails.
            if (used[offset + i]) {
                throw new IllegalStateException("item at " + offset + " overlaps at " + (offset + i));
            }
            used[offset + i] = true;
            data[offset + i] = bytes[i];
        }
    }

    /** Put bytes into the first free gap, of those named, that holds them; returns the offset. */
    static int place(byte[] bytes, int... order) {
        for (int g : order) {
            if (gaps[g][0] + bytes.length <= gaps[g][1]) {
                int offset = gaps[g][0];
                // The gap is used from its front: a 100-byte item in {584, 2391} goes to 584 and
                // leaves {684, 2391}.
                gaps[g][0] += bytes.length;
                put(offset, bytes);
                return offset;
            }
        }
        throw new IllegalStateException("no gap holds " + bytes.length + " bytes");
    }

    static void putShort(int offset, int value) {
        put(offset, new byte[] {(byte) (value >> 8), (byte) value});
    }

    /** Write the numbers t[from..] big-endian, size bytes each. */
    static void writeValues(ByteArrayOutputStream values, int size, String[] t, int from) {
        for (int v = from; v < t.length; v++) {
            for (int b = size - 1; b >= 0; b--) {
                // ByteArrayOutputStream.write keeps only the low 8 bits. So bytes go most
                // significant first, and wider values are cut: 0x102 as a short gives 01 02, and
                // -1 as a byte gives FF.
                values.write(number(t[v]) >> 8 * b);
            }
        }
    }

    static int number(String s) {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16)
                : s.startsWith("-0x") ? -Integer.parseInt(s.substring(3), 16) : Integer.parseInt(s);
    }

    static void parse(List<String> lines) throws Exception {
        ByteArrayOutputStream values = null;
        int size = 0;
        int offset = 0;
        // PNG state
        int pngOffset = 0, pngLength = 0, pngDir = -1, width = 0, height = 0;
        int[] palette = null;
        byte[] pixels = null;
        // Hole state
        int hole = -1;
        ByteArrayOutputStream blob = null;
        int features = 0, aims = 0;
        byte[] heights = null;

        // The loop runs one line past the end with a made-up "end", so the last values, PNG and
        // hole are flushed like any other.
        for (int l = 0; l <= lines.size(); l++) {
            String line = l < lines.size() ? lines.get(l) : "end";
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            String[] t = line.trim().split("[\\s,]+");
            if (t[0].length() == 0) {
                continue;
            }
            char first = t[0].charAt(0);
            if (values != null && (first == '-' || Character.isDigit(first))) {
                writeValues(values, size, t, 0);
                continue;
            }
            // A new directive ends the previous one
            if (values != null) {
                put(offset, values.toByteArray());
                values = null;
            }
            // A PNG is built only when a directive other than "pixels" follows its palette. So
            // png, palette and pixels must come in that order, and with no pixels every pixel is
            // 0.
            if (palette != null && !t[0].equals("pixels")) {
                byte[] png = png(width, height, palette, pixels, pngLength);
                if (pngDir < 0) {
                    put(pngOffset, png);
                } else {
                    // The stored offset is the absolute address in the shared space, not one
                    // within the file. Directory 6750 takes its PNGs only from the gnrl1 and gnrl2
                    // gaps.
                    int at = place(png, pngDir == 6750 ? new int[] {1, 2} : new int[] {0, 1, 2});
                    // Each directory entry is 4 bytes: the offset and then the length, both as
                    // big-endian shorts.
                    putShort(pngDir + pngOffset * 4, at);
                    putShort(pngDir + pngOffset * 4 + 2, png.length);
                }
                palette = null;
            }
            // Only the next hole or the end flushes a hole, so other directives may sit among its
            // lines. A "heights" must come before the flush.
            if (blob != null && (t[0].equals("hole") || t[0].equals("end"))) {
                // The feature count is the blob's last byte, after the box, the features and the
                // aims.
                blob.write(features);
                byte[] featureBlob = blob.toByteArray();
                int at = place(featureBlob, 2, 1);
                // courseData holds 8 bytes a hole from 6067: blob offset, blob length, heights
                // offset, heights length. The 18 holes fill 6067..6210, just before the par bytes
                // at 6211.
                putShort(6067 + hole * 8, at);
                putShort(6067 + hole * 8 + 2, featureBlob.length);
                at = place(heights, 2, 1);
                putShort(6067 + hole * 8 + 4, at);
                putShort(6067 + hole * 8 + 6, heights.length);
                blob = null;
            }
            switch (t[0]) {
                case "at":
                    offset = number(t[1]);
                    size = t[2].equals("byte") ? 1 : t[2].equals("short") ? 2 : 4;
                    values = new ByteArrayOutputStream();
                    writeValues(values, size, t, 3);
                    break;
                case "png":
                    if (t[1].equals("dir")) {
                        pngDir = number(t[2]);
                        pngOffset = number(t[3]);
                        pngLength = 0;
                    } else {
                        pngDir = -1;
                        pngOffset = number(t[1]);
                        pngLength = number(t[2]);
                    }
                    width = number(t[t.length - 2]);
                    height = number(t[t.length - 1]);
                    pixels = new byte[width * height];
                    break;
                case "palette":
                    palette = new int[t.length - 1];
                    for (int i = 1; i < t.length; i++) {
                        palette[i - 1] = t[i].equals("-") ? -1 : Integer.parseInt(t[i], 16);
                    }
                    break;
                case "pixels":
                    for (int y = 0; y < height; y++) {
                        String row = lines.get(++l);
                        for (int x = 0; x < width; x++) {
                            // Pixel rows are read as they stand, neither trimmed nor cut at '#'. A
                            // short row is padded with index 0.
                            char c = x < row.length() ? row.charAt(x) : '.';
                            pixels[y * width + x] = (byte) (c == '.' ? 0 : Character.digit(c, 36));
                        }
                    }
                    break;
                case "hole":
                    hole = number(t[1]) - 1;
                    put(6211 + hole, new byte[] {(byte) number(t[3])});
                    // The tokens are hole N par P horizon D, so t[3] is the par and t[5] the
                    // horizon. The horizon shorts end at 25314 + 18 * 2 = 25350, the end of gnrl2.
                    putShort(25314 + hole * 2, number(t[5]));
                    blob = new ByteArrayOutputStream();
                    features = 0;
                    aims = 0;
                    break;
                case "box":
                    for (int i = 1; i <= 4; i++) {
                        word(blob, number(t[i]));
                    }
                    break;
                case "feature": {
                    // Points split into separate X and Y tokens. So n is the token count, less
                    // "feature" and TYPE, halved. The count and the type are single bytes.
                    int n = (t.length - 2) / 2;
                    blob.write(n);
                    blob.write(number(t[1]));
                    int x = number(t[2]);
                    int y = number(t[3]);
                    word(blob, x);
                    word(blob, y);
                    for (int p = 1; p < n; p++) {
                        int nx = number(t[2 + p * 2]);
                        int ny = number(t[3 + p * 2]);
                        int dx = nx - x;
                        int dy = ny - y;
                        // A delta packs into one byte as (dx + 8) * 16 + (dy + 8), so dx 1, dy -2
                        // gives 9 * 16 + 6 = 150. A zero step is excluded, which keeps 136 (what
                        // it would pack to) free as the escape.
                        if (dx >= -8 && dx <= 7 && dy >= -8 && dy <= 7 && (dx != 0 || dy != 0)) {
                            blob.write((dx + 8 << 4) + dy + 8);
                        } else {
                            // 136 is the escape for an absolute point
                            blob.write(136);
                            word(blob, nx);
                            word(blob, ny);
                        }
                        x = nx;
                        y = ny;
                    }
                    features++;
                    break;
                }
                case "aim":
                    word(blob, number(t[1]));
                    word(blob, number(t[2]));
                    aims++;
                    break;
                case "heights": {
                    int w = number(t[1]);
                    int h = number(t[2]);
                    // The header is w and h, one byte each, then two heights a byte, rounded up: a
                    // 3x3 grid takes 2 + 5 bytes.
                    heights = new byte[2 + (w * h + 1) / 2];
                    heights[0] = (byte) w;
                    heights[1] = (byte) h;
                    for (int y = 0; y < h; y++) {
                        String row = lines.get(++l).trim();
                        for (int x = 0; x < w; x++) {
                            int i = y * w + x;
                            // Even cells go in the low nibble and odd cells in the high one. Rows
                            // are trimmed but not padded, so each row needs W digits.
                            heights[2 + (i >> 1)] |= (byte) (Character.digit(row.charAt(x), 16) << ((i & 1) * 4));
                        }
                    }
                    break;
                }
                case "end":
                    break;
                default:
                    throw new IllegalStateException("line " + (l + 1) + ": unknown directive " + t[0]);
            }
        }
    }

    /** A little-endian 16-bit word of a hole blob. */
    static void word(ByteArrayOutputStream blob, int value) {
        // Little-endian, unlike the big-endian values of "at" and the directories.
        blob.write(value);
        blob.write(value >> 8);
    }

    /** A palette PNG; a length above 0 pads it with a tEXt chunk to exactly that many bytes. */
    static byte[] png(int width, int height, int[] palette, byte[] pixels, int length) throws Exception {
        // The smallest depth that can index the palette: 3 colours take 2 bits, 17 take 8.
        int depth = palette.length <= 2 ? 1 : palette.length <= 4 ? 2 : palette.length <= 16 ? 4 : 8;
        int rowBytes = (width * depth + 7) / 8;
        // Each row starts with a filter-type byte, left at 0 (None).
        byte[] raw = new byte[height * (rowBytes + 1)];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int bit = x * depth;
                // The leftmost pixel takes the high bits: with depth 2, x = 1 shifts by 8 - 2 - 2
                // = 4.
                raw[y * (rowBytes + 1) + 1 + bit / 8] |= (byte) (pixels[y * width + x] << (8 - depth - bit % 8));
            }
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        byte[] idat = new byte[deflater.deflate(buffer)];
        System.arraycopy(buffer, 0, idat, 0, idat.length);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        // Colour type 3 is indexed colour; compression, filter and interlace are all 0.
        ihdr.write(new byte[] {(byte) depth, 3, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        int clear = 0;
        for (int c = 0; c < palette.length; c++) {
            plte[c * 3] = (byte) (palette[c] >> 16);
            plte[c * 3 + 1] = (byte) (palette[c] >> 8);
            plte[c * 3 + 2] = (byte) palette[c];
            if (palette[c] == -1) {
                clear = c + 1;
            }
        }
        chunk(png, "PLTE", plte);
        // tRNS runs only up to the last transparent entry; the PNG rules make later entries
        // opaque. A transparent entry sits in PLTE as FFFFFF.
        if (clear > 0) {
            byte[] trns = new byte[clear];
            for (int c = 0; c < clear; c++) {
                trns[c] = (byte) (palette[c] == -1 ? 0 : 255);
            }
            chunk(png, "tRNS", trns);
        }
        chunk(png, "IDAT", idat);
        if (length > 0) {
            // The 24 bytes are the tEXt chunk's 12 bytes of framing plus the 12 of IEND. A length
            // of 300 with 250 bytes so far leaves 26 bytes of text and a file of exactly 300.
            int pad = length - png.size() - 24;
            if (pad < 2) {
                throw new IllegalStateException("a " + width + "x" + height + " PNG does not fit in " + length + " bytes");
            }
            byte[] text = new byte[pad];
            java.util.Arrays.fill(text, (byte) ' ');
            // The text is the keyword "c", its null separator, then spaces, which is why it needs
            // at least 2 bytes.
            text[0] = 'c';
            text[1] = 0;
            chunk(png, "tEXt", text);
        }
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws Exception {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(body.length);
        byte[] name = type.getBytes("US-ASCII");
        out.write(name);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.writeInt((int) crc.getValue());
    }
}
