import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * The art is missing, so a sheet is described by one line of sprites.txt: its animations, the
 * frames of each, the frame time in ms, a flat ARGB colour, the frame boxes (an animation's box
 * may bring its own colour) and the anchor points. Every
 * frame draws as a blank box of that colour. Frames are numbered over the whole sheet, animation
 * by animation. The font sheet (a line that says font) draws text with the JDK's font.
 */
final class SpriteSheet
{
    static final int HCENTER = 1;
    static final int VCENTER = 2;
    static final int RIGHT = 8;
    static final int TOP = 16;
    static final int BOTTOM = 32;
    int[] animationStart;
    int frameTime;
    private int frames;
    private int color;
    // x, y, width and height, by animation.
    private int[][] boxes;
    private int[] anchors;
    private int palette;
    private Font font;
    // Text is measured on one small image, made once, not on each wrap or draw.
    private static final Graphics MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
    
    /**
     * Reads every sheet of the resource; indices it does not name stay null.
     */
    static SpriteSheet[] load(final String resource) throws IOException {
        // Indices run from 0 to 47; a higher one throws.
        final SpriteSheet[] sheets = new SpriteSheet[48];
        for (final String line : Game.readResource(resource)) {
            final String[] parts = line.trim().split("\\s+");
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            final SpriteSheet sheet = new SpriteSheet();
            sheets[Integer.parseInt(parts[0])] = sheet;
            if (parts[1].equals("font")) {
                sheet.setStyle(0);
                continue;
            }
            final int animations = Integer.parseInt(parts[1]);
            sheet.frames = Integer.parseInt(parts[2]);
            sheet.frameTime = Integer.parseInt(parts[3]);
            // Read as a long, then cut to int, so a colour with the top bit set, such as FF000000,
            // still parses.
            sheet.color = (int)Long.parseLong(parts[4], 16);
            sheet.anchors = numbers(parts[6]);
            sheet.animationStart = new int[animations];
            sheet.boxes = new int[animations][];
            // The first box serves every animation; "a:box" gives animation a its own.
            for (final String box : parts[5].split(";")) {
                final int colon = box.indexOf(':');
                for (int i = 0; i < animations; ++i) {
                    // A box with no index fills only animations still without one, so the first
                    // plain box wins; an indexed box replaces whatever is there. With three
                    // animations, "0,0,10,10;2:0,0,20,20" gives animation 2 the second box.
                    if (colon < 0 ? sheet.boxes[i] == null : i == Integer.parseInt(box.substring(0, colon))) {
                        sheet.boxes[i] = numbers(box.substring(colon + 1));
                    }
                }
            }
            for (int i = 0; i < animations; ++i) {
                // Animation i starts at i * frames; with 4 frames animation 2 starts at 8.
                sheet.animationStart[i] = i * sheet.frames;
            }
        }
        return sheets;
    }
    
