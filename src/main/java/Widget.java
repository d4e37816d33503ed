/*
 * Draws a block of text, wrapped into lines by BitmapFont, inside its bounds and scrolls it a
 * whole line at a time. setText wraps the text and shrinks the bounds to a whole number of lines
 * centered in the old height. It then subscribes to the scroll events when the text is taller than
 * that, or, for alignment 0, centers the text vertically. onEvent moves scrollOffset by one line
 * height within the text's range, and draw paints only the lines that can fall inside the clip,
 * offsetting each by its alignment. scrollOffset is the pixel shift of the first line: negative
 * while scrolled and positive when short centered text sits lower.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A word-wrapped, scrollable text label.
 * Alignment: 0 center, 1 left, 2 right, 3 justified.
 */
public final class Widget extends Drawable {
    byte[] text;
    byte alignment;
    byte font;
    boolean active = true;
    int scrollOffset;
    int textId;
    int[] lineStarts;
    boolean canScrollUp;
    boolean canScrollDown;
    /**
     * The number of lines that fit in the bounds, capped at the line count; draw paints at most
     * this many plus one.
     */
    private int maxStart;
    /**
     * An extra clip given relative to the widget's top-left corner, which draw intersects with the
     * bounds.
     */
    public Rect clipRect = null;
    private byte padding = 0;
    private boolean dirty2 = false;

    /**
     * This constructor ignores align and repaint. Alignment is forced to 0 (center) and
     * depth to 0.
     */
    public Widget(short left, short top, short width, short height,
                  byte[] text, byte font, byte align, byte repaint) {
        // Rect takes left, top, right and bottom, so the width and height are added to the corner.
        super(new Rect(left, top, left + width, top + height));
        this.font = font;
        textId = -1;
        alignment = 0;
        // setText runs after alignment is set, so its alignment check sees the forced center
        // alignment.
        setText(text);
        depth = 0;
        elementType = 5;
    }

    /**
     * No text is set here, so draw returns at once until setText is called.
     */
    public Widget(short left, short top, short width, short height, int textIndex,
                  byte font, byte align, byte repaint) {
        super(new Rect(left, top, left + width, top + height));
        this.font = font;
        textId = -1;
        alignment = align;
        depth = repaint;
        elementType = 5;
    }

    /**
     * Events 12 and 13 are the scroll events that onEvent handles.
     */
    public final void setActive(boolean active) {
        // subscribe ignores duplicates, so calling this with true again does not register the
        // widget twice.
        if (!active) {
            Events.unsubscribe(this, (byte) 12);
            Events.unsubscribe(this, (byte) 13);
        } else {
            Events.subscribe(this, (byte) 12);
            Events.subscribe(this, (byte) 13);
        }
        this.active = active;
    }

    public final void setClip(int left, int top, int right, int bottom) {
        clipRect = new Rect(left, top, right, bottom);
    }

    public final void setText(int index, boolean chs) {
        textId = index;
        setText(TextUtil.selectVariant(ResourceCache.getBytes(index), (byte) 42, (byte) 47, (byte) 42, !chs));
    }

    public final void setText(int index) {
        textId = index;
        setText(ResourceCache.getBytes(index));
    }

    /**
     * lineStarts holds each line's start plus one final end offset, so the line count is length -
     * 1 (see draw's use of i + 1).
     */
    public final void setText(byte[] newText) {
        text = newText;
        // wrapLines decides where each line starts for the current width and font.
        lineStarts = BitmapFont.wrapLines(newText, bounds.getWidth(), font);
        scrollOffset = 0;
        // Dropping the scroll subscriptions first means text that fits stops receiving events 12
        // and 13; overflowing text subscribes again below.
        Events.unsubscribe(this, (byte) 12);
        Events.unsubscribe(this, (byte) 13);
        // fitLines is the number of whole lines that fit. For example, height 50 with line height 12
        // gives fitLines = 4 and fitHeight = 48.
        int fitLines = bounds.getHeight() / BitmapFont.lineHeight(font);
        int fitHeight = fitLines * BitmapFont.lineHeight(font);
        maxStart = fitLines < lineStarts.length - 1 ? fitLines : lineStarts.length - 1;
        canScrollUp = false;
        canScrollDown = fitLines < lineStarts.length - 1;
        // The spare pixels are split evenly: with height 50 and fitHeight 48, the box moves down 1
        // pixel and shrinks to 48. A later setText finds the height already a multiple of the line
        // height, so the box stays where it is.
        bounds.move(0, bounds.getHeight() - fitHeight >> 1);
        bounds.resize(-1, fitHeight);
        // Here the text is taller than the shrunk box, and setActive(active) subscribes only if
        // the widget is active.
        if ((lineStarts.length - 1) * BitmapFont.lineHeight(font) > bounds.getHeight()) {
            setActive(active);
        } else if (alignment == 0) {
            // For example, height 48 with two lines of 12 gives scrollOffset (48 - 24) >> 1 = 12.
            // Alignments 1 to 3 start at the top with offset 0.
            centerText();
        }
        repaint((byte) 100);
    }

    public final void setFont(byte font) {
        this.font = font;
        repaint((byte) 100);
    }

