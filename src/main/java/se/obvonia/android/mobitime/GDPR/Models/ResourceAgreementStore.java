/*
 * Keeps a set of ResourceAgreement entries together with a flag saying whether agreeing to
 * resources is required, and converts both to and from protocol buffer form. The agreements are
 * repeated nested messages under tag 1, in vector order. The flag is tag 2.
 */
package se.obvonia.android.mobitime.GDPR.Models;

import java.io.Serializable;
import java.util.Vector;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class ResourceAgreementStore implements Serializable {

    public Vector<ResourceAgreement> agreements;
    public boolean isResourceAgreementRequired;

    public static final int KEY_STORE_AGGREMENT = 1;
    public static final int KEY_REQUIRED =        2;

    public ResourceAgreementStore() {
        super();
    }

    public ResourceAgreementStore(Vector<ResourceAgreement> agreements, boolean isResourceAgreementRequired) {
        this.agreements = agreements;
        this.isResourceAgreementRequired = isResourceAgreementRequired;
    }

    public ResourceAgreementStore(ProtocolBufferInput pb) {

        // The vector is always created here, so a message without agreements gives an empty
        // vector. The two-argument constructor instead keeps whatever vector it is given, which
        // may be null.
        agreements = new Vector<>();
        ProtocolBufferInput arr_agg[] = pb.getProtocolBufferInputArray(KEY_STORE_AGGREMENT);
        if (arr_agg != null) {
            for (ProtocolBufferInput arr_agreement : arr_agg) {
                agreements.add(new ResourceAgreement(arr_agreement));
            }
        }
        // The flag is read even when absent from the message.
        isResourceAgreementRequired = pb.getBoolean(KEY_REQUIRED);
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {

        ProtocolBufferOutput pb = new ProtocolBufferOutput();
        if (agreements != null) {
            for (ResourceAgreement agg : agreements) {
                pb.write(KEY_STORE_AGGREMENT, agg.getProtocolBufferOutput());
            }
        }
        // The flag is written even when false.
        pb.write(KEY_REQUIRED, isResourceAgreementRequired);

        return pb;
    }


}
