/*
 * Builds the game's five archives /gfx.res /txt.res /snd.res /ani.res /fsm.res from the plain text
 * files gfx.txt txt.txt snd.txt ani.txt fsm.txt in SRC. Run: java src/build/ResGen.java SRC OUTDIR
 *
 * Source format, all files: one item per line; '#' starts a comment (to the line end); numbers are
 * decimal, colours and header bytes hex. ID may be N, A-B or A-B/S (every S-th id); a later line
 * overrides an earlier one for the same id.
 *   gfx.txt  ID W H RGB [pRGB] [fN] [aRGB] [lL] image W x H of one flat colour RGB (palette index 1;
 *            index 0 is the transparent one). pRGB adds a second palette, fN a frame table of N
 *            frames that each show the whole image, lL a font: glyphs 33..126 each the whole image,
 *            advance W+1, line height L. aRGB (with fN) makes odd frames show the image in colour
 *            RGB instead (stored below the first copy, palette index 2), e.g. a lit cell.
 *   txt.txt  ID TEXT         TEXT runs to the line end; %d stands for the id; \n and \xHH escapes.
 *   snd.txt  ID TICKS        a MIDI file with no notes: volume CC7=127 at tick 0, end at TICKS
 *                            (96 ticks per beat).
 *   fsm.txt  ID HEADER [IMAGE...]  screen record: header byte, then image ids (N or A-B) to load;
 *                            records not listed are 00.
 *   ani.txt  P TYPE          starts pane type TYPE (all of 0..52 must be given, in order)
 *            F MS [N]        N frames (default 1) of MS ms (0 = static), each holding the elements
 *                            listed below it; any element number written A+S or A-S grows by S per
 *                            frame of this block
 *            i X Y IMG [FR]  image, frame FR (none = whole image)
 *            r X Y W H       rectangle (colour set by the code)
 *            t X Y W H FONT [ALIGN]  text box; align 0 centre, 1 left, 2 right, 3 justified
 */
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

public class ResGen
{
	/**
	 * Every id below these counts must be defined in the sources or the build stops. PANES covers
	 * pane types 0..52 and SCREENS covers records 0..46.
	 */
	static final int IMAGES = 57, TEXTS = 903, SOUNDS = 10, PANES = 53, SCREENS = 47;
	/**
	 * Maps a font number to its image id; element() reads it for a text box's line height. Fonts
	 * 6..9 share images 1, 3, 2 and 5, and gfx() requires images 0..5 to be fonts.
	 */
	static final int[] FONT_IMAGE = { 0, 1, 2, 3, 4, 5, 1, 3, 2, 5 };
	static Path src;
	static int[] lineHeights = new int[IMAGES];
	static int[] frameCounts = new int[IMAGES];

	public static void main(String[] args) throws Exception
	{
		src = Paths.get(args[0]);
		Path out = Paths.get(args[1]);
		Files.createDirectories(out);
		// gfx() has to run before ani(), because it fills lineHeights and frameCounts, which
		// element() checks against.
		Files.write(out.resolve("gfx.res"), table(gfx()));
		Files.write(out.resolve("txt.res"), table(txt()));
		Files.write(out.resolve("snd.res"), table(snd()));
		Files.write(out.resolve("ani.res"), ani());
		Files.write(out.resolve("fsm.res"), fsm());
	}

