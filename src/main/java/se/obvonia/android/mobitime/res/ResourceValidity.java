/*
 * Holds a resource checksum with an optional end time, and offers static helpers that look up an
 * identifier through ResourceIdentifier.getIdentifier from region, type and id and delegate
 * validity checks, checksum reads, removal and resource fetches to it. Overloads without a timeout
 * pass TIME_CURRENT. Entries are read from a ByteArrayInput and written back through
 * getByteArrayOutput in the same layout: a length-prefixed checksum, then an end time only when
 * one is set.
 */
package se.obvonia.android.mobitime.res;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class ResourceValidity implements Serializable
{
	private static final long serialVersionUID = -599733749113582572L;

	public static final byte[] EMPTY_VALIDITY = new byte[0];

	public static final long NO_ENDTIME = Long.MAX_VALUE;

	public static final long TIME_CURRENT = 0;

	public static byte[] getResourceValidityChecksum(int region, int type, String id, long timeout)
	{
		return ResourceIdentifier.getIdentifier(region, type, id).getValidityChecksum(timeout);
	}

	public static byte[] getResourceValidityChecksum(ResourceIdentifier rIdentifier)
	{
		// Looks the identifier up again from the given object's fields rather than using it
		// directly, and always asks for the current checksum.
		return ResourceIdentifier.getIdentifier(rIdentifier.region, rIdentifier.type, rIdentifier.id).getValidityChecksum(TIME_CURRENT);
	}

	public static void removeResourceValidity(int region, int type, String id)
	{
		ResourceIdentifier.getIdentifier(region, type, id).remove();
	}

	public static boolean isResourceValid(int region, int type, String id, byte[] checksum)
	{
		return isResourceValid(region, type, id, TIME_CURRENT, checksum);
	}

	public static boolean isResourceValid(int region, int type, String id, long timeout, byte[] checksum)
	{
		return ResourceIdentifier.getIdentifier(region, type, id).isResourceValid(timeout, checksum);
	}

	public static byte[] getResource(int region, int type, String id) throws Exception
	{
		return getResource(region, type, id, TIME_CURRENT);
	}

	public static byte[] getResource(int region, int type, String id, long timeout) throws Exception
	{
		return ResourceIdentifier.getIdentifier(region, type, id).getResource(timeout);
	}

	/**
	 * Returns null if nothing was read, a single ResourceValidity if one was read,
	 * otherwise an array of all read entries.
	 */
	protected static Object readValidityInput(ByteArrayInput bi)
	{
	    ResourceValidity r0 = null;
	    Vector v = null;
	    // Each entry is a length-prefixed sub-input, so each constructor call sees only its own
	    // bytes and can test remaining() for the optional end time.
	    while(bi.remaining() > 0)
	    {
		ResourceValidity rx = new ResourceValidity(bi.readPCountedByteArrayInput());
		// The vector is created only when a second entry arrives, seeded with the first. One entry
		// therefore comes back bare, while three entries come back as an array of three in read
		// order.
		if(r0 != null)
		{
		    if(v == null)
		    {
			v = new Vector();
			v.addElement(r0);
		    }
		    v.addElement(rx);
		}
		r0 = rx;
	    }
	    if(v != null)
	    {
		ResourceValidity[] rx = new ResourceValidity[v.size()];
		v.copyInto(rx);
		return rx;
	    }
	    return r0;
	}

	public byte[] checksum;

	public long endtime = NO_ENDTIME;

	private ResourceValidity()
	{
	}

	public ResourceValidity(ByteArrayInput bi)
	{
		this.checksum = bi.readPCountedByteArray();
		// The end time is an optional trailing field, so an entry holding only a checksum keeps
		// NO_ENDTIME, matching getByteArrayOutput, which omits it in that case.
		if(bi.remaining() > 0)
		{
			this.endtime = bi.readS64();
		}
	}

	public ResourceValidity(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public ResourceValidity newInstance()
	{
		ResourceValidity r = new ResourceValidity();
		r.endtime = endtime;
		if(checksum != null)
		{
			// Copying the array keeps the new instance from sharing checksum bytes with this one,
			// and a null checksum stays null.
			r.checksum = Arrays.copyOf(checksum, checksum.length);
		}
		return r;
	}

	public boolean equals(Object o)
	{
		if(this == o)
		{
			return true;
		}
		if(o instanceof ResourceValidity)
		{
			ResourceValidity v = (ResourceValidity) o;
			// Only the checksums are compared, so two entries with different end times are still
			// equal.
			return XUtils.equals(this.checksum, v.checksum);
		}
		return false;
	}

	public ByteArrayOutput getByteArrayOutput()
	{
		ByteArrayOutput bo = new ByteArrayOutput();
		bo.writePCountedByteArray(checksum);
		if(this.endtime != NO_ENDTIME)
		{
			bo.writeS64(this.endtime);
		}
		return bo;
	}

	public String toString()
	{
		// Prints the checksum as hex, adding the formatted end time only when one is set.
		return StringUtils.hexEncode(checksum) + ((endtime != NO_ENDTIME) ? (" " + StringUtils.dateToText(endtime, 1422)) : "");
	}
}
