/*
 * Computes a SHA-1 digest of a string's ISO-8859-1 bytes and returns it as lowercase hex, with one
 * helper that turns digest bytes into two hex characters each.
 */
package com.renranor.datalock_resources.webservices;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SimpleSHA {

	/**
	 * Writes the high nibble and then the low nibble of each byte, so the do-while runs exactly
	 * twice; byte 0xA3 gives "a3".
	 */
	private static String convertToHex(byte[] data) 
	{
	    StringBuilder buf = new StringBuilder();
	    for (byte b : data) 
	    {
	        int halfbyte = (b >>> 4) & 0x0F;
	        int two_halfs = 0;
	        do 
	        {
	            buf.append((char) (0 <= halfbyte && halfbyte <= 9 ? '0' + halfbyte : 'a' + (halfbyte - 10)));
	            halfbyte = b & 0x0F;
	        } while (two_halfs++ < 1);
	    }
	    return buf.toString();
	}

	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  
	{
	    MessageDigest md = MessageDigest.getInstance("SHA-1");
	    // Only the first text.length() bytes are hashed, which relies on ISO-8859-1 producing one
	    // byte per char.
	    md.update(text.getBytes("iso-8859-1"), 0, text.length());
	    byte[] sha1hash = md.digest();
	    return convertToHex(sha1hash);
	}
}
