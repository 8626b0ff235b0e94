/*
 * Stores one UserSession as protocol-buffer output. With no session the count is zero, and
 * WriteDataTask deletes the session file and its folder.
 */
package se.obvonia.android.mobitime.tasks;

import se.obvonia.android.mobitime.util.datamodels.UserSession;

public class WriteUserSessionTask extends WriteDataTask
{
	public static final String USER_SESSION_STORE = "usersession_store";
	
	public static final String USER_SESSION_FILE = "usf";
	
	private UserSession userSession;
	
	public WriteUserSessionTask(UserSession userSession)
	{
		super(USER_SESSION_STORE, USER_SESSION_FILE);
		this.userSession = userSession;
	}

	public Object getRowRecord(int pos)
	{
		// Called only after getCount returned 1, so userSession is non-null here.
		return userSession.getProtocolBufferOutput();
	}

	public int getCount()
	{
		if (userSession != null)
			return 1;
		return 0;
	}
	
}
