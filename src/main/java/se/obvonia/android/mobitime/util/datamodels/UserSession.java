/*
 * Represents the current user's account state, with an optional session token, a name and arrays
 * of phone numbers and e-mail addresses, and the user counts as logged in exactly when the token
 * is non-null. Instances are encoded to and decoded from protocol-buffer messages under fixed
 * field keys. The static helpers load and store the single persisted user through
 * FetchUserSessionTask and WriteUserSessionTask, and they write the token into outgoing requests.
 * Equality looks only at the token and the name.
 */
package se.obvonia.android.mobitime.util.datamodels;

import android.content.Intent;

import java.io.Serializable;
import java.util.Arrays;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.Useraccount.Models.OngoingUserLogin;
import se.obvonia.android.mobitime.Useraccount.Models.OngoingUserRegistration;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Activities.TicketListActivity;
import se.obvonia.android.mobitime.tasks.FetchUserSessionTask;
import se.obvonia.android.mobitime.tasks.WriteUserSessionTask;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class UserSession implements Serializable {
    /**
     * Field keys shared by the decoding constructor and getProtocolBufferOutput, so a change here
     * must be made on both sides of the wire format.
     */
    private static final int KEY_EMAIL = 0x21;
    private static final int KEY_PHONE_NUMBER = 0x22;
    private static final int KEY_FULL_NAME = 0x24;
    private static final int KEY_SESSION = 0x27;
    private static final int KEY_FIRST_NAME = 0x25;
    private static final int KEY_LAST_NAME = 0x26;

    public String session;
    public String name;
    public String[] emails;
    public String[] mobileNumbers;

    public UserSession() {
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the first phone number, or null when the array is null or empty; a one-element array
     * holding null also yields null.
     */
    public String getFirstNumber() {
        if (mobileNumbers != null && mobileNumbers.length > 0) {
            return mobileNumbers[0];
        }
        return null;
    }

    public String getFirstEmail() {
        if (emails != null && emails.length > 0) {
            return emails[0];
        }
        return null;
    }


    /**
     * Constructs a sessionless user (ie not logged in). Contains name and mobileNumber
     */
    public UserSession(String name, String mobileNumber) {
        this(name, mobileNumber, null, null);
    }

    /**
     * Copy constructor; the emails and mobileNumbers arrays are shared with the source object, not
     * cloned.
     */
    public UserSession(UserSession user) {
        this.session = user.session;
        this.name = user.name;
        this.emails = user.emails;
        this.mobileNumbers = user.mobileNumbers;
    }

    /**
     * Each single value is wrapped in a one-element array even when it is null, so the arrays are
     * never null here but may hold a null element.
     */
    public UserSession(String name, String mobileNumber, String session, String email) {
        this.name = name;
        this.session = session;
        this.mobileNumbers = new String[]{mobileNumber};
        this.emails = new String[]{email};

    }

    /**
     * Reads the fields back under the same keys that getProtocolBufferOutput writes.
     */
    public UserSession(ProtocolBufferInput input) {
        this.name = input.getString(KEY_FULL_NAME);
        this.session = input.getString(KEY_SESSION);
        this.mobileNumbers = input.getStringArray(KEY_PHONE_NUMBER);
        this.emails = input.getStringArray(KEY_EMAIL);
    }

    /**
     * Null fields and null array elements are skipped, and each non-null element of an array is
     * written as a separate entry under the same repeated key.
     */
    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput output = new ProtocolBufferOutput();

        if (name != null) {
            output.write(KEY_FULL_NAME, name);
        }

        if (mobileNumbers != null) {
            for (String mobileNumber : mobileNumbers) {
                output.writeIfNotNull(KEY_PHONE_NUMBER, mobileNumber);
            }
        }
        if (emails != null) {
            for (String mEmail : emails) {
                output.writeIfNotNull(KEY_EMAIL, mEmail);
            }
        }

        if (session != null) {
            output.write(KEY_SESSION, session);
        }
        return output;
    }

    public boolean isLoggedIn() {
        return this.session != null;
    }

    /**
     * Checks if the user is logged in when this method is run
     */
    public static boolean hasSessionAndIsLoggedIn() {
        UserSession session = getUserSession();

        return session != null && session.isLoggedIn();
    }

    public static boolean isLoggedIn(UserSession session) {
        return session != null && session.isLoggedIn();
    }


    @Override
    public String toString() {
        return MobiTimeApplication.instance.getString(R.string.tr_16_640) + " " + this.name + " \n" +
                MobiTimeApplication.instance.getString(R.string.tr_16_639) + " " + (mobileNumbers != null ? Arrays.toString(mobileNumbers) : "null") + " \n " +
                MobiTimeApplication.instance.getString(R.string.tr_16_618) + " " + (emails != null ? Arrays.toString(emails) : "null");
    }

    /**
     * Picks the first available display name in this order: the name, then the text before '@' in
     * the first e-mail (for example "anna@host" gives "anna"), then the first phone number, else
     * an empty string.
     */
    public String toUserString() {
        if (this.name != null) {
            return this.name;
        }

        if (this.emails != null && this.emails.length > 0) {
            String firstEmail = this.emails[0];

            if (firstEmail != null) {
                return firstEmail.substring(0, firstEmail.indexOf('@'));
            }
        }

        if (this.mobileNumbers != null && this.mobileNumbers.length > 0) {
            return this.mobileNumbers[0];
        }

        return "";
    }

    /**
     * Builds "label: number" from the first phone number, or uses a localized fallback text when
     * no number exists; getEmailString below follows the same pattern.
     */
    public String getPhoneString() {
        StringBuilder sb = new StringBuilder();
        sb.append(MobiTimeApplication.instance.getString(R.string.tr_16_639));
        sb.append(": ");
        if (mobileNumbers != null && mobileNumbers.length > 0) {
            sb.append(mobileNumbers[0]);
        } else {
            sb.append(MobiTimeApplication.instance.getString(R.string.tr_34_2));
        }
        return sb.toString();
    }

    public String getEmailString() {
        StringBuilder sb = new StringBuilder();
        sb.append(MobiTimeApplication.instance.getString(R.string.tr_34_1));
        sb.append(": ");
        if (emails != null && emails.length > 0) {
            sb.append(emails[0]);
        } else {
            sb.append(MobiTimeApplication.instance.getString(R.string.tr_34_2));
        }
        return sb.toString();
    }


    /**
     * Only the session token and the name are compared, so users with different e-mails or phone
     * numbers but the same token and name are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof UserSession) {
            UserSession tmp = (UserSession) o;

            if (!XUtils.equals(this.session, tmp.session)) {
                return false;
            }

            if (!XUtils.equals(this.name, tmp.name)) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * A UserSession passed in the intent extra "key_user_session" takes precedence over the stored
     * account user, and the token is written under sessionKey only when that user is logged in.
     */
    public static void writeUserSession(int sessionKey, Intent data, ProtocolBufferOutput output) {
        UserSession userSession = (UserSession) data.getSerializableExtra("key_user_session");
        if (userSession == null) {
            userSession = AccountActivity.getUserSession();
        }
        if (UserSession.isLoggedIn(userSession)) {
            output.write(sessionKey, userSession.session);
        }
    }

    public static void writeUserSession(int sessionKey, ProtocolBufferOutput output) {
        UserSession userSession = AccountActivity.getUserSession();
        if (userSession != null && userSession.isLoggedIn()) {
            output.write(sessionKey, userSession.session);
        }
    }

    /**
     * Persists this user synchronously on the calling thread.
     */
    public void save() {
        new WriteUserSessionTask(this).doWorkSync();
    }

    /**
     * Overwrites the stored user with an empty, logged-out session; this object's own fields are
     * left unchanged.
     */
    public void clear() {
        new WriteUserSessionTask(new UserSession()).doWorkSync();
    }

    /**
     * Besides storing an empty user, this always clears shared tickets; a full logout also deletes
     * any in-progress registration and login state.
     */
    public static void clearUserSession(boolean fullLogout) {
        new WriteUserSessionTask(new UserSession()).doWorkSync();
        TicketListActivity.clearSharedTickets(MobiTimeApplication.instance);
        if (fullLogout) {
            OngoingUserRegistration.deleteState();
            OngoingUserLogin.deleteState();
        }
    }

    /**
     * Falls back to a new empty (logged-out) user when nothing is stored, so callers never receive
     * null.
     */
    public static UserSession getUserSession() {
        FetchUserSessionTask request = new FetchUserSessionTask(null);
        UserSession session = request.getUserSession();

        if (session == null) {
            session = new UserSession();
        }

        return session;
    }


}
