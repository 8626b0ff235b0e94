/*
 * Records one chosen option as a pair of indexes and encodes it as a nested protocol buffer for
 * TypeSelections. Both indexes are always written.
 */
package se.obvonia.android.mobitime.payment.Models;

import java.io.Serializable;

import se.obvonia.android.helpers.ProtobufLocal;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class TypeSelection implements Serializable {
    public static final int KEY_INDEX = ProtobufLocal.getLocalTag(1);
    public static final int KEY_COUNT_INDEX = ProtobufLocal.getLocalTag(2);

    /**
     * Marks a countIndex with no choice made, as set by the one-argument constructor.
     */
    public static final int DEFAULT_SELECTION = -1;

    public int index;
    public int countIndex;

    public TypeSelection(int paIndex) {
        index = paIndex;
        countIndex = DEFAULT_SELECTION;
    }

    public TypeSelection(int paIndex, int paCountIndex) {
        index = paIndex;
        countIndex = paCountIndex;
    }

    public TypeSelection(ProtocolBufferInput paSrc) {
        index = paSrc.getInt32(KEY_INDEX);
        countIndex = paSrc.getInt32(KEY_COUNT_INDEX);
    }

    /**
     * Writes both values even when countIndex is DEFAULT_SELECTION, so -1 survives a round trip.
     */
    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput lvOutput = new ProtocolBufferOutput();
        lvOutput.write(KEY_INDEX, index);
        lvOutput.write(KEY_COUNT_INDEX, countIndex);
        return lvOutput;
    }
}
