package se.obvonia.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random Utils.
 */
public class RandomUtils
{
	/**
	 * Created lazily and only ever touched inside the synchronized getRandom().
	 */
	private static Random rand;

	private static SecureRandom secrand;

	/**
	 * Returns shared global random object.
	 * Synchronized.
	 */
	public static synchronized Random getRandom()
	{
		if(rand == null)
		{
			rand = new Random();
		}
		return rand;
	}

	/**
	 * Performs random fill of byte array using the shared random object.
	 */
	public static void nextBytes(byte[] buf)
	{
		Random r = getRandom();
		for(int i = 0; i < buf.length; i++)
		{
			// Each byte takes the low 8 bits of a separate nextInt() call.
			buf[i] = (byte)r.nextInt();
		}
	}

	/**
	 * Creates a random UUID.
	 * Current implementation: 16 random bytes hex encoded.
	 */
	public static String createUUID()
	{
		byte[] raw = new byte[16];
		// These bytes come from java.util.Random, which is predictable; createUUIDSecure uses
		// SecureRandom instead.
		nextBytes(raw);
		return StringUtils.hexEncode(raw, 16);
	}
	
	/**
	 * Returns shared global secure random object.
	 * Synchronized.
	 */
	public static synchronized SecureRandom getSecureRandom()
	{
		if(secrand == null)
		{
			secrand = new SecureRandom();
		}
		return secrand;
	}

	/**
	 * Creates a random UUID, using secure random.
	 * Current implementation: 16 random bytes hex encoded.
	 */
	public static String createUUIDSecure()
	{
		SecureRandom r = getSecureRandom();
		byte[] raw = new byte[16];
		r.nextBytes(raw);
		return StringUtils.hexEncode(raw, 16);		
	}
	
	/**
	 * Prevent instances.
	 */
	private RandomUtils()
	{
	}
}
