/*
 * Draws one of several panel contents picked by an integer mode: centred text lines (2), an image
 * given directly (4) or built from the MIDlet's image table (5), a scorecard par row (6), one
 * player's score row (7), or a numbered hole grid (8). Each setter switches the mode and fills the
 * fields that mode reads, then paint dispatches on it and getContentWidth/getContentHeight report
 * the matching size. Score rows share indexAt to pick their first visible hole from scroll. All
 * numbers go through drawNumber, which clips glyphs out of jg.digitsImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PanelView {
    public JavaGolfMIDlet jg;
    public int mode;

    public Image image;
    public int width, padding, color;

    // Hole grid (mode 8)
    public int count, mask, cursor, columns;

    // Score rows (modes 6 and 7)
    public int scroll;
    public boolean highlighted;
    public int player;

    // Text lines (mode 2)
    public char[] chars;
    /**
     * charOffsets has one more entry than lineWidths: line i is the chars after charOffsets[i] up
     * to charOffsets[i+1], so the char at each offset itself is never drawn.
     */
    public int[] charOffsets, lineWidths;

    public PanelView(JavaGolfMIDlet jg) {
        this.jg = jg;
    }

    public final void setImage(Image image) {
        this.mode = 4;
        this.image = image;
    }

    /**
     * A non-negative index uses table entries 2*index and 2*index+1, except index 1, which
     * recolours entries 0 and 1 with 68 ints from readInts. A negative index -n maps to n-1 and
     * recolours the pair from 2*(n-1)+8 with a fresh 80-int array, so -1 uses entries 8 and 9.
     */
    public final void loadImage(int index) {
        this.mode = 5;

        if (index >= 0) {
            if (index == 1) {
                image = jg.createRecoloredImage(jg.imageTable[0], jg.imageTable[1], jg.readInts(9636, 68));
            } else {
                image = jg.createImage(jg.imageTable[index << 1], jg.imageTable[(index << 1) + 1]);
            }
        } else {
            index = -index - 1;
            image = jg.createRecoloredImage(jg.imageTable[(index << 1) + 8], jg.imageTable[(index << 1) + 9], new int[80]);
        }
    }

    /**
     * Resetting scroll makes indexAt start from the row's default first hole.
     */
    public final void setWidth(int width) {
        this.mode = 6;
        this.width = width;
        scroll = 0;
    }

    public final void setPlayer(int player, int width) {
        this.mode = 7;
        this.player = player;
        this.width = width;
        scroll = 0;
    }

    /**
     * Bit i of mask marks cell i (labelled i+1) as selected, and cursor is the cell that blinks.
     */
    public final void setGrid(int count, int columns, int mask, int cursor) {
        this.mode = 8;
        this.count = count;
        this.columns = columns;
        this.mask = mask;
        this.cursor = cursor;
    }

    public final void paint(Graphics g, int x, int y, int width) {
        switch (mode) {
            case 2:
                g.setColor(color);

                for (int i = 0; i < lineWidths.length; i++) {
                    // Centres each line: width 100 and line width 60 give x+20.
                    int offsetX = x + (width - lineWidths[i] >> 1);

                    g.drawChars(chars, charOffsets[i] + 1, charOffsets[i + 1] - charOffsets[i] - 1, offsetX, y + 2, Graphics.TOP | Graphics.LEFT);

                    // The step matches getContentHeight, which allows font height plus 1 per line.
                    y += jg.font.getHeight() + 1;
                }

                break;

            case 4:
            case 5:
                // Same centring as text: (width - content width) >> 1 added to x.
                x += width - getContentWidth() >> 1;

                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);

                break;

            case 6:
                int height = getContentHeight();
                // Number of 14 px hole columns that fit beside the 18 px total column: width 120
                // with padding 0 gives 98/14 = 7.
                int strokeCount = (this.width - padding - 22) / 14;

                int holeCount = jg.canvas.courseIndex[jg.canvas.gameMode];

                // A course index of -1 is treated as all 18 holes.
                if (holeCount == -1)
                    holeCount = 18;

                // Background
                g.setColor(0x227744);
                g.fillRect(x, y, width, height);

                // Label
                g.setColor(0xFFFFFF);
                g.drawString(jg.getText(124), x + 2, y + height - jg.font.getHeight(), Graphics.TOP | Graphics.LEFT);

                int par = 0;

                // Total par
                for (int i = 0; i < holeCount && i < 18; i++) {
                    // holeMask holds an 18-entry block per game mode, and only holes whose entry
                    // is 1 add to par.
                    if (jg.holeMask[jg.canvas.gameMode * 18 + i] == 1) {
                        par += jg.parTable[i];
                    }
                }

                drawNumber(g, par, 3, x + this.width - 16, y + 10, 12, 5, 1, -1, -1);

                int strokeX;
                int curHole;

                // Columns end 18 px before the right edge so the total stays visible: 7 columns at
                // width 120 start at x+4.
                strokeX = x + this.width - 18 - strokeCount * 14;

                curHole = indexAt(scroll);

                // indexAt gives -1 when too few enabled holes lie before the current one, so the
                // row starts at hole 0.
                if (curHole == -1)
                    curHole = 0;

                int strokeIndex;

                // curHole advances every pass, but only enabled holes use a column; the inclusive
                // bound lets the current hole itself be shown.
                for (strokeIndex = 0; strokeIndex < strokeCount && curHole < 18 && curHole <= holeCount; curHole++) {
                    if (jg.holeMask[jg.canvas.gameMode * 18 + curHole] == 1) {
                        // Every other used column gets a darker stripe.
                        if ((strokeIndex & 1) == 0) {
                            g.setColor(0x006622);
                            g.fillRect(strokeX, y, 14, height);
                        }

                        // Hole number
                        drawNumber(g, curHole + 1, 2, strokeX, y + 1, 12, 5, 1, -1, -1);

                        // Par
                        drawNumber(g, jg.parTable[curHole], 1, strokeX, y + 7, 12, 12, curHole == holeCount ? 2 : 0, 0x33AA44, 0x777777);

                        strokeIndex++;
                        strokeX += 14;
                    }
                }

                break;

            case 7:
                height = getContentHeight();
                strokeCount = (this.width - padding - 22) / 14;

                int backgroundColor = highlighted ? 0x33AA44 : 0x228833;
                int foregroundColor = highlighted ? 0x000000 : 0xFFFFFF;

                holeCount = jg.canvas.courseIndex[jg.canvas.gameMode];

                if (holeCount == -1)
                    holeCount = 18;

                // Background
                g.setColor(backgroundColor);
                g.fillRect(x, y - 1, width, height + 1);

                // Player name
                g.setColor(foregroundColor);
                // Players 0 to 3 are all labelled P1, player 4 P2, and higher players take text
                // 227+player.
                if (player < 4)
                    g.drawString("P1", x + 2, y + 1 + (height - jg.font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                else if (player == 4)
                    g.drawString("P2", x + 2, y + 1 + (height - jg.font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                else
                    g.drawString(jg.getText(227 + player), x + 2, y + 1 + (height - jg.font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

                // A highlighted row keeps its own colour under the total.
                if (!highlighted) {
                    // Background of the total
                    g.setColor(0x227744);
                    g.fillRect(x + this.width - 18, y - 1, 18, height + 1);
                }

                int strokes = 0;
                // Total strokes so far
                for (int i = 0; i < holeCount && i < 18; i++) {
                    if (jg.holeMask[jg.canvas.gameMode * 18 + i] == 1) {
                        // scores holds 18 entries per player, read at player*18 + hole.
                        strokes += jg.scores[player * 18 + i];
                    }
                }

                drawNumber(g, strokes, 3, x + this.width - 16, y + 1, 14, 12, highlighted ? 0 : 1, -1, -1);

                curHole = indexAt(scroll);

                if (curHole == -1)
                    curHole = 0;

                for (strokeX = x + this.width - 18 - strokeCount * 14, strokeIndex = 0; strokeIndex < strokeCount && curHole < 18 && curHole <= holeCount; curHole++) {
                    // Here holeCount equals this course index, so this is always the last pass;
                    // the call with 0 draws only the filled circle and uses no column.
                    if (curHole == jg.canvas.courseIndex[jg.canvas.gameMode]) {
                        // Empty marker for the current hole
                        drawNumber(g, 0, 1, strokeX, y, 12, 12, 0, 0x227744, -1);
                    } else if (jg.holeMask[jg.canvas.gameMode * 18 + curHole] == 1) {
                        if ((strokeIndex & 1) == 0) {
                            // Lowers each channel without borrow: 0x33AA44 becomes 0x119922 and
                            // 0x228833 becomes 0x007711.
                            g.setColor(backgroundColor - 0x221122);
                            g.fillRect(strokeX, y - 1, 14, height + 1);
                        }

                        foregroundColor = 0xDDDDEE;
                        // Colour is set by comparing the hole's strokes to its par: above, below,
                        // or equal keeping 0xDDDDEE.
                        if (jg.scores[player * 18 + curHole] > jg.parTable[curHole])
                            foregroundColor = 0xBB6677;
                        else if (jg.scores[player * 18 + curHole] < jg.parTable[curHole])
                            foregroundColor = 0x88CCFF;

                        // Strokes on the hole
                        drawNumber(g, jg.scores[player * 18 + curHole], 2, strokeX, y + 1, 12, 12, 0, foregroundColor, 0x777777);

                        strokeIndex++;
                        strokeX += 14;
                    }
                }

                break;

            case 8:
                for (int i  = 0; i < count; i++) {
                    // Bit value 4 of stateTicks toggles every 4 ticks, so the cursor cell blinks
                    // between this white look and its normal look.
                    if (i == cursor && (jg.stateTicks & 4) == 0) {
                        // Cells sit on a 13 px pitch at column i%columns and row i/columns: with 6
                        // columns, cell 8 is at +26, +13 inside the centred grid.
                        drawNumber(g, i + 1, 2, x + (width - getContentWidth() >> 1) + (i % columns) * 13, y + (i / columns) * 13, 12, 12, 0, 0xFFFFFF, 0x777777);
                    } else if ((mask & (1 << i)) != 0) {
                        // Selected
                        drawNumber(g, i + 1, 2, x + (width - getContentWidth() >> 1) + (i % columns) * 13, y + (i / columns) * 13, 12, 12, 2, 0x33AA44, 0x777777);
                    } else {
                        drawNumber(g, i + 1, 2, x + (width - getContentWidth() >> 1) + (i % columns) * 13, y + (i / columns) * 13, 12, 12, 0, 0x006622, -1);
                    }
                }
                break;
        }
    }

    /**
     * Walks back from the current hole (17 when the index is -1), counting enabled holes until
     * visible columns + scroll - 1 are found. With 7 columns, scroll 0 and current hole 10 all
     * enabled, the count of 6 stops at hole 4. Returns -1 if hole 0 is reached with count left or
     * the starting count is negative.
     */
    public final int indexAt(int scroll) {
        int curHole = jg.canvas.courseIndex[jg.canvas.gameMode];

        if (curHole == -1) {
            curHole = 17;
        }

        int offsetHole;

        for (offsetHole = (width - padding - 22) / 14 + scroll - 1; offsetHole > 0 && curHole > 0; ) {
            curHole--;
            if (jg.holeMask[jg.canvas.gameMode * 18 + curHole] == 1) {
                offsetHole--;
            }
        }

        return offsetHole == 0 ? curHole : -1;
    }

    /**
     * A colour of -1 skips the circle fill or outline, and index selects a 5 px glyph row in
     * digitsImage.
     */
    public final void drawNumber(Graphics g, int number, int digitCount, int x, int y, int width, int height, int index, int foregroundColor, int backgroundColor) {
        // Background
        if (foregroundColor != -1) {
            g.setColor(foregroundColor);
            g.fillArc(x, y, width, height, 0, 360);
        }

        // Outline
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.drawArc(x, y, width, height, 0, 360);
        }

        // Zero leaves only the circle, used as an empty marker.
        if (number == 0)
            return;

        int dig = 0;

        // Counts decimal digits: 123 gives 3.
        for (int rest = number; rest != 0; rest /= 10)
            dig += 1;

        // clipRect can only shrink the clip, so the original is saved and restored after each
        // digit.
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipW = g.getClipWidth();
        int origClipH = g.getClipHeight();

        // Centres the 5 px glyph height: height 12 moves y down 3.
        y += (height - 5 >> 1);

        // Digits are drawn from last to first
        if (dig > digitCount) {
            // Too many digits: every place shows the glyph at offset 40
            int dx = x + (width - digitCount * 5 + 1 >> 1) + (digitCount - 1) * 5;

            for (int i = 0; i < digitCount; i++) {
                g.clipRect(dx, y, 4, 5);
                g.drawImage(jg.digitsImage, dx - 40, y - index * 5, Graphics.TOP | Graphics.LEFT);

                g.setClip(origClipX, origClipY, origClipW, origClipH);

                dx -= 5;
            }
        } else {
            // Rightmost digit position in a centred block on a 5 px pitch: width 12 with 2 digits
            // puts digits at x+6 and x+1.
            int dx = x + (width - dig * 5 + 1 >> 1) + (dig - 1) * 5;

            while (number != 0) {
                g.clipRect(dx, y, 4, 5);
                // Shifts the strip left by digit*4 so that digit's 4 px glyph falls inside the
                // clipped cell.
                g.drawImage(jg.digitsImage, dx - (number % 10) * 4, y - index * 5, Graphics.TOP | Graphics.LEFT);

                g.setClip(origClipX, origClipY, origClipW, origClipH);

                dx -= 5;
                number /= 10;
            }
        }
    }

    public final int getContentHeight() {
        // In grid mode rows are count/columns with integer division: 18 cells in 6 columns give
        // 3*13-1 = 38.
        return mode == 2 ? ((jg.font.getHeight() + 1) * lineWidths.length) : (mode == 6 ? 20 : (mode == 7 ? 14 : (mode == 8 ? (count / columns) * 13 - 1 : image.getHeight())));
    }

    public final int getContentWidth() {
        return mode == 2 || mode == 6 || mode == 7 ? width : (mode == 8 ? columns * 13 - 1 : image.getWidth());
    }

    public final Graphics getImageGraphics() {
        // MIDP's Image.getGraphics only works on mutable images.
        return image.getGraphics();
    }
}
