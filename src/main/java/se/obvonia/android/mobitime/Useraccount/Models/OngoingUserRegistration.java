package se.obvonia.android.mobitime.Useraccount.Models;

import se.obvonia.android.helpers.PbDB;

/**
 * The attributes of an account being created, kept until they are verified or skipped.
 */
public class OngoingUserRegistration extends OngoingUserAttributes {

	public static OngoingUserRegistration loadState() {
		return load(PbDB.NAME.ONGOING_USER_REGISTRATION, PbDB.KEY_ONGOINGUSER_REGISTRATION, OngoingUserRegistration.class);
	}

	public static void deleteState() {
		delete(PbDB.NAME.ONGOING_USER_REGISTRATION, PbDB.KEY_ONGOINGUSER_REGISTRATION);
	}

	public void saveState() {
		save(PbDB.NAME.ONGOING_USER_REGISTRATION, PbDB.KEY_ONGOINGUSER_REGISTRATION);
	}
}
