package se.obvonia.android.mobitime.tasks;

import android.os.Bundle;

import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.util.ByteArrayInput;

/**
 * A task that fetches the ResouceIdentifiers stored in the applications folder i.e all chached http requests
 *
 */
public class FetchResourceIdentifiersTask extends ReadDataTask {

    public FetchResourceIdentifiersTask() {
        this(null, null, false);
    }

    /**
     * The factory hands each count-prefixed block to ResourceIdentifier and returns null. The
     * result list therefore holds one null per block, and the real data lives in
     * ResourceIdentifier.
     */
    public FetchResourceIdentifiersTask(IOnDataFetched callback, Bundle extra, boolean hardRef) {
        super("mtrids", "mtrifile", new IFactory() {
            @Override
            public Object create(ByteArrayInput input) {
                ResourceIdentifier.setPrefsByteArrayInput(input.readPCountedByteArrayInput());
                return null;
            }
        }, callback, extra, hardRef);
    }
}
