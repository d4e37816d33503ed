/*
 * Loads bitmap fonts from packed bytes, then measures, wraps and draws byte strings with them. Ten
 * logical fonts map through fontSlot onto six shared glyph tables, and through fontSpriteIds onto
 * sprite images. loadFont must fill a font's table before glyphIndex finds any glyph; until then
 * every character counts as unknown. Each stored glyph holds a part count, an advance and two
 * bearings, then 5-byte parts that drawGlyph decodes with readBits into source rectangles and
 * offsets. measureRange and drawRange apply the same spacing rules, so widths and the wrapLines
 * breaks built on them follow the positions drawRange draws at.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
  /**
   * Indexed by logical font, 0 to 9: the ResourceCache.images index that holds that font's glyph
   * pixels.
   */
  static final int[] fontSpriteIds;
  /**
   * Maps each logical font to one of six glyph tables. Fonts 6 to 9 reuse tables 1, 3, 2 and 5 but
   * draw from their own images.
   */
  private static byte[] fontSlot;
  /**
   * Pixel advance of a space for each logical font, since spaces have no glyph record.
   */
  static final byte[] spaceWidths;
  private static int[] lineHeights;
  private static Hashtable[] charIndexes;
  /**
   * Per table, one record per glyph: byte 0 is the part count, byte 1 the advance, byte 2 the left
   * bearing, byte 3 the right bearing, then 5 bytes per part.
   */
  private static byte[][][] glyphData;

  /**
   * Returns at once if the font's shared table already exists, so a second logical font mapped to
   * that table reuses the first load. Each glyph starts with a 1-bit flag. When the flag is set, a
   * 3-byte header packs a 7-bit advance, 5-bit left and right bearings and a 6-bit part count.
   * When it is clear, a 2-byte header packs a 9-bit advance and the part count, and both bearings
   * are zero. A big-endian 16-bit character code and partCount times 5 part bytes follow.
   */
  static boolean loadFont(final byte[] data, final int font, final int flags) {
    if (BitmapFont.charIndexes[BitmapFont.fontSlot[font]] != null) {
      return true;
    }
    // header: glyph count, then line height
    int pos = 0;
    int glyphCount = data[pos] & 255;
    ++pos;
    BitmapFont.charIndexes[BitmapFont.fontSlot[font]] = new Hashtable(glyphCount);
    BitmapFont.glyphData[BitmapFont.fontSlot[font]] = new byte[glyphCount][];
    BitmapFont.lineHeights[BitmapFont.fontSlot[font]] = data[pos];
    ++pos;
    int charIndex = 0;
    // charIndex moves in step with glyph, so the value stored in the hashtable is always the
    // glyph's position in glyphData.
    for (int glyph = 0; glyph < glyphCount; ++glyph, ++charIndex) {
      int leftBearing = 0;
      int rightBearing = 0;
      int compact;
      int advance;
      int partCount;
      if ((compact = readBits(1, data, pos << 3)) > 0) {
        advance = readBits(7, data, (pos << 3) + 1);
        leftBearing = readBits(5, data, (pos << 3) + 8);
        rightBearing = readBits(5, data, (pos << 3) + 13);
        partCount = readBits(6, data, (pos << 3) + 18);
        pos += 3;
      }
      else {
        advance = readBits(9, data, (pos << 3) + 1);
        partCount = readBits(6, data, (pos << 3) + 10);
        pos += 2;
      }
      int code;
      // Both code bytes are widened as unsigned; for example bytes 0x00 and 0xE9 give code 233.
      if (data[pos] >= 0) {
        code = data[pos] << 8;
      }
      else {
        code = (data[pos] + 256 << 8);
      }
      int lowByte;
      if (data[pos + 1] >= 0) {
        lowByte = data[pos + 1];
      }
      else {
        lowByte = data[pos + 1] + 256;
      }
      code += lowByte;
      pos += 2;
      BitmapFont.charIndexes[BitmapFont.fontSlot[font]].put(new Character((char)code), new Integer(charIndex));
      final int partBytes = partCount * 5;
      (BitmapFont.glyphData[BitmapFont.fontSlot[font]][glyph] = new byte[partBytes + 4])[0] = (byte)partCount;
      BitmapFont.glyphData[BitmapFont.fontSlot[font]][glyph][1] = (byte)advance;
      BitmapFont.glyphData[BitmapFont.fontSlot[font]][glyph][2] = (byte)leftBearing;
      BitmapFont.glyphData[BitmapFont.fontSlot[font]][glyph][3] = (byte)rightBearing;
      System.arraycopy(data, pos, BitmapFont.glyphData[BitmapFont.fontSlot[font]][glyph], 4, partBytes);
      pos += partCount * 5;
    }
    return true;
  }

  /**
   * Returns -1 for a character the table lacks, and also when the lookup throws, as it does before
   * loadFont has created the table.
   */
  private static int glyphIndex(char ch, int slot) {
    try {
      final Integer index;
      if ((index = (Integer)BitmapFont.charIndexes[BitmapFont.fontSlot[slot]].get(new Character(ch))) == null) {
        return -1;
      }
      return (int)index;
    }
    catch (Exception e) {
      return -1;
    }
  }

  static int measureText(final byte[] data, final int slot) {
    return measureRange(data, 0, data.length, slot);
  }
 
  /**
   * Sums widths over start to end, end excluded. A space adds spaceWidths, an unknown character
   * adds 5 (a newline adds nothing), and a glyph adds its advance minus its right bearing. Every
   * glyph but the first is pulled left by its left bearing, and the last character's right bearing
   * is added back. Example: two glyphs with advance 8, left bearing 1 and right bearing 2 measure
   * 6 + (-1 + 6 + 2) = 13.
   */
  static int measureRange(byte[] data, int start, int end, int slot) {
    int width = 0;
    for (int k = start; k < end; k++) {
      char c = charAt(data, k);
      if (c == 32) {
        width += spaceWidths[slot];
      } else {
        int glyph = glyphIndex(c, slot);
        if (glyph == -1) {
          if (c != '\n') width += 5;
        } else {
          if (k != start) {
            width -= glyphData[fontSlot[slot]][glyph][2];
          }
          width += glyphData[fontSlot[slot]][glyph][1] - glyphData[fontSlot[slot]][glyph][3];
          if (k == end - 1)
            width += glyphData[fontSlot[slot]][glyph][3];
        }
      }
    }
    return width;
  }

  static int lineHeight(final int slot) {
    return BitmapFont.lineHeights[BitmapFont.fontSlot[slot]];
  }

  /**
   * Returns line start offsets: element 0 is 0 and the last element is text.length, so line i runs
   * from result[i] to result[i+1]. Empty text yields just {0}. A line breaks at a newline that
   * fits. It breaks at the last space when a space or the final character pushes the width past
   * maxWidth. With no space in the line, it breaks just before the width reaches maxWidth. A break
   * index points at the space or newline itself, so that character starts the next line.
   */
  public static int[] wrapLines(final byte[] text, final int maxWidth, final int slot) {
    final int[] breaks = new int[text.length + 2];
    int count;
    count = 1;
    breaks[0] = 0;
    int lastSpace = 0;
    int pos = 0;
    while (pos < text.length) {
      char ch;
      if ((ch = charAt(text, pos)) == '\n') {
        final int width = measureRange(text, breaks[count - 1], pos, slot);
        if (width <= maxWidth) {
          breaks[count++] = pos;
        }
        else if (lastSpace <= breaks[count - 1]) {
          int end;
          // Finds the first end whose width reaches maxWidth and steps back one, leaving the line
          // under the limit. pos is set to end - 1 so the loop's ++pos resumes at the new line
          // start.
          for (end = breaks[count - 1] + 1; measureRange(text, breaks[count - 1], end, slot) < maxWidth; ++end) {}
          breaks[count++] = --end;
          pos = end - 1;
        }
        else {
          breaks[count++] = lastSpace;
          pos = lastSpace - 1;
        }
      }
      else if (ch == ' ') {
        final int width = measureRange(text, breaks[count - 1], pos, slot);
        if (width > maxWidth) {
          if (lastSpace <= breaks[count - 1]) {
            int end;
            for (end = breaks[count - 1] + 1; measureRange(text, breaks[count - 1], end, slot) < maxWidth; ++end) {}
            breaks[count++] = --end;
            pos = end - 1;
          }
          else {
            breaks[count++] = lastSpace;
            pos = lastSpace - 1;
          }
        }
        // Remembers this space as the fallback break. After a rewind, pos sits one before the new
        // line start.
        lastSpace = pos;
      }
      // The final character flushes the tail: text.length is appended when the tail fits;
      // otherwise the tail is broken as above and scanning goes on.
      if (pos == text.length - 1) {
        final int width = measureRange(text, breaks[count - 1], text.length, slot);
        if (width > maxWidth) {
          if (lastSpace <= breaks[count - 1]) {
            int end;
            for (end = breaks[count - 1] + 1; measureRange(text, breaks[count - 1], end, slot) < maxWidth; ++end) {}
            breaks[count++] = --end;
            pos = end - 1;
          }
          else {
            breaks[count++] = lastSpace;
            pos = lastSpace - 1;
          }
        }
        else {
          breaks[count++] = text.length;
        }
      }
      ++pos;
    }
    final int[] result = new int[count];
    System.arraycopy(breaks, 0, result, 0, count);
    return result;
  }

  /**
   * Widens a byte to an unsigned char; byte -23 becomes 233.
   */
  public static char charAt(byte[] data, int i) {
      if (data[i] < 0)
          return (char)(data[i] + 256);
      return (char)data[i];
  }
  
  /**
   * Only the low 8 bits of c are stored.
   */
  public static void setCharAt(final byte[] data, final char c, final int index) {
    data[index] = (byte)c;
  }

  /**
   * A negative index draws a red (0xFF0000) block 4 pixels wide and one line high, and leaves that
   * colour set. Each 40-bit part, read from bit 32 onward, gives a 10-bit source x and y, a 5-bit
   * width and height stored minus one (so 1 to 32 pixels), and a 5-bit x and y offset from the
   * pen. Anchor 20 is TOP|LEFT.
   */
  private static void drawGlyph(final int index, final int x, final int y, final Graphics g, final int slot) {
    if (index < 0) {
      g.setColor(16711680);
      g.fillRect(x, y, 4, lineHeight(slot));
      return;
    }
    for (int part = 0; part < BitmapFont.glyphData[BitmapFont.fontSlot[slot]][index][0]; ++part) {
      g.drawRegion(ResourceCache.images[BitmapFont.fontSpriteIds[slot]], readBits(10, BitmapFont.glyphData[BitmapFont.fontSlot[slot]][index], 32 + part * 40), readBits(10, BitmapFont.glyphData[BitmapFont.fontSlot[slot]][index], 42 + part * 40), readBits(5, BitmapFont.glyphData[BitmapFont.fontSlot[slot]][index], 52 + part * 40) + 1, readBits(5, BitmapFont.glyphData[BitmapFont.fontSlot[slot]][index], 57 + part * 40) + 1, 0, x + readBits(5, BitmapFont.glyphData[BitmapFont.fontSlot[slot]][index], 62 + part * 40), y + readBits(5, BitmapFont.glyphData[BitmapFont.fontSlot[slot]][index], 67 + part * 40), 20);
    }
  }

  static void drawText(final byte[] data, final int x, final int y, final Graphics g, final int slot) {
    drawRange(data, 0, data.length, x, y, g, slot);
  }

  /**
   * Draws from x, y with the same spacing as measureRange; newlines are skipped with no advance.
   * When the font's image is missing, the text "null" is drawn in place of the range.
   */
  static void drawRange(byte[] data, int start, int end, int x, int y, Graphics g, int slot) {
    if (ResourceCache.images[fontSpriteIds[slot]] == null) {
        g.drawString("null", x, y, 20);
        return;
    }
    int glyphX = 0;
    for (int k = start; k < end; k++) {
        char ch;
        if ((ch = charAt(data, k)) != '\n') {
            if (ch == 32) {
                glyphX += spaceWidths[slot];
            } else {
                int glyph = glyphIndex(ch, slot);
                try {
                  // An unknown character gets the red block and a 5-pixel advance; continue skips
                  // the glyph advance below.
                  if (glyph == -1) {
                      drawGlyph(glyph, x + glyphX, y, g, slot);
                      glyphX += 5;
                      continue;
                  } else {
                      if (k != start) {
                          glyphX = glyphX - glyphData[fontSlot[slot]][glyph][2];
                      }
                      drawGlyph(glyph, x + glyphX, y, g, slot);
                  }
                } catch (Exception e) { e.printStackTrace(); }
                glyphX += glyphData[fontSlot[slot]][glyph][1] - glyphData[fontSlot[slot]][glyph][3];
              }
        }
    }
  }
  
  // reads count bits, most significant first, starting at bit offset
  private static int readBits(final int count, final byte[] data, final int offset) {
    int result = 0;
    for (int bit = offset; bit < offset + count; ++bit) {
      // (7 - bit) & 7 counts from the top of each byte, so bit offset 9 tests mask 0x40 of
      // data[1]; readBits(3, {0xA0}, 0) reads 101, which is 5.
      if ((data[bit >> 3] & 1 << (7 - bit & 0x7)) != 0x0) {
        result |= 1 << count - 1 - (bit - offset);
      }
    }
    return result;
  }
  
  static {
    // Ten logical fonts share six tables, which is why the per-table arrays below have six
    // entries.
    fontSpriteIds = new int[] { 0, 1, 2, 3, 4, 5, 57, 58, 59, 60 };
    BitmapFont.fontSlot = new byte[] { 0, 1, 2, 3, 4, 5, 1, 3, 2, 5 };
    spaceWidths = new byte[] { 7, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
    BitmapFont.lineHeights = new int[6];
    BitmapFont.charIndexes = new Hashtable[6];
    BitmapFont.glyphData = new byte[6][][];
  }
}
