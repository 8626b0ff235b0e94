package se.obvonia.android;

import se.obvonia.android.mobitime.main.Requests.MobitimeRequests;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.res.ResourceValidity;
import se.obvonia.util.XUtils;

public class ResourceRequests extends MobitimeRequests {
    public static byte[] getResource(ResourceIdentifier resourceId) throws Exception {
        return ResourceValidity.getResource(resourceId.region,0,resourceId.id);
    }

    public static byte[] getChecksum(ResourceIdentifier resourceId) throws Exception {
        // Fetch the resource first, before its checksum is computed.
        getResource(resourceId);
        return ResourceValidity.getResourceValidityChecksum(resourceId);
    }

    /* Compare the given identifier's checksum against the current identifier's checksum */
    public static boolean isResourceValid(ResourceIdentifier resourceId) {
        try {
            ResourceIdentifier cri=ResourceIdentifier.getIdentifier(resourceId.region,resourceId.type,resourceId.id);
            return XUtils.equals(cri.getValidityChecksum(0),resourceId.getValidityChecksum(0));
        } catch (Exception e) {
            return false;
        }
    }


}
