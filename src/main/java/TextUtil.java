/**
 * Byte-text helpers: form variants (*A/B*), concatenation and marker insertion.
 */
public final class TextUtil
{
	/**
	 * Copies text, replacing every group open A sep B close with A when first is true, otherwise
	 * with B. The delimiters are dropped.
	 */
	public static byte[] selectVariant(byte[] text, byte open, byte sep, byte close, boolean first)
	{
		// The output is never longer than the input, because each byte is copied at most once.
		byte[] out = new byte[text.length];
		int outLen = 0;
		// 0 = outside a group, 1 = in A, 2 = in B
		int part = 0;
		for (int i = 0; i < text.length; i++)
		{
			byte ch = text[i];
			if (part == 0 && ch == open)
			{
				part = 1;
			}
			else if (part != 0 && ch == close)
			{
				// A close outside a group, or an open or sep where it has no role, is copied like
				// any other byte. Example: x(a|b)y gives xay when first is true and xby otherwise.
				part = 0;
			}
			else if (part == 1 && ch == sep)
			{
				part = 2;
			}
			else if (part == 0 || (part == 1) == first)
			{
				out[outLen++] = ch;
			}
		}
		byte[] result = new byte[outLen];
		System.arraycopy(out, 0, result, 0, outLen);
		return result;
	}

	// a null array counts as empty
	public static byte[] concat(byte[] a, byte[] b)
	{
		int lenA = a == null ? 0 : a.length;
		int lenB = b == null ? 0 : b.length;
		byte[] result = new byte[lenA + lenB];
		if (lenA > 0)
		{
			System.arraycopy(a, 0, result, 0, lenA);
		}
		if (lenB > 0)
		{
			System.arraycopy(b, 0, result, lenA, lenB);
		}
		return result;
	}

	/**
	 * Replaces the first marker in text with value, or every marker when all is true. Text without
	 * a marker is returned as it is.
	 */
	public static byte[] insert(byte[] text, byte[] value, byte marker, boolean all)
	{
		for (int i = 0; i < text.length; i++)
		{
			if (text[i] == marker)
			{
				byte[] result = new byte[text.length - 1 + value.length];
				System.arraycopy(text, 0, result, 0, i);
				System.arraycopy(value, 0, result, i, value.length);
				System.arraycopy(text, i + 1, result, i + value.length, text.length - i - 1);
				if (!all)
				{
					return result;
				}
				text = result;
				// Skips past the inserted value so that markers inside it are not replaced. With
				// an empty value i steps back one, and the loop re-reads the byte that moved into
				// the marker's place.
				i += value.length - 1;
			}
		}
		return text;
	}
}
