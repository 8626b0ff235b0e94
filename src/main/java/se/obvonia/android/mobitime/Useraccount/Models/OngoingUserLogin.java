package se.obvonia.android.mobitime.Useraccount.Models;

import se.obvonia.android.helpers.PbDB;

/**
 * The attributes a user logs in with, kept until they are verified.
 */
public class OngoingUserLogin extends OngoingUserAttributes {

	public static OngoingUserLogin loadState() {
		return load(PbDB.NAME.ONGOING_USER_LOGIN, PbDB.KEY_ONGOINGUSER_LOGIN, OngoingUserLogin.class);
	}

	public static void deleteState() {
		delete(PbDB.NAME.ONGOING_USER_LOGIN, PbDB.KEY_ONGOINGUSER_LOGIN);
	}

	public void saveState() {
		save(PbDB.NAME.ONGOING_USER_LOGIN, PbDB.KEY_ONGOINGUSER_LOGIN);
	}
}
