/*
 * Parses a code string followed by key/value string pairs until the input runs out, keeping the
 * pairs in read order.
 */
package se.obvonia.android.mobitime.so;

import java.io.Serializable;
import java.util.Vector;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.KeyValue;

public class SocialObject implements Serializable
{
	private static final long serialVersionUID = 4817208671090203226L;

	public String code;

	public KeyValue<String, String>[] values;

	public SocialObject(ByteArrayInput bi)
	{
		code = bi.readString();
		Vector v = new Vector();
		while(bi.remaining() > 0)
		{
			String key = bi.readString();
			String value = bi.readString();
			v.add(new KeyValue(key, value));
		}
		// If nothing follows the code, values is a zero-length array, not null.
		values = new KeyValue[v.size()];
		v.copyInto(values);
	}
}
