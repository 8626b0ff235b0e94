/*
 * Links a resource identifier and its checksum to the user's agreement record and a region name.
 * The region name uses a tag obtained from ProtobufLocal.getLocalTag instead of a fixed number,
 * while the other three fields use tags 1 to 3. The nested rid and agreement messages are parsed
 * only when present and written only when non-null, so either may still be null after a round
 * trip.
 */
package se.obvonia.android.mobitime.GDPR.Models;

import java.io.Serializable;

import se.obvonia.android.helpers.ProtobufLocal;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class ResourceAgreement implements Serializable {

    public ResourceIdentifier rid;
    public byte[] checksum;
    public String regionName;
    public Agreement agreement;

    public static final int KEY_RID =              1;
    public static final int KEY_CHECKSUM =         2;
    public static final int KEY_AGREEMENT =        3;
    public static final int KEY_REGION_NAME =      ProtobufLocal.getLocalTag(1);

    public ResourceAgreement() {
        super();
    }

    /**
     * Builds an entry from its identity alone, leaving agreement null.
     */
    public ResourceAgreement(ResourceIdentifier rid, byte[] checksum, String regionName) {
        this.rid = rid;
        this.checksum = checksum;
        this.regionName = regionName;
    }

    public ResourceAgreement(ProtocolBufferInput pb) {

        ProtocolBufferInput pb_rid = pb.getProtocolBufferInput(KEY_RID);
        if (pb_rid != null) {
            rid = new ResourceIdentifier(pb_rid);
        }
        // This checksum belongs to the resource entry and is separate from the checksum inside the
        // nested Agreement.
        checksum = pb.getByteArray(KEY_CHECKSUM);
        ProtocolBufferInput pb_agr = pb.getProtocolBufferInput(KEY_AGREEMENT);
        if (pb_agr != null) {
            agreement = new Agreement( pb_agr );
        }
        // A missing region name yields null rather than an empty string.
        regionName = pb.getString(KEY_REGION_NAME, null);
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {

        ProtocolBufferOutput pbo = new ProtocolBufferOutput();
        if (rid != null) {
            pbo.write(KEY_RID, rid.getProtocolBufferOutput());
        }
        pbo.writeIfNotNull(KEY_CHECKSUM, checksum);
        if (agreement != null) {
            pbo.write(KEY_AGREEMENT, agreement.getProtocolBufferOutput() );
        }
        pbo.write(KEY_REGION_NAME, regionName);

        return pbo;
    }
}
