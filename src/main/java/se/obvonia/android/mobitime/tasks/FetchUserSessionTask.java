/*
 * Reads stored user sessions from the local data store; each record is a counted byte block
 * decoded as a protocol buffer into a UserSession.
 */
package se.obvonia.android.mobitime.tasks;

import java.util.Vector;

import se.obvonia.android.mobitime.Useraccount.Models.UserRegistration;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

public class FetchUserSessionTask extends ReadDataTask {
    private static final IFactory userSessionFactory = new IFactory() {
        @Override
        public Object create(ByteArrayInput input) {
            ProtocolBufferInput temp = new ProtocolBufferInput(input.readPCountedByteArray());
            return new UserSession(temp);
        }
    };

    /**
     * Decodes a record into a UserRegistration instead of a UserSession.
     */
    private static final IFactory complexUserSessionFactory = new IFactory() {
        @Override
        public Object create(ByteArrayInput input) {
            ProtocolBufferInput temp = new ProtocolBufferInput(input.readPCountedByteArray());
            return new UserRegistration(temp);
        }
    };

    /**
     * A task that reads the user sessions stored in the applications folder
     *
     * @param callback Callback used to return a list of the stored user sessions
     */
    public FetchUserSessionTask(IOnDataFetched callback){
        // The callback is held weakly through ReadDataTask.
        super("usersession_store","usf", userSessionFactory, callback);
    }
    public FetchUserSessionTask(){
        super("usersession_store","usf", userSessionFactory, null);
    }

    /**
     * Reads synchronously on the calling thread and returns the first stored session, or null when
     * nothing could be read.
     */
    public UserSession getUserSession(){
        UserSession ret = null;
        Object result = readSync();
        try {
            Vector v = (Vector)result;
            if(v.size() > 0){
                // Only the first record is used; any later sessions in the store are ignored.
                ret = (UserSession)v.firstElement();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
}
