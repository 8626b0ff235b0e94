/*
 * Stores a single KeyPair, converted by XUtils, in the key-spec store. A null pair gives a count
 * of zero, so the base task deletes the file.
 */
package se.obvonia.android.mobitime.tasks;

import java.security.KeyPair;

import se.obvonia.util.XUtils;

public class WriteKeySpecsTask extends WriteDataTask
{
	public static final String KEY_SPEC_STORE = "mksstore";
	
	public static final String KEY_SPEC_FILE = "ksfile";
	
	private KeyPair keyPair;
	
	public WriteKeySpecsTask(KeyPair keyPair)
	{
		super(KEY_SPEC_STORE, KEY_SPEC_FILE);
		this.keyPair = keyPair;
	}

	public Object getRowRecord(int pos)
	{
		try
		{
			return XUtils.getProtocolBufferOutput(keyPair);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// WriteDataTask skips a null record, so a failed conversion leaves an empty file instead
		// of deleting it.
		return null;
	}

	public int getCount()
	{
		if (keyPair != null)
			return 1;
		else
			return 0;
	}
}
