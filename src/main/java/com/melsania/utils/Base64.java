package com.melsania.utils;

/**
 * Base64 encoding of binary data, as used for digests, signatures and certificates in XML text.
 */
public class Base64
{
	/**
	 * Encodes the bytes as one line of Base64 text.
	 */
	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes Base64 text; line breaks and blanks that XML text can carry are skipped.
	 */
	public static byte[] decode(String data)
	{
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
