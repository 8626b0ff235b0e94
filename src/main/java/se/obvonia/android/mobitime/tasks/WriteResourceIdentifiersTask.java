/*
 * Writes one record on every run: the ResourceIdentifier preferences as a ByteArrayOutput.
 */
package se.obvonia.android.mobitime.tasks;

import se.obvonia.android.mobitime.res.ResourceIdentifier;

public class WriteResourceIdentifiersTask extends WriteDataTask
{
	public static final String RESOURCE_ID_STORE = "mtrids";
	
	public static final String RESOURCE_ID_FILE = "mtrifile";
	
	public WriteResourceIdentifiersTask()
	{
		super(RESOURCE_ID_STORE, RESOURCE_ID_FILE);
	}

	public Object getRowRecord(int pos)
	{
		try
		{
			return ResourceIdentifier.getPrefsByteArrayOutput();
		} catch (Exception e)
		{
			e.printStackTrace();;
		}
		// The base writer ignores this null, so a failure leaves the file truncated and empty.
		return null;
	}

	public int getCount()
	{
		return 1;
	}
}
