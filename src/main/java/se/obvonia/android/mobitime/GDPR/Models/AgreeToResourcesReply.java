/*
 * Holds the agreements returned for a resource-agreement request and converts them to and from the
 * protocol buffer wrappers. Each repeated nested entry under tag 1 becomes one Agreement. Writing
 * emits one nested message per list element under that same tag, in list order.
 */
package se.obvonia.android.mobitime.GDPR.Models;

import java.io.Serializable;
import java.util.ArrayList;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class AgreeToResourcesReply implements Serializable {

    public ArrayList<Agreement> agreements;

    public static final int KEY_REPLY_AGGREMENT = 1;

    public AgreeToResourcesReply() {
        super();
    }

    public AgreeToResourcesReply(ProtocolBufferInput pb ) {

        // The list is created before reading, so a reply with no agreement entries gives an empty
        // list, not null.
        agreements = new ArrayList<>();
        ProtocolBufferInput[] arr_agg = pb.getProtocolBufferInputArray(KEY_REPLY_AGGREMENT);
        if (arr_agg != null) {
            for (ProtocolBufferInput arr_agreement : arr_agg) {
                agreements.add(new Agreement(arr_agreement));
            }
        }
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput pb = new ProtocolBufferOutput();
        if (agreements != null) {
            for (Agreement agg : agreements) {
                pb.write(KEY_REPLY_AGGREMENT, agg.getProtocolBufferOutput());
            }
        }
        return pb;
    }
}