	/** The lines of a source file, comments and blank lines dropped. */
	static List<String> lines(String name) throws Exception
	{
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(src.resolve(name)))
		{
			int hash = line.indexOf('#');
			line = (hash < 0 ? line : line.substring(0, hash)).trim();
			if (!line.isEmpty())
			{
				result.add(line);
			}
		}
		return result;
	}

	static int[] ids(String spec)
	{
		// "7" gives 7; "3-10/3" gives 3, 6, 9, since the count (10 - 3) / 3 + 1 = 3 rounds down
		// and drops 10.
		String[] p = spec.split("[-/]");
		int from = Integer.parseInt(p[0]);
		int to = p.length > 1 ? Integer.parseInt(p[1]) : from;
		int step = p.length > 2 ? Integer.parseInt(p[2]) : 1;
		int[] result = new int[(to - from) / step + 1];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = from + i * step;
		}
		return result;
	}

	static void check(boolean ok, String what)
	{
		if (!ok)
		{
			throw new IllegalStateException(what);
		}
	}

	/** Entry-table archive: u16le count of offsets, u32le offsets from the data start, data. */
	static byte[] table(byte[][] entries)
	{
		Out o = new Out();
		// There is one offset more than there are entries: the first is 0 and each later one is
		// where an entry ends, so entry i spans offsets i..i+1. Entries of 3 and 5 bytes give
		// count 3 and offsets 0, 3, 8.
		o.le(entries.length + 1, 2);
		int offset = 0;
		o.le(0, 4);
		for (byte[] e : entries)
		{
			o.le(offset += e.length, 4);
		}
		for (byte[] e : entries)
		{
			o.bytes(e);
		}
		return o.toByteArray();
	}

	/** Packed images: mask, [palette count], u16be w, h, then each chunk as u32be length + data. */
	static byte[][] gfx() throws Exception
	{
		byte[][] images = new byte[IMAGES][];
		for (String line : lines("gfx.txt"))
		{
			String[] t = line.split("\\s+");
			int w = Integer.parseInt(t[1]), h = Integer.parseInt(t[2]);
			String second = null, alt = null;
			int frames = 0, font = 0;
			// Options start at t[4] because t[3] is the main colour; an unknown option letter
			// stops the build with the line as message.
			for (int k = 4; k < t.length; k++)
			{
				String arg = t[k].substring(1);
				switch (t[k].charAt(0))
				{
					case 'p': second = arg; break;
					case 'a': alt = arg; break;
					case 'f': frames = Integer.parseInt(arg); break;
					case 'l': font = Integer.parseInt(arg); break;
					default: check(false, line);
				}
			}
			Out o = new Out();
			// mask bits: 0 fONT, 1 aMAS, 2 PLTE, 3 a second PLTE (count byte follows), 4 tRNS, 5 IDAT
			o.le(0x34 | (font > 0 ? 1 : 0) | (frames > 0 ? 2 : 0) | (second != null ? 8 : 0), 1);
			if (second != null)
			{
				o.le(2, 1);
			}
			// With aRGB the stored image is two copies high, the alternate copy below the first.
			o.be(w, 2).be(alt != null ? 2 * h : h, 2);
			if (font > 0)
			{
				// fONT: glyph count, line height; per glyph: 0|advance9|parts6, char u16be, one part
				Bits b = new Bits().put(126 - 32, 8).put(font, 8);
				for (int ch = 33; ch <= 126; ch++)
				{
					b.put(0, 1).put(w + 1, 9).put(1, 6).put(ch, 16);
					b.put(0, 10).put(0, 10).put(w - 1, 5).put(h - 1, 5).put(0, 5).put((font - h) / 2, 5);
				}
				o.chunk(b.bytes());
			}
			if (frames > 0)
			{
				// aMAS: frame count; per frame: part count, w12 h12, part left top right bottom offX offY transform
				Bits b = new Bits().put(frames, 8);
				for (int f = 0; f < frames; f++)
				{
					b.put(1, 8).put(w, 12).put(h, 12);
					int top = alt != null ? f % 2 * h : 0;
					// Coordinates are 10 bits, so with aRGB top + h - 1 = 2h - 1 must stay below
					// 1024.
					b.put(0, 10).put(top, 10).put(w - 1, 10).put(top + h - 1, 10).put(0, 10).put(0, 10).put(0, 4);
				}
				o.chunk(b.bytes());
			}
			// Each palette is black at index 0 and the colour at index 1; the alternate colour is
			// appended without its index 0 and so becomes index 2.
			o.chunk(alt != null ? concat(palette(t[3]), palette(alt), 3) : palette(t[3]));
			if (second != null)
			{
				o.chunk(palette(second));
			}
			// A tRNS whose single alpha byte is 0 makes palette index 0 fully transparent.
			o.chunk(new byte[1]);
			o.chunk(idat(w, alt != null ? 2 * h : h, alt != null ? h : -1));
			for (int id : ids(t[0]))
			{
				images[id] = o.toByteArray();
				lineHeights[id] = font;
				frameCounts[id] = frames;
			}
		}
		for (int id = 0; id < IMAGES; id++)
		{
			check(images[id] != null, "image " + id + " missing");
			check(id > 5 || lineHeights[id] > 0, "image " + id + " must be a font");
		}
		return images;
	}

	static byte[] palette(String rgb)
	{
		int c = Integer.parseInt(rgb, 16);
		return new byte[] { 0, 0, 0, (byte)(c >> 16), (byte)(c >> 8), (byte)c };
	}

	/** The first array, then the second from index from on. */
	static byte[] concat(byte[] a, byte[] b, int from)
	{
		byte[] result = java.util.Arrays.copyOf(a, a.length + b.length - from);
		System.arraycopy(b, from, result, a.length, b.length - from);
		return result;
	}

	/** One stored zlib block of filter-0 rows, every pixel palette index 1 (2 from row alt on, if alt >= 0). */
	static byte[] idat(int w, int h, int alt)
	{
		// Each row is a filter byte plus one index byte per pixel: w 10 and h 20 give 220 bytes.
		int length = (w + 1) * h;
		// A stored deflate block holds at most 65535 bytes, the limit of its 16-bit length.
		check(length <= 65535, "image too large for one stored block");
		byte[] rows = new byte[length];
		for (int i = 0; i < length; i++)
		{
			rows[i] = (byte)(i % (w + 1) == 0 ? 0 : alt >= 0 && i / (w + 1) >= alt ? 2 : 1);
		}
		Adler32 adler = new Adler32();
		adler.update(rows);
		Out o = new Out();
		// 0x78 0x01 is a zlib header without preset dictionary (0x7801 is a multiple of 31). Byte
		// 1 marks a final stored block, followed by LEN, its ones' complement NLEN, the rows, and
		// the Adler-32 big-endian.
		o.le(0x78, 1).le(0x01, 1).le(1, 1).le(length, 2).le(~length, 2).bytes(rows).be((int)adler.getValue(), 4);
		return o.toByteArray();
	}

	static byte[][] txt() throws Exception
	{
		byte[][] texts = new byte[TEXTS][];
		for (String line : lines("txt.txt"))
		{
			// Only the first space ends the id. lines() has already trimmed the line and cut it at
			// '#', so a text cannot end in spaces or hold '#' except as \x23.
			int space = line.indexOf(' ');
			for (int id : ids(line.substring(0, space)))
			{
				// %d becomes the decimal id before escapes are read.
				String s = line.substring(space + 1).replace("%d", "" + id);
				Out o = new Out();
				for (int i = 0; i < s.length(); i++)
				{
					char c = s.charAt(i);
					if (c == '\\')
					{
						c = s.charAt(++i);
						if (c == 'n')
						{
							c = '\n';
						}
						else if (c == 'x')
						{
							c = (char)Integer.parseInt(s.substring(i + 1, i + 3), 16);
							i += 2;
						}
					}
					// write keeps only the low 8 bits of the char.
					o.write(c);
				}
				texts[id] = o.toByteArray();
			}
		}
		for (int id = 0; id < TEXTS; id++)
		{
			// An empty text counts as missing.
			check(texts[id] != null && texts[id].length > 0, "text " + id + " missing");
		}
		return texts;
	}

	static byte[][] snd() throws Exception
	{
		byte[][] sounds = new byte[SOUNDS][];
		for (String line : lines("snd.txt"))
		{
			String[] t = line.split("\\s+");
			int ticks = Integer.parseInt(t[1]);
			// delta 0, CC7 = 127 on channel 0; delta TICKS (variable length), end of track
			Out track = new Out();
			track.bytes(new byte[] { 0, (byte)0xB0, 7, 127 });
			// Variable-length quantity: 7-bit groups from the top, 0x80 on every group but the
			// last, leading zero groups skipped. 200 ticks give 0x81 0x48.
			for (int shift = 21; shift > 0; shift -= 7)
			{
				if (ticks >> shift != 0)
				{
					track.write(0x80 | ticks >> shift & 127);
				}
			}
			track.write(ticks & 127);
			track.bytes(new byte[] { (byte)0xFF, 0x2F, 0 });
			Out o = new Out();
			// A 6-byte header: format 0, one track, 96 ticks per beat.
			o.bytes("MThd".getBytes()).be(6, 4).be(0, 2).be(1, 2).be(96, 2);
			o.bytes("MTrk".getBytes()).be(track.size(), 4).bytes(track.toByteArray());
			for (int id : ids(t[0]))
			{
				sounds[id] = o.toByteArray();
			}
		}
		for (int id = 0; id < SOUNDS; id++)
		{
			check(sounds[id] != null, "sound " + id + " missing");
		}
		return sounds;
	}

	/**
	 * Code lengths 6,7,6,7,6,8 for ops 0..5, no shared ops, the pane count, then per pane its
	 * frames: u16le duration, u8 element count, the elements (ops 0 image, 2 rect, 3 text).
	 */
	static byte[] ani() throws Exception
	{
		Out[] panes = new Out[PANES];
		int[] counts = new int[PANES];
		List<String> lines = lines("ani.txt");
		int pane = -1;
		for (int i = 0; i < lines.size(); i++)
		{
			String[] t = lines.get(i).split("\\s+");
			if (t[0].equals("P"))
			{
				// P lines must come as 0, 1, 2, ... without gaps, since each one counts pane up by
				// one.
				check(Integer.parseInt(t[1]) == ++pane, "pane " + pane + " expected");
				panes[pane] = new Out();
				continue;
			}
			check(t[0].equals("F"), "F expected: " + lines.get(i));
			int end = i + 1;
			// A block ends at the next line that is not an element line, that is the next P or F.
			while (end < lines.size() && "irt".indexOf(lines.get(end).charAt(0)) >= 0)
			{
				end++;
			}
			int repeat = t.length > 2 ? Integer.parseInt(t[2]) : 1;
			for (int k = 0; k < repeat; k++, counts[pane]++)
			{
				// The element count is the number of element lines in the block, written as one
				// byte.
				panes[pane].le(Integer.parseInt(t[1]), 2).le(end - i - 1, 1);
				for (int e = i + 1; e < end; e++)
				{
					// k is the frame's place within this block, so A+S gives A, A+S, A+2S, ...
					panes[pane].bytes(element(lines.get(e), k));
				}
			}
			// The loop's i++ then lands on the first line after the block.
			i = end - 1;
		}
		Out o = new Out();
		// 0x67 0x67 0x68 hold the lengths 6,7 6,7 6,8 as nibble pairs, followed by two zero bytes
		// for no shared ops and then the pane count.
		o.bytes(new byte[] { 6, 0x67, 0x67, 0x68, 0, 0, PANES });
		for (pane = 0; pane < PANES; pane++)
		{
			// The frame count is written as one byte.
			check(panes[pane] != null && counts[pane] > 0 && counts[pane] < 256, "pane " + pane + " needs 1..255 frames");
			o.le(counts[pane], 1).bytes(panes[pane].toByteArray());
		}
		return o.toByteArray();
	}

	static byte[] element(String line, int k)
	{
		String[] t = line.split("\\s+");
		int[] v = new int[t.length];
		for (int j = 1; j < t.length; j++)
		{
			// The split falls before a sign: "10+4" gives 10 and +4, so frame 2 of the block uses
			// 18, and "10-4" shrinks by 4 per frame.
			String[] p = t[j].split("(?=[+-])");
			v[j] = Integer.parseInt(p[0]) + (p.length > 1 ? Integer.parseInt(p[1]) * k : 0);
		}
		Bits b = new Bits();
		switch (t[0])
		{
			case "i":
				// An image without an f option has frame count 0, so any FR is refused for it.
				check(t.length < 5 || v[4] < frameCounts[v[3]], "no such frame: " + line);
				// 255 in the frame field stands for the whole image.
				return b.put(0, 4).put(v[1], 10).put(v[2], 10).put(v[3], 10).put(t.length > 4 ? v[4] : 255, 8)
						.put(0, 6).bytes();
			case "r":
				return b.put(2, 4).put(v[1], 10).put(v[2], 10).put(v[3], 9).put(v[4], 9).put(0, 6).bytes();
			default:
				// v[5] indexes FONT_IMAGE, so font numbers are 0..9.
				check(v[4] >= lineHeights[FONT_IMAGE[v[5]]], "text box lower than a line: " + line);
				return b.put(3, 4).put(v[1], 10).put(v[2], 10).put(v[3], 9).put(v[4], 9).put(v[5], 5)
						.put(t.length > 6 ? v[6] : 0, 3).put(0, 6).bytes();
		}
	}

	/** u16le blob size; blob: s16le record count, per record a header and [s16le n, n s16le ids]. */
	static byte[] fsm() throws Exception
	{
		byte[][] records = new byte[SCREENS][];
		for (String line : lines("fsm.txt"))
		{
			String[] t = line.split("\\s+");
			List<Integer> images = new ArrayList<>();
			for (int j = 2; j < t.length; j++)
			{
				for (int id : ids(t[j]))
				{
					check(id < IMAGES && id >= 0, line);
					images.add(id);
				}
			}
			// Bit 1 is set whenever images follow, and left as given otherwise.
			int header = Integer.parseInt(t[1], 16) | (images.isEmpty() ? 0 : 2);
			check((header & 0x81) == 0, "parents and pane lists are not supported: " + line);
			Out o = new Out().le(header, 1);
			if (!images.isEmpty())
			{
				o.le(images.size(), 2);
				for (int id : images)
				{
					o.le(id, 2);
				}
			}
			records[Integer.parseInt(t[0])] = o.toByteArray();
		}
		Out blob = new Out();
		blob.le(SCREENS, 2);
		for (byte[] r : records)
		{
			// An unlisted record is a single 00 header byte.
			blob.bytes(r != null ? r : new byte[1]);
		}
		// Below 0x8000 the size also reads as a positive signed 16-bit value.
		check(blob.size() < 0x8000, "fsm too large");
		return new Out().le(blob.size(), 2).bytes(blob.toByteArray()).toByteArray();
	}

	static class Out extends ByteArrayOutputStream
	{
		Out le(int v, int n)
		{
			for (int i = 0; i < n; i++)
			{
				// write(int) keeps the low 8 bits, so shifting by 8 * i gives byte i.
				write(v >> 8 * i);
			}
			return this;
		}

		Out be(int v, int n)
		{
			for (int i = n - 1; i >= 0; i--)
			{
				write(v >> 8 * i);
			}
			return this;
		}

		Out bytes(byte[] b)
		{
			write(b, 0, b.length);
			return this;
		}

		Out chunk(byte[] data)
		{
			// Only a u32be length prefix; no chunk name or CRC is written.
			return be(data.length, 4).bytes(data);
		}
	}

	/** Bit fields, most significant bit first. */
	static class Bits
	{
		StringBuilder bits = new StringBuilder();

		Bits put(int v, int n)
		{
			// Negative values never fit.
			check(v >= 0 && v < 1 << n, "value " + v + " does not fit " + n + " bits");
			for (int i = n - 1; i >= 0; i--)
			{
				bits.append(v >> i & 1);
			}
			return this;
		}

		byte[] bytes()
		{
			// No padding is added; callers must make their fields add up to whole bytes.
			check(bits.length() % 8 == 0, "bit fields must fill whole bytes");
			byte[] b = new byte[bits.length() / 8];
			for (int i = 0; i < b.length; i++)
			{
				b[i] = (byte)Integer.parseInt(bits.substring(8 * i, 8 * i + 8), 2);
			}
			return b;
		}
	}
}
