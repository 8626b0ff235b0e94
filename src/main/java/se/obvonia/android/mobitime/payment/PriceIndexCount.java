/*
 * Holds a ticket count for one price, identified by either a type string or a list index, and
 * writes it as keyed protocol-buffer fields.
 */
package se.obvonia.android.mobitime.payment;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferOutput;

public class PriceIndexCount implements Serializable
{
	private int index;
	private int count;
	private String type;
	
    private static final int KEY_INDEX = 1;
    private static final int KEY_COUNT = 2;
    private static final int KEY_TYPE  = 3;

	/**
	 * Count comes before index in both constructors.
	 */
	public PriceIndexCount(int count, int index)
	{
		this.index = index;
		this.count = count;
	}

	public PriceIndexCount(int count, int index, String type)
	{
		this.count = count;
		this.index = index;
		this.type = type;
	}

	public ProtocolBufferOutput getProtocolBufferOutput()
	{
		ProtocolBufferOutput pbo = new ProtocolBufferOutput();
		// A type takes precedence. The index is written only when no type is set, so the output
		// never carries both.
		if(type != null)
		{
			pbo.write(KEY_TYPE,  type);
		}
		else
		{
			pbo.write(KEY_INDEX, index);
		}
		pbo.write(KEY_COUNT, count);
		return pbo;
	}
}
