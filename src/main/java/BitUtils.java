/**
 * Bit reading over byte arrays.
 */
public final class BitUtils
{
	/**
	 * Reads count bits from bitOffset as an unsigned value, most significant bit first (bit 0 is
	 * the top bit of byte 0).
	 */
	static int readBits(int count, byte[] data, int bitOffset)
	{
		int result = 0;
		for (int bit = bitOffset; bit < bitOffset + count; bit++)
		{
			// (7 - bit) & 7 takes bits from the top of each byte: offset 3 and count 4 over 0xB6
			// read 1011 = 11.
			if ((data[bit >> 3] & 1 << (7 - bit & 7)) != 0)
			{
				result |= 1 << count - 1 - (bit - bitOffset);
			}
		}
		return result;
	}
}