    private static int[] numbers(final String list) {
        final String[] parts = list.split(",");
        final int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            // Long.decode takes 0x and # prefixes and a sign; the same long-to-int cut lets full
            // ARGB values through.
            values[i] = (int)(long)Long.decode(parts[i]);
        }
        return values;
    }
    
    private int[] box(final int frameId) {
        // Every animation has the same frame count, so frameId / frames is its animation: at 4
        // frames, frame 9 is animation 2. Ids past the end use the last box.
        return this.boxes[Math.min(frameId / this.frames, this.boxes.length - 1)];
    }
    
    int getFrameCount(final int animation) {
        return this.frames;
    }
    
    int getOffsetX(final int frameId) {
        return 0;
    }
    
    int getOffsetY(final int frameId) {
        return 0;
    }
    
    /**
     * rect gets x, y, width and height relative to the unit's position; transform 2 mirrors X.
     */
    void getFrameRect(final int animation, final int frame, final int module, final int[] rect, final int transform) {
        final int[] box = this.box(this.animationStart[animation] + frame);
        // Mirroring flips the box about the unit's x: a box at 0 of width 16 then runs from -16 to
        // 0.
        rect[0] = (transform & 2) != 0 ? -box[0] - box[2] : box[0];
        rect[1] = box[1];
        rect[2] = box[2];
        rect[3] = box[3];
    }
    
    /**
     * The same box as left, top, right and bottom.
     */
    void getModuleRect(final int[] rect, final int animation, final int frame, final int module, final int flags, final int transform) {
        this.getFrameRect(animation, frame, module, rect, transform);
        rect[2] += rect[0];
        rect[3] += rect[1];
    }
    
    /**
     * Left, top, right and bottom of a frame drawn at x, y.
     */
    void getSpriteBounds(final int[] rect, final int frameId, final int x, final int y, final int anchor) {
        final int[] box = this.box(frameId);
        rect[0] = x + box[0];
        rect[1] = y + box[1];
        rect[2] = rect[0] + box[2];
        rect[3] = rect[1] + box[3];
    }
    
    int getModule(final int frameId, final int index) {
        return frameId;
    }
    
    int getModuleY(final int module) {
        return this.box(module)[1];
    }
    
    int getHeight(final int module) {
        return this.box(module)[3];
    }
    
    /**
     * Pixel x, y pairs from the unit's position, the same for every frame.
     */
    int[] getAnchors(final int frameId) {
        return this.anchors;
    }
    
    /**
     * 0 plain, 1 slowed (tinted blue), 2 hidden (half seen).
     */
    void setPalette(final int palette) {
        this.palette = palette;
    }
    
    void drawFrame(final Graphics g, final int animation, final int frame, final int x, final int y, final int transform, final int offsetX, final int offsetY) {
        // The animation wraps round the sheet's animation count.
        this.drawSprite(g, this.animationStart[animation % this.animationStart.length] + frame, x + offsetX, y + offsetY, transform);
    }
    
    void drawSprite(final Graphics g, final int frameId, final int x, final int y, final int transform) {
        final int[] box = this.box(frameId);
        // A box may carry a fifth number, the colour of its animation.
        int argb = box.length > 4 ? box[4] : this.color;
        if (this.palette == 1) {
            // A quarter of each channel, lifted most in blue; no channel carries into the next.
            argb = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2) + 0x2040C0;
        }
        else if (this.palette == 2) {
            // The colour stays, with its alpha set to 0x50.
            argb = (argb & 0xFFFFFF) | 0x50000000;
        }
        final int left = (transform & 2) != 0 ? x - box[0] - box[2] : x + box[0];
        g.setColor(new Color(argb, true));
        g.fillRect(left, y + box[1], box[2], box[3]);
        g.setColor(new Color(argb & 0xFF000000, true));
        // The outline is black in the fill's alpha; one less than the size because drawRect covers
        // one pixel more than it is given.
        g.drawRect(left, y + box[1], box[2] - 1, box[3] - 1);
    }
    
    // The font sheet.
    
    void setStyle(final int style) {
        this.font = new Font(Font.SANS_SERIF, style == 1 ? Font.BOLD : Font.PLAIN, style == 1 ? 15 : 13);
    }
    
    private FontMetrics metrics() {
        return MEASURE.getFontMetrics(this.font);
    }
    
    void drawString(final Graphics g, final String text, final int x, final int y, final int anchor) {
        // -1 is 0xFFFFFFFF, opaque white.
        this.drawString(g, text, x, y, anchor, -1);
    }
    
    void drawString(final Graphics g, final String text, int x, int y, final int anchor, final int argb) {
        g.setFont(this.font);
        final FontMetrics metrics = g.getFontMetrics();
        if ((anchor & HCENTER) != 0) {
            x -= metrics.stringWidth(text) / 2;
        }
        else if ((anchor & RIGHT) != 0) {
            x -= metrics.stringWidth(text);
        }
        if ((anchor & VCENTER) != 0) {
            // The baseline drops by half of ascent less descent, so the text's middle sits on y.
            y += (metrics.getAscent() - metrics.getDescent()) / 2;
        }
        else if ((anchor & BOTTOM) != 0) {
            y -= metrics.getDescent();
        }
        else {
            // With no vertical anchor, y is the top of the text.
            y += metrics.getAscent();
        }
        g.setColor(Color.BLACK);
        // A black shadow one pixel down and right is drawn first.
        g.drawString(text, x + 1, y + 1);
        g.setColor(new Color(argb, true));
        g.drawString(text, x, y);
    }
    
    /**
     * Greedy wrap at spaces within width pixels; hardBreaks also breaks at newlines. The result
     * holds the line count, then each line's start and end offsets.
     */
    short[] wrapText(final String text, final int width, final boolean hardBreaks) {
        final FontMetrics metrics = this.metrics();
        // Each line moves start on by at least one, so there are at most length lines; offsets are
        // shorts, so text past 32767 characters would wrap around.
        final short[] lines = new short[1 + 2 * (text.length() + 1)];
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int scan = start;
            while (scan < text.length()) {
                int wordEnd = scan;
                while (wordEnd < text.length() && text.charAt(wordEnd) != ' ' && !(hardBreaks && text.charAt(wordEnd) == '\n')) {
                    ++wordEnd;
                }
                // A line always takes its first word, even one wider than width.
                if (end > start && metrics.stringWidth(text.substring(start, wordEnd)) > width) {
                    break;
                }
                end = wordEnd;
                scan = wordEnd + 1;
                if (wordEnd < text.length() && text.charAt(wordEnd) == '\n') {
                    break;
                }
            }
            // Line k's start and end sit at 1 + 2k and 2 + 2k.
            lines[1 + 2 * lines[0]] = (short)start;
            lines[2 + 2 * lines[0]] = (short)end;
            ++lines[0];
            // Skips the space or newline that ended the line.
            start = end + 1;
        }
        return lines;
    }
    
    /**
     * Draws up to count lines from first; the anchor places the block as drawString places one
     * line.
     */
    void drawWrappedText(final Graphics g, final String text, final short[] lines, final int x, int y, final int first, final int count, final int anchor, final int argb) {
        // With first at or past the line count nothing is drawn.
        final int shown = Math.min(count, lines[0] - first);
        final int height = this.metrics().getHeight();
        if ((anchor & VCENTER) != 0) {
            // The block moves up by half its extra lines: 3 lines of height 16 start 16 higher.
            y -= (shown - 1) * height / 2;
        }
        for (int i = 0; i < shown; ++i) {
            final int line = first + i;
            this.drawString(g, text.substring(lines[1 + 2 * line], lines[2 + 2 * line]), x, y + i * height, anchor, argb);
        }
    }
}
