/*
 * Carries an error code and message from the user account service as an HttpException. The two
 * constructors without a cause clear the stored user session when the code is
 * ERROR_REG_ID_NOT_VALID; the two that take a cause never do.
 */
package se.obvonia.android.mobitime.Useraccount.Models;

import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.HttpException;
import se.obvonia.android.net.Models.MobiTimeErrorMessage;

public class UserAccountException extends HttpException {

	public UserAccountException(int errorCode, final String errormessage) {
		super(errorCode, errormessage);
    	if(errorCode == UserAccountRequest.ERROR_REG_ID_NOT_VALID){
    		//The session is no longer valid
    		UserSession.clearUserSession(true);
    	}
	}

	public UserAccountException(MobiTimeErrorMessage timeError) {
		super(timeError);
    	// code is the inherited field the super constructor filled from timeError.
    	if(code == UserAccountRequest.ERROR_REG_ID_NOT_VALID){
    		//The session is no longer valid
    		UserSession.clearUserSession(true);
    	}
	}
	
	public UserAccountException(int errorCode, final String errormessage, Throwable t) {
		super(errorCode, errormessage, t);
	}

	public UserAccountException(MobiTimeErrorMessage timeError, Throwable t) {
		super(timeError, t);
	}

}
