package com.melsania.utils;

/**
 * Hexadecimal encoding of binary data.
 */
public class HexCoder
{
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Encodes the bytes as two lower case hex digits a byte; null gives an empty string.
	 */
	public static String encode(byte[] data)
	{
		if(data == null)
			return "";
		StringBuffer buf = new StringBuffer(data.length * 2);
		for(int i = 0; i < data.length; i++)
		{
			buf.append(DIGITS[(data[i] >> 4) & 0x0f]);
			buf.append(DIGITS[data[i] & 0x0f]);
		}
		return buf.toString();
	}
}
