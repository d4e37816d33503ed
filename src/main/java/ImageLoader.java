/*
 * Turns an image resource into an MIDP Image. A resource that starts with the PNG signature is
 * created directly. Any other resource is read as a packed stream of records, selected by a bit
 * mask, and rebuilt into a complete indexed-colour PNG: signature, IHDR, the chosen palette,
 * transparency, pixel data, per-chunk CRCs and IEND. When a transform is asked for, a small
 * built-in inflater (buildHuffman, decodeSymbol, inflateBlock and readBits, sharing static
 * bit-reader and output cursors) unpacks the pixel data, its rows are reordered, and the result is
 * stored again as one uncompressed zlib block. Side data found while loading stays in static
 * fields that getFontData, getFrameData and getPixels read afterwards, so those calls reflect only
 * the most recent load and loads must not overlap.
 */
import javax.microedition.lcdui.Image;

/**
 * Loads images that are either plain PNG files or a packed form from which a
 * palette PNG is rebuilt, optionally rotated or mirrored.
 */
public final class ImageLoader {
	/**
	 * The eight bytes every PNG starts with; they are both compared against the resource and
	 * written at the start of each rebuilt PNG.
	 */
	private static final byte[] PNG_SIGNATURE = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };

	// PNG bytes of the last packed image, kept when requested
	private static byte[] pngData;
	/**
	 * Data of the packed record at mask bit 0 or 6 from the last packed load; when both are
	 * present, bit 6 is read later and replaces the other.
	 */
	private static byte[] fontChunk;
	/**
	 * Data of mask bit 1 in a packed load, or of the chunk with the same type found by scanning a
	 * plain PNG; reset to null at the start of every load.
	 */
	private static byte[] frameChunk;
	/**
	 * Palette index named by the first tRNS data byte of the last packed load, or -1 when it had
	 * none; getPixels makes that entry transparent.
	 */
	private static int transparentIndex;
	/**
	 * 256-entry table for the byte-at-a-time chunk CRC computed at the end of each pass of
	 * loadImage's record loop.
	 */
	private static final int[] crcTable;

	// inflater state
	private static int inputEnd;
	/**
	 * inputPos is the next source byte and inputEnd is one past the IDAT data; bitBuffer holds
	 * bitCount unused bits, lowest bit first.
	 */
	private static int inputPos;
	private static int bitBuffer;
	private static int bitCount;
	/**
	 * outputLength caps the inflated pixel array and outputPos is the next byte to write;
	 * back-references in inflateBlock copy from positions below it.
	 */
	private static int outputLength;
	private static int outputPos;

	/**
	 * The fixed Huffman tables are built on the first fixed-code block and reused by every later
	 * one, since they never change.
	 */
	private static boolean fixedTablesPending;
	private static short[] fixedLengthCounts;
	private static short[] fixedLengthSymbols;
	private static short[] fixedDistanceCounts;
	private static short[] fixedDistanceSymbols;

	static {
		// Each entry is one byte value run through eight shift-and-xor steps, lowest bit first;
		// the mask after the shift makes the signed shift act as an unsigned one.
		crcTable = new int[256];

		for(int i = 0; i < 256; ++i) {
			int crc = i;

			for(byte c = 0; c < 8; ++c) {
				boolean lowBit = (crc & 1) == 1;
				crc = crc >> 1 & 2147483647;
				if(lowBit) {
					crc ^= -306674912;
				}
			}

			crcTable[i] = crc;
		}

		// These are only defaults: loadImage sets the cursors again before each inflation.
		inputEnd = 0;
		inputPos = 0;
		bitBuffer = 0;
		bitCount = 0;
		outputLength = 0;
		outputPos = 0;
		fixedTablesPending = true;
	}

	/**
	 * Loads an image resource. A plain PNG is created as it is; a packed image is
	 * rebuilt into a PNG using the chosen palette and transform.
	 *
	 * @param resourceId   the resource to load
	 * @param paletteIndex the palette chunk to use
	 * @param transform    the rotation or mirroring to apply, 0 for none
	 * @param keepData     whether the rebuilt PNG bytes are kept for {@link #getPixels()}
	 * @param buffer       not used
	 * @return the image, or null if it could not be created
	 */
	public static Image loadImage(int resourceId, int paletteIndex, int transform, boolean keepData, byte[] buffer) {
		// The signature test below reads the first eight bytes, so the returned data must be at
		// least that long.
		byte[] source = ResourceCache.getData((byte)2, resourceId);
		boolean packed = false;

		// A single mismatch in the first eight bytes is enough to treat the data as packed.
		for(int i = 0; i < PNG_SIGNATURE.length; ++i) {
			if(source[i] != PNG_SIGNATURE[i]) {
				packed = true;
				break;
			}
		}

		if(!packed) {
			int pos = -1;
			byte[] typeBytes = new byte[4];
			frameChunk = null;

			// pos always equals i here, so the copy takes the four bytes starting at the match;
			// the i + 3 check keeps that copy inside the array.
			for(int i = 0; i < source.length; ++i) {
				++pos;
				if(source[i] == 97 && i + 3 < source.length) {
					System.arraycopy(source, pos, typeBytes, 0, 4);
					// This is the same type that packed record index 1 is stored under. The length
					// sits in the four bytes before the type and the data starts four bytes after
					// it, hence pos -= 4 and then += 8.
					if(readInt32BE(typeBytes, 0, true) == 1632452947) {
						pos -= 4;
						int length = (source[pos] & 255) << 24 | (source[pos + 1] & 255) << 16 | (source[pos + 2] & 255) << 8 | source[pos + 3] & 255;
						pos += 8;
						frameChunk = new byte[length];
						System.arraycopy(source, pos, frameChunk, 0, length);
						break;
					}
				}
			}

			// This path leaves fontChunk as an earlier packed load set it.
			return Image.createImage(source, 0, source.length);
		}

		// Packed layout: a mask byte, a palette-count byte only when mask bit 3 is set, and 16-bit
		// big-endian width and height. Then comes one record per set mask bit in increasing bit
		// order, each a 4-byte big-endian length followed by that many bytes. Bits 2 and 3
		// together hold paletteChunks palettes, with bit 3 repeating until that count is reached.
		Image image = null;
		byte[] out = null;
		fontChunk = null;
		frameChunk = null;
		int srcPos = 0;
		int outPos = 0;
		int chunkType = 0;
		int chunkCount = 0;
		int paletteCount = 0;
		int chunkLength = 0;
		int paletteChunks = 0;
		int chunkMask = 0;
		int chunkIndex = -1;
		// Counts the mask byte plus the four size bytes, and grows by one when a palette count is
		// present.
		int headerSize = 5;
		int srcWidth = 0;
		int srcHeight = 0;
		int width = 0;
		int height = 0;
		transparentIndex = -1;

		while(srcPos < source.length) {
			boolean skip = false;
			// chunkCount 0 marks the first pass, which parses the header, sizes and allocates the
			// output, and writes the signature and IHDR; every later pass writes or skips one
			// record.
			if(chunkCount == 0) {
				// header: chunk mask, optional palette count, width and height
				chunkMask = source[srcPos++] & 255;
				if((chunkMask & 8) != 0) {
					paletteChunks = source[srcPos++] & 255;
					++headerSize;
				} else {
					paletteChunks = 1;
				}

				srcWidth = (source[srcPos++] & 255) << 8 | source[srcPos++] & 255;
				srcHeight = (source[srcPos++] & 255) << 8 | source[srcPos++] & 255;
				// Transform values 4 to 7 have the 4 bit set, so rows and columns swap and the PNG
				// takes the source height as its width.
				if((transform & 4) != 0) {
					width = srcHeight;
					height = srcWidth;
				} else {
					width = srcWidth;
					height = srcHeight;
				}

				// work out the size of the rebuilt PNG
				int outSize = source.length - headerSize + 45;
				// outSize starts at 45 = 8 signature + 25 IHDR + 12 IEND bytes. Each written
				// record then gains 8 bytes (type and CRC), and each skipped record loses its 4 +
				// length bytes. Example: a 10x4 image with a 6-byte palette at bit 2 and a 20-byte
				// IDAT at bit 5 is 39 source bytes, giving 39 - 5 + 45 = 79, plus 8 and 8, for 95.
				int scan = headerSize;
				int bit = 0;
				int paletteSeen = 0;
				int idatLength = 0;

				while(scan < source.length) {
					if((chunkMask & 1 << bit) != 0) {
						chunkLength = (source[scan] & 255) << 24 | (source[scan + 1] & 255) << 16 | (source[scan + 2] & 255) << 8 | source[scan + 3] & 255;
						// Only tRNS (bit 4), IDAT (bit 5) and the palette whose position among
						// bits 2 and 3 equals paletteIndex are written; everything else is dropped
						// from the size.
						if(bit != 4 && bit != 5 && (bit != 2 && bit != 3 || paletteSeen != paletteIndex)) {
							outSize -= chunkLength + 4;
						} else {
							outSize += 8;
						}

						scan += chunkLength + 4;
						if(bit == 2 || bit == 3) {
							++paletteSeen;
						}
						if(bit == 5) {
							idatLength = chunkLength;
						}
					}

					// Staying on bit 3 lets consecutive palette records be counted until
					// paletteSeen reaches paletteChunks.
					if(bit == 3 && paletteSeen != paletteChunks) {
						continue;
					}

					++bit;
				}

				if(transform != 0) {
					// The IDAT data becomes one stored block: 2 zlib header bytes, 5 block header
					// bytes, width+1 bytes per row and 4 Adler bytes. For 10x4 that is 44+11 = 55
					// bytes, in place of the IDAT chunk's own length.
					outSize = outSize - idatLength + (11 + (width + 1) * height);
				}

				// Setting chunkLength to 13 makes the shared CRC step after this branch cover the
				// IHDR type and its 13 data bytes.
				chunkCount = 1;
				out = new byte[outSize];
				chunkLength = 13;
				System.arraycopy(PNG_SIGNATURE, 0, out, 0, PNG_SIGNATURE.length);
				outPos += PNG_SIGNATURE.length;
				System.arraycopy(toBytesBE(13), 0, out, outPos, 4);
				// IHDR
				System.arraycopy(toBytesBE(1229472850), 0, out, outPos + 4, 4);
				System.arraycopy(toBytesBE(width), 0, out, outPos + 8, 4);
				System.arraycopy(toBytesBE(height), 0, out, outPos + 12, 4);
				outPos += 16;
				// IHDR data: bit depth 8, colour type 3 (palette-indexed), then compression,
				// filter and interlace methods of 0.
				out[outPos] = 8;
				out[outPos + 1] = 3;
				out[outPos + 2] = 0;
				out[outPos + 3] = 0;
				out[outPos + 4] = 0;
				outPos += 5;
			} else {
				// While on index 3 with palettes still to read, chunkIndex stays put so each extra
				// palette is handled at the same index; otherwise it moves to the next set mask
				// bit.
				if(chunkIndex != 3 || paletteCount == paletteChunks) {
					do {
						++chunkIndex;
					} while((chunkMask & 1 << chunkIndex) == 0);
				}

				// srcPos still points at the record's length field; it moves past it only when the
				// record is written or skipped.
				chunkLength = readInt32BE(source, srcPos, true);
				// Indices 0, 1 and 6 are side data that never reach the PNG; their chunkType
				// values only choose which field receives the bytes below.
				if(chunkIndex == 0) {
					chunkType = 1716473428;
					skip = true;
				} else if(chunkIndex == 6) {
					chunkType = 1632452934;
					skip = true;
				} else if(chunkIndex == 1) {
					chunkType = 1632452947;
					skip = true;
				} else if(chunkIndex != 2 && chunkIndex != 3) {
					if(chunkIndex == 4) {
						// tRNS
						chunkType = 1951551059;
						// Only the first tRNS byte is kept for getPixels, although the whole chunk
						// is copied into the PNG.
						transparentIndex = source[srcPos + 4] & 255;
					} else if(chunkIndex == 5) {
						// IDAT
						chunkType = 1229209940;
					}
				} else {
					// PLTE, only the chosen one is written
					chunkType = 1347179589;
					// paletteCount counts every palette seen, so paletteIndex 1 picks the second;
					// an index past the last palette writes no PLTE at all.
					if(paletteIndex != paletteCount) {
						skip = true;
					}

					++paletteCount;
				}

				if(!skip) {
					// The source length is copied unchanged and the type follows it; for a
					// transformed IDAT, this length is overwritten once the new size is known.
					System.arraycopy(source, srcPos, out, outPos, 4);
					srcPos += 4;
					System.arraycopy(toBytesBE(chunkType), 0, out, outPos + 4, 4);
					outPos += 8;
					if(chunkType == 1229209940 && transform != 0) {
						byte[] pixels;
						int pixelStart;
						// A chunk shorter than the raw rows plus 11 framing bytes must be
						// compressed; one at least that long is taken as a single stored block.
						// For 10x4 the threshold is 44 + 11 = 55.
						if(chunkLength < (srcWidth + 1) * srcHeight + 11) {
							// compressed data: inflate it first
							pixels = new byte[(srcWidth + 1) * srcHeight];
							pixelStart = 0;
							// The inflater writes into pixels through the static cursors, starting
							// at the zlib stream just past the length field; its two header bytes
							// are read and not checked.
							outputLength = pixels.length;
							outputPos = 0;
							inputPos = srcPos;
							inputEnd = chunkLength + inputPos;
							bitBuffer = 0;
							bitCount = 0;
							// zlib header
							readBits(source, 16);

							while(true) {
								// Each deflate block starts with a final-block bit and a 2-bit
								// type, read lowest bit first.
								int last = readBits(source, 1);
								int result;
								blockDone: {
									int blockType = readBits(source, 2);
									if(blockType == 0) {
										// stored block
										bitBuffer = 0;
										bitCount = 0;
										// A stored block starts on a byte boundary, which is why
										// leftover bits were dropped; LEN and NLEN are
										// little-endian, and NLEN must be LEN's complement,
										// otherwise the result is -1.
										if(inputPos + 4 > inputEnd) {
											result = -1;
										} else {
											int length = source[inputPos++] & 255 | (source[inputPos++] & 255) << 8;
											if((source[inputPos++] & 255) == (~length & 255) && (source[inputPos++] & 255) == (~length >> 8 & 255)) {
												if(inputPos + length > inputEnd) {
													result = -1;
												} else if(pixels != null) {
													if(outputPos + length > outputLength) {
														result = -1;
													} else {
														while(length-- != 0) {
															pixels[outputPos++] = source[inputPos++];
														}

														result = 0;
													}
												} else {
													outputPos += length;
													inputPos += length;
													result = 0;
												}
											} else {
												result = -1;
											}
										}
									} else if(blockType == 1) {
										// fixed Huffman block, tables are built once
										if(fixedTablesPending) {
											// Fixed code lengths: literal/length symbols 0-143 get
											// 8 bits, 144-255 get 9, 256-279 get 7 and 280-287 get
											// 8; all 30 distance symbols get 5.
											fixedLengthCounts = new short[16];
											fixedLengthSymbols = new short[288];
											fixedDistanceCounts = new short[16];
											fixedDistanceSymbols = new short[30];
											short[] lengths = new short[288];

											int i;
											for(i = 0; i < 144; ++i) {
												lengths[i] = 8;
											}

											while(i < 256) {
												lengths[i] = 9;
												++i;
											}

											while(i < 280) {
												lengths[i] = 7;
												++i;
											}

											while(i < 288) {
												lengths[i] = 8;
												++i;
											}

											buildHuffman(fixedLengthCounts, fixedLengthSymbols, lengths, 0, 288);

											for(i = 0; i < 30; ++i) {
												lengths[i] = 5;
											}

											buildHuffman(fixedDistanceCounts, fixedDistanceSymbols, lengths, 0, 30);
											fixedTablesPending = false;
										}

										result = inflateBlock(source, pixels, fixedLengthCounts, fixedLengthSymbols, fixedDistanceCounts, fixedDistanceSymbols);
									} else if(blockType == 2) {
										// dynamic Huffman block
										short[] lengths = new short[316];
										short[] lengthCounts = new short[16];
										short[] lengthSymbols = new short[286];
										short[] distanceCounts = new short[16];
										short[] distanceSymbols = new short[30];
										short[] codeOrder = new short[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
										// Header fields give 257-288 literal/length codes, 1-32
										// distance codes and 4-19 code-length codes; counts above
										// 286 or 30 fail with -3.
										int literalCodes = readBits(source, 5) + 257;
										int distanceCodes = readBits(source, 5) + 1;
										int codeLengthCodes = readBits(source, 4) + 4;
										if(literalCodes <= 286 && distanceCodes <= 30) {
											int i;
											// Code-length code lengths arrive in the fixed
											// codeOrder sequence; any not sent are zero.
											for(i = 0; i < codeLengthCodes; ++i) {
												lengths[codeOrder[i]] = (short)readBits(source, 3);
											}

											for(; i < 19; ++i) {
												lengths[codeOrder[i]] = 0;
											}

											if(buildHuffman(lengthCounts, lengthSymbols, lengths, 0, 19) == 0) {
												int index = 0;

												// Symbols 0-15 are lengths. Symbol 16 repeats the
												// previous length 3-6 times, while 17 and 18 write
												// 3-10 and 11-138 zeros, since repeated stays 0 for
												// them. A 16 at the start gives -5, and a run past
												// the total gives -6.
												while(index < literalCodes + distanceCodes) {
													int symbol = decodeSymbol(source, lengthCounts, lengthSymbols);
													if(symbol < 16) {
														lengths[index++] = (short)symbol;
														continue;
													}

													short repeated = 0;
													int repeat;
													if(symbol == 16) {
														if(index == 0) {
															result = -5;
															break blockDone;
														}

														repeated = lengths[index - 1];
														repeat = 3 + readBits(source, 2);
													} else if(symbol == 17) {
														repeat = 3 + readBits(source, 3);
													} else {
														repeat = 11 + readBits(source, 7);
													}

													if(index + repeat > literalCodes + distanceCodes) {
														result = -6;
														break blockDone;
													}

													while(repeat-- != 0) {
														lengths[index++] = repeated;
													}
												}

												int literalStatus = buildHuffman(lengthCounts, lengthSymbols, lengths, 0, literalCodes);
												// A positive status means an incomplete code,
												// accepted only when exactly one length is non-zero.
												// Literal and distance lengths share one array,
												// split at literalCodes.
												if(literalStatus >= 0 && (literalStatus <= 0 || literalCodes - lengthCounts[0] == 1)) {
													int distanceStatus = buildHuffman(distanceCounts, distanceSymbols, lengths, literalCodes, distanceCodes);
													if(distanceStatus >= 0 && (distanceStatus <= 0 || distanceCodes - distanceCounts[0] == 1)) {
														result = inflateBlock(source, pixels, lengthCounts, lengthSymbols, distanceCounts, distanceSymbols);
													} else {
														result = -8;
													}
												} else {
													result = -7;
												}
											} else {
												result = -4;
											}
										} else {
											result = -3;
										}
									} else {
										result = -1;
									}
								}

								// Decoding stops at the final block, at any error, or when
								// inflateBlock returns 1 for a full array. Pixels not produced
								// stay zero, and srcPos skips the whole chunk however much of it
								// was read.
								if(result != 0 || last == 1) {
									srcPos += chunkLength;
									break;
								}
							}
						} else {
							// uncompressed data: skip zlib and stored block headers
							pixels = source;
							// The 2 zlib header bytes and the 5-byte stored-block header come
							// first, so pixelStart lands on the first row's filter byte.
							pixelStart = srcPos + 7;
							srcPos += chunkLength;
						}

						// write the transformed rows as one stored zlib block
						int rawSize = (width + 1) * height;
						// The size follows the output shape. The stored-block length is written in
						// 16 bits, so rawSize must stay below 65536.
						chunkLength = rawSize + 11;
						// The length field written eight bytes back is patched at the end with
						// rawSize + 11.
						int lengthPos = outPos - 8;
						out[outPos++] = 120;
						out[outPos++] = -38;
						// Byte 1 marks a final stored block; each complement is taken from the LEN
						// byte two positions back, first low, then high.
						out[outPos++] = 1;
						out[outPos++] = (byte)rawSize;
						out[outPos++] = (byte)(rawSize >>> 8);
						out[outPos] = (byte)~out[outPos - 2];
						outPos++;
						out[outPos] = (byte)~out[outPos - 2];
						outPos++;
						int dataStart = outPos;
						// Every output row starts with filter byte 0 and each source row's filter
						// byte is skipped, so source rows must be unfiltered. Cases 0 and 8 copy
						// rows in order, 1 reverses the row order, 2 reverses each row, and 3 does
						// both.
						switch(transform) {
						case 0:
						case 8: {
							int from = pixelStart;
							for(int row = 0; row < srcHeight; ++row) {
								out[outPos++] = 0;
								++from;

								for(int col = 0; col < srcWidth; ++col) {
									out[outPos++] = pixels[from++];
								}
							}
							break;
						}
						case 1:
							for(int row = 0; row < srcHeight; ++row) {
								int from = (srcHeight - row - 1) * (srcWidth + 1) + pixelStart;
								out[outPos++] = 0;
								++from;

								for(int col = 0; col < srcWidth; ++col) {
									out[outPos++] = pixels[from++];
								}
							}
							break;
						case 2:
							for(int row = 0; row < srcHeight; ++row) {
								int from = (row + 1) * srcWidth + row + pixelStart;
								out[outPos++] = 0;

								for(int col = 0; col < srcWidth; ++col) {
									out[outPos++] = pixels[from--];
								}
							}
							break;
						case 3:
							for(int row = 0; row < srcHeight; ++row) {
								int from = (srcHeight - row) * (srcWidth + 1) - 1 + pixelStart;
								out[outPos++] = 0;

								for(int col = 0; col < srcWidth; ++col) {
									out[outPos++] = pixels[from--];
								}
							}
							break;
						// Cases 4 to 7 turn source columns into output rows, stepping srcWidth + 1
						// per source row. Writing output (y, x) and source (row, column): case 4
						// takes src(x, y), 5 takes src(srcHeight-1-x, y), 6 takes src(x,
						// srcWidth-1-y) and 7 takes src(srcHeight-1-x, srcWidth-1-y).
						case 4: {
							int start = 1 + pixelStart;
							for(int row = 0; row < height; ++row) {
								int from = start + row;
								out[outPos++] = 0;

								for(int col = 0; col < width; ++col) {
									out[outPos++] = pixels[from];
									from += srcWidth + 1;
								}
							}
							break;
						}
						// Example: for a source 3 wide and 2 high, output row 0 is src(1,0)
						// followed by src(0,0).
						case 5: {
							int start = (srcWidth + 1) * (srcHeight - 1) + 1 + pixelStart;
							for(int row = 0; row < height; ++row) {
								int from = start + row;
								out[outPos++] = 0;

								for(int col = 0; col < width; ++col) {
									out[outPos++] = pixels[from];
									from -= srcWidth + 1;
								}
							}
							break;
						}
						case 6: {
							int start = srcWidth + pixelStart;
							for(int row = 0; row < height; ++row) {
								int from = start - row;
								out[outPos++] = 0;

								for(int col = 0; col < width; ++col) {
									out[outPos++] = pixels[from];
									from += srcWidth + 1;
								}
							}
							break;
						}
						case 7: {
							int start = (srcWidth + 1) * srcHeight - 1 + pixelStart;
							for(int row = 0; row < height; ++row) {
								int from = start - row;
								out[outPos++] = 0;

								for(int col = 0; col < width; ++col) {
									out[outPos++] = pixels[from];
									from -= srcWidth + 1;
								}
							}
							break;
						}
						default:
							break;
						}

						// Adler-32 of the stored data
						int adlerA = 1;
						// Adler-32 covers the filter bytes and pixels just written; reducing by
						// 65521 each byte keeps both sums small, and the high sum is stored first.
						int adlerB = 0;
						for(int i = 0; i < rawSize; ++i) {
							int sumA = adlerA + (out[dataStart + i] & 255);
							int sumB = sumA + adlerB;
							adlerA = sumA % 65521;
							adlerB = sumB % 65521;
						}

						int adler = adlerB << 16 | adlerA;
						out[outPos++] = (byte)(adler >>> 24);
						out[outPos++] = (byte)(adler >>> 16);
						out[outPos++] = (byte)(adler >>> 8);
						out[outPos++] = (byte)adler;
						// chunkLength now matches the new data, so the CRC step below covers it.
						System.arraycopy(toBytesBE(chunkLength), 0, out, lengthPos, 4);
					} else {
						// Untransformed records are copied byte for byte, including an IDAT in its
						// original compression.
						System.arraycopy(source, srcPos, out, outPos, chunkLength);
						outPos += chunkLength;
						srcPos += chunkLength;
					}
				} else {
					// Data starts four bytes past srcPos because a skipped record's length field
					// has not been consumed.
					if(chunkType == 1716473428) {
						fontChunk = new byte[chunkLength];
						System.arraycopy(source, srcPos + 4, fontChunk, 0, chunkLength);
					} else if(chunkType == 1632452934) {
						fontChunk = new byte[chunkLength];
						System.arraycopy(source, srcPos + 4, fontChunk, 0, chunkLength);
					} else if(chunkType == 1632452947) {
						frameChunk = new byte[chunkLength];
						System.arraycopy(source, srcPos + 4, frameChunk, 0, chunkLength);
					}

					srcPos += 4 + chunkLength;
				}
			}

			if(!skip) {
				// CRC over chunk type and data
				int crcStart = outPos - chunkLength - 4;
				// outPos sits just past the data, so the range begins at the chunk type; the
				// inverted result is written big-endian after the data.
				int crcLength = chunkLength + 4;
				int crc = -1;
				int crcEnd = crcLength + crcStart;

				for(int i = crcStart; i < crcEnd; ++i) {
					// The mask makes crc >> 8 act as an unsigned shift.
					crc = crcTable[(crc ^ out[i]) & 255] ^ crc >> 8 & 16777215;
				}

				System.arraycopy(toBytesBE(~crc), 0, out, outPos, 4);
				outPos += 4;
			}

			++chunkCount;
		}

		// IEND
		System.arraycopy(toBytesBE(0), 0, out, outPos, 4);
		// IEND has length 0 and no data, so its CRC word is written as a constant instead of going
		// through the CRC loop.
		System.arraycopy(toBytesBE(1229278788), 0, out, outPos + 4, 4);
		System.arraycopy(toBytesBE(-1371381630), 0, out, outPos + 8, 4);
		// Keeping the bytes is what getPixels needs; after a load without keepData, pngData is
		// null.
		if(keepData) {
			pngData = out;
		} else {
			pngData = null;
		}

		// A PNG the platform rejects makes the method return null instead of throwing.
		try {
			image = Image.createImage(out, 0, out.length);
		} catch (Exception e) {
		}

		return image;
	}

	/**
	 * Returns the ARGB pixels of the last kept packed image.
	 *
	 * @return the pixels, row by row
	 */
	public static int[] getPixels() {
		// 33 = 8 signature bytes + the 25-byte IHDR chunk, so pos lands on the length of the chunk
		// after IHDR, which the packed order makes the PLTE when one was written.
		int pos = PNG_SIGNATURE.length + 13 + 12;
		int paletteSize = (pngData[pos] & 255) << 24 | (pngData[pos + 1] & 255) << 16 | (pngData[pos + 2] & 255) << 8 | pngData[pos + 3] & 255;
		pos += 8;
		// Each palette entry is three bytes: red, green, blue.
		int[] palette = new int[paletteSize / 3];

		for(int i = 0; i < palette.length; ++i) {
			if(transparentIndex == i) {
				// The transparent entry gets alpha 0; every other entry gets full alpha with its
				// RGB in the low 24 bits.
				palette[i] = 16711935;
			} else {
				palette[i] = -16777216;
				palette[i] |= (pngData[pos + 3 * i] & 255) << 16;
				palette[i] |= (pngData[pos + 3 * i + 1] & 255) << 8;
				palette[i] |= pngData[pos + 3 * i + 2] & 255;
			}
		}

		int width = (pngData[PNG_SIGNATURE.length + 8] & 255) << 24 | (pngData[PNG_SIGNATURE.length + 9] & 255) << 16 | (pngData[PNG_SIGNATURE.length + 10] & 255) << 8 | pngData[PNG_SIGNATURE.length + 11] & 255;
		int height = (pngData[PNG_SIGNATURE.length + 12] & 255) << 24 | (pngData[PNG_SIGNATURE.length + 13] & 255) << 16 | (pngData[PNG_SIGNATURE.length + 14] & 255) << 8 | pngData[PNG_SIGNATURE.length + 15] & 255;
		// The rows end just before 4 Adler bytes, the 4-byte IDAT CRC and the 12-byte IEND, which
		// matches the stored IDAT written for a non-zero transform; the increment skips the first
		// filter byte.
		int offset = pngData.length - (width + 1) * height - 4 - 16;
		++offset;
		int[] pixels = new int[width * height];

		for(int i = 0; i < pixels.length; ++i) {
			// i / width adds one skipped filter byte per finished row: with width 10, i = 10 reads
			// offset + 11, the first pixel of row 1.
			pixels[i] = palette[pngData[offset + i + i / width] & 255];
		}

		return pixels;
	}

	/**
	 * Gets meta data.
	 *
	 * @return the meta data
	 */
	public static byte[] getFontData() {
		// Holds the last packed load's record at mask bit 0 or 6, or null if there was none;
		// release clears it.
		return fontChunk;
	}

	/**
	 * Gets aux data.
	 *
	 * @return the aux data
	 */
	public static byte[] getFrameData() {
		// Null after a load that found no such chunk; release leaves it in place.
		return frameChunk;
	}

	/**
	 * Releases the meta data and the kept PNG bytes.
	 */
	public static void release() {
		fontChunk = null;
		pngData = null;
	}

	/**
	 * Builds a canonical Huffman table from count lengths starting at lengths[offset]. counts gets
	 * the number of codes per bit length, and symbols lists the symbols sorted by length, then by
	 * value. It returns 0 for a complete code or all-zero lengths, a negative value for too many
	 * codes, and a positive value for an incomplete code. Example: lengths 2,1,3,3 give counts
	 * 1,1,2 for lengths 1-3, left 1,1,0, and symbols 1,0,2,3.
	 */
	private static int buildHuffman(short[] counts, short[] symbols, short[] lengths, int offset, int count) {
		short[] offsets = new short[16];

		for(int i = 0; i <= 15; ++i) {
			counts[i] = 0;
		}

		for(int i = 0; i < count; ++i) {
			counts[lengths[i + offset]]++;
		}

		if(counts[0] == count) {
			return 0;
		}

		int left = 1;
		// left doubles at each length and loses the codes used there; going below zero means more
		// codes than bit patterns.
		for(int len = 1; len <= 15; ++len) {
			left = (left << 1) - counts[len];
			if(left < 0) {
				return left;
			}
		}

		offsets[1] = 0;
		for(int len = 1; len < 15; ++len) {
			offsets[len + 1] = (short)(offsets[len] + counts[len]);
		}

		for(int i = 0; i < count; ++i) {
			if(lengths[i + offset] != 0) {
				symbols[offsets[lengths[i + offset]]++] = (short)i;
			}
		}

		return left;
	}

	/**
	 * Decodes one symbol bit by bit in canonical order: at each length, codes below first + count
	 * belong to that length, and the symbol is picked by its rank among them. Bits come from
	 * bitBuffer first, then whole input bytes; -1 means no match within 15 bits or the input ran
	 * out. With the table above, bit 0 gives symbol 1, and bits 1,0 give symbol 0.
	 */
	private static int decodeSymbol(byte[] data, short[] counts, short[] symbols) {
		int buffer = bitBuffer;
		int available = bitCount;
		int code = 0;
		int first = 0;
		int index = 0;
		int len = 1;
		int next = 1;

		while(true) {
			if(available-- != 0) {
				int bitCode = code | buffer & 1;
				buffer >>= 1;
				short count = counts[next++];
				if(bitCode < first + count) {
					bitBuffer = buffer;
					// Only the unused bits of the last byte read remain, so the count is taken mod
					// 8.
					bitCount = bitCount - len & 7;
					return symbols[index + (bitCode - first)];
				}

				index += count;
				first = (first + count) << 1;
				code = bitCode << 1;
				++len;
				continue;
			}

			// 16 - len caps a code at 15 bits; each new byte supplies at most 8 of them.
			if((available = 16 - len) == 0) {
				return -1;
			}

			if(inputPos == inputEnd) {
				return -1;
			}

			buffer = data[inputPos++] & 255;
			if(available > 8) {
				available = 8;
			}
		}
	}

	/**
	 * Decodes one block's symbols until end-of-block symbol 256, returning 0. Lengths 3-258 and
	 * distances 1-32768 come from the base tables plus extra bits. It returns 1 when output would
	 * overflow, -9 for a bad length symbol, -10 for a distance reaching before the output start,
	 * or decodeSymbol's negative value.
	 */
	private static int inflateBlock(byte[] data, byte[] output, short[] lengthCounts, short[] lengthSymbols, short[] distanceCounts, short[] distanceSymbols) {
		short[] lengthBase = new short[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
		short[] lengthExtra = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
		short[] distanceBase = new short[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
		short[] distanceExtra = new short[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};

		int symbol;
		do {
			symbol = decodeSymbol(data, lengthCounts, lengthSymbols);
			if(symbol < 0) {
				return symbol;
			}

			if(symbol < 256) {
				if(output != null) {
					if(outputPos == outputLength) {
						return 1;
					}

					output[outputPos] = (byte)symbol;
				}

				++outputPos;
			} else if(symbol > 256) {
				symbol -= 257;
				if(symbol >= 29) {
					return -9;
				}

				int length = lengthBase[symbol] + readBits(data, lengthExtra[symbol]);
				symbol = decodeSymbol(data, distanceCounts, distanceSymbols);
				if(symbol < 0) {
					return symbol;
				}

				int distance = distanceBase[symbol] + readBits(data, distanceExtra[symbol]);
				if(distance > outputPos) {
					return -10;
				}

				if(output != null) {
					if(outputPos + length > outputLength) {
						return 1;
					}

					// Copying byte by byte lets a distance shorter than the length repeat recent
					// output; distance 1 with length 4 writes the last byte four more times.
					while(length-- != 0) {
						output[outputPos] = output[outputPos - distance];
						++outputPos;
					}
				} else {
					outputPos += length;
				}
			}
		} while(symbol != 256);

		return 0;
	}

	/**
	 * Returns the next count bits, first bit lowest, adding bytes above the bits already held; the
	 * mask strips the shifted byte's sign extension. Example: with 3 bits held and count 5, one
	 * byte is added, the low 5 bits are returned and 6 bits remain.
	 */
	private static int readBits(byte[] data, int count) {
		long bits = bitBuffer;

		while(bitCount < count) {
			bits |= (long)(data[inputPos++] << bitCount & (1 << bitCount + 8) - 1);
			bitCount += 8;
		}

		bitBuffer = (int)(bits >> count);
		bitCount -= count;
		return (int)(bits & (1L << count) - 1L);
	}

	/**
	 * Combines four bytes starting at offset, the first as the most significant: 0,0,1,2 gives
	 * 258.
	 */
	private static int readInt32BE(byte[] data, int offset, boolean bigEndian) {
		int value = 0;

		for(int i = offset; i < offset + 4; ++i) {
			value |= (data[i] & 255) << ((-1 * (i - offset) + (4 - 1)) * 8);
		}

		return value;
	}

	/**
	 * Fills from the end so the most significant byte comes first: 13 gives 0,0,0,13.
	 */
	private static byte[] toBytesBE(int value) {
		byte[] bytes = new byte[4];

		for(int i = 3; i >= 0; --i) {
			bytes[i] = (byte)(255 & value);
			value >>= 8;
		}

		return bytes;
	}
}