    public final boolean canScroll() {
        if (bounds.getHeight() < (lineStarts.length - 1) * BitmapFont.lineHeight(font))
            return true;
        return false;
    }

    final void centerText() {
        scrollOffset = bounds.getHeight() - (lineStarts.length - 1) * BitmapFont.lineHeight(font) >> 1;
    }

    /**
     * Event 12 shifts the text down one line toward its start, clamped at 0. Event 13 shifts it
     * up, clamped so the last line's bottom meets the box bottom. Events 46 and 47 are posted only
     * when the move was not clamped. With six lines of 12 in a box of 48, the lowest offset is
     * -24: from -12, event 13 reaches -24 and posts 47, while a further 13 gives -36, which is
     * clamped back to -24 with nothing posted.
     */
    public final void onEvent(byte event) {
        if (!canScroll()) return;
        if (event == 12) {
            canScrollDown = true;
            scrollOffset += BitmapFont.lineHeight(font);
            if (scrollOffset > 0) {
                scrollOffset = 0;
            } else {
                Events.post(46);
            }
            canScrollUp = scrollOffset != 0;
            repaint((byte) 100);
        } else if (event == 13) {
            canScrollUp = true;
            scrollOffset -= BitmapFont.lineHeight(font);
            if ((lineStarts.length - 1) * BitmapFont.lineHeight(font) + scrollOffset < bounds.getHeight()) {
                scrollOffset = bounds.getHeight() - (lineStarts.length - 1) * BitmapFont.lineHeight(font);
            } else {
                Events.post(47);
            }
            canScrollDown = scrollOffset != bounds.getHeight() - (lineStarts.length - 1) * BitmapFont.lineHeight(font);
            repaint((byte) 100);
        }
    }

    public final void draw(Graphics g, Rect clip) {
        if (text == null) return;
        if (!visible) return;
        // The clip always starts as the bounds; a passed clip and clipRect can only narrow it
        // further.
        if (clip == null) {
            g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        } else {
            g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
            g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
        }
        if (clipRect != null) {
            g.clipRect(bounds.left + clipRect.left, bounds.top + clipRect.top,
                    clipRect.getWidth(), clipRect.getHeight());
        }

        int dx = 0;
        int lh = BitmapFont.lineHeight(font);
        int startLine = scrollOffset >= 0 ? 0 : -scrollOffset / lh;
        int endLine = startLine + maxStart < lineStarts.length - 1
                ? startLine + maxStart + 1
                : lineStarts.length - 1;
        boolean needsReset = false;

        for (int i = startLine; i < endLine; i++) {
            if (alignment == 0) {
                // Centered lines start at half the spare width.
                dx = bounds.getWidth() - BitmapFont.measureRange(text, lineStarts[i], lineStarts[i + 1], font) >> 1;
                BitmapFont.drawRange(text, lineStarts[i], lineStarts[i + 1], bounds.left + dx, bounds.top + scrollOffset + lh * i, g, font);
            } else if (alignment == 1) {
                BitmapFont.drawRange(text, lineStarts[i], lineStarts[i + 1], bounds.left, bounds.top + scrollOffset + lh * i, g, font);
            } else if (alignment == 2) {
                dx = bounds.getWidth() - BitmapFont.measureRange(text, lineStarts[i], lineStarts[i + 1], font);
                BitmapFont.drawRange(text, lineStarts[i], lineStarts[i + 1], bounds.left + dx, bounds.top + scrollOffset + lh * i, g, font);
            } else if (alignment == 3) {
                // Justification temporarily widens the font's shared space width; orig restores it
                // after the line so other text keeps normal spacing.
                byte orig = BitmapFont.spaceWidths[font];
                int w;
                // Only lines wider than three quarters of the box that also contain a space are
                // stretched; a box 100 wide needs a line wider than 75.
                if ((w = BitmapFont.measureRange(text, lineStarts[i], lineStarts[i + 1], font)) > bounds.getWidth() * 3 >> 2
                        && new String(text, lineStarts[i], lineStarts[i + 1] - lineStarts[i]).indexOf(' ') >= 0) {
                    // The width grows one step after each measurement, so on exit it is one past
                    // the width that first reached the box. Subtracting 2 leaves the last width
                    // whose measure was still narrower than the box.
                    while (w < bounds.getWidth()) {
                        w = BitmapFont.measureRange(text, lineStarts[i], lineStarts[i + 1], font);
                        BitmapFont.spaceWidths[font]++;
                    }
                    BitmapFont.spaceWidths[font] -= 2;
                }
                // A leading space on a justified line is skipped so the line stays flush with the
                // left edge; dx stays 0 for this alignment.
                needsReset = text[lineStarts[i]] == 32;
                BitmapFont.drawRange(text, lineStarts[i] + (needsReset ? 1 : 0), lineStarts[i + 1], bounds.left + dx, bounds.top + scrollOffset + lh * i, g, font);
                BitmapFont.spaceWidths[font] = orig;
            }
        }
    }

    public final String toString() {
        return new StringBuffer().append("adr: ").append(hashCode())
                .append("; type: ").append(this.getClass())
                .append("; txt: ").append(text)
                .append("; font: ").append(font)
                .append("; alignment: ").append(alignment)
                .append("; bounds: ").append(bounds).toString();
    }
}
