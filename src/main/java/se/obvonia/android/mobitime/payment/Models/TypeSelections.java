/*
 * Groups a region, an ordered list of TypeSelection entries and the attributes of a chosen ticket
 * type. The whole object is stored through local-tag protocol buffers and Parcels. writeRequest
 * instead adds only the ticket type attributes to an outgoing request under fixed field numbers.
 * hasEqualAttributes compares those same three attributes to decide whether stored selections
 * match a ticket choice.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.ProtobufLocal;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class TypeSelections implements Parcelable {
    public static final int KEY_REGION = ProtobufLocal.getLocalTag(1);
    public static final int KEY_SELECTION = ProtobufLocal.getLocalTag(2);
    public static final int KEY_TICKET_TYPE_ID = ProtobufLocal.getLocalTag(3);
    public static final int KEY_VALID_COUNT = ProtobufLocal.getLocalTag(4);
    public static final int KEY_ACTIVATE_LATER = ProtobufLocal.getLocalTag(5);

    protected int region;
    protected List<TypeSelection> selections;
    protected String ticketTypeId;
    protected int validCount;
    protected boolean activateLater;

    public TypeSelections(int paRegion, List<TypeSelection> paSelections, String paTicketTypeId, int paValidCount, boolean paActivateLater) {
        this.region = paRegion;
        this.selections = paSelections;
        this.ticketTypeId = paTicketTypeId;
        this.validCount = paValidCount;
        this.activateLater = paActivateLater;
    }

    public TypeSelections(Parcel paSrc) {
        int lvSizeOfData = paSrc.readInt();
        byte[] lvData = new byte[lvSizeOfData];
        paSrc.readByteArray(lvData);
        init(new ProtocolBufferInput(lvData));
    }

    public TypeSelections(ProtocolBufferInput paSrc) {
        init(paSrc);
    }

    /**
     * Each repeated KEY_SELECTION entry becomes one TypeSelection in encoding order, so the list
     * order matches getProtocolBufferOutput.
     */
    private void init(ProtocolBufferInput paSrc) {
        region = paSrc.getInt32(KEY_REGION);
        ProtocolBufferInput[] lvSelectionsBuffers = paSrc.getProtocolBufferInputArray(KEY_SELECTION);
        selections = new ArrayList<>();
        for(int i=0;i<lvSelectionsBuffers.length;i++) {
            selections.add(new TypeSelection(lvSelectionsBuffers[i]));
        }
        ticketTypeId = paSrc.getString(KEY_TICKET_TYPE_ID);
        validCount = paSrc.getInt32(KEY_VALID_COUNT);
        activateLater = paSrc.getBoolean(KEY_ACTIVATE_LATER);
    }

    /**
     * Returns the internal list itself, so changes by callers show up in later encodings.
     */
    public List<TypeSelection> getSelections() {
        return selections;
    }

    public String getTicketTypeId() {
        return ticketTypeId;
    }

    /**
     * Region and selections are ignored; only the three request attributes are compared.
     */
    public boolean hasEqualAttributes(String paTicketTypeId, int paValidCount, boolean paActivateLater) {
        return this.ticketTypeId.equals(paTicketTypeId)
                && this.validCount == paValidCount
                && this.activateLater == paActivateLater;
    }

    /**
     * Writes nothing when there is no selection, so callers can pass null.
     */
    public static void writeSelected(TypeSelections paTypeSelections, ProtocolBufferOutput paRequest) {
        if (paTypeSelections != null) {
            paTypeSelections.writeRequest(paRequest);
        }
    }

    /**
     * Uses request field numbers, not local tags; region and selections are not sent.
     */
    public void writeRequest(ProtocolBufferOutput paRequest) {
        paRequest.write(51, ticketTypeId);
        paRequest.write(49, validCount);
        paRequest.write(43, activateLater);
    }

    /**
     * selections must be non-null here, because the loop writes each entry as a repeated nested
     * buffer. A null ticketTypeId is left out.
     */
    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput lvOutput = new ProtocolBufferOutput();
        lvOutput.write(KEY_REGION, region);
        for (TypeSelection lvTypeSelection : selections) {
            lvOutput.write(KEY_SELECTION, lvTypeSelection.getProtocolBufferOutput());
        }
        lvOutput.writeIfNotNull(KEY_TICKET_TYPE_ID, ticketTypeId);
        lvOutput.write(KEY_VALID_COUNT, validCount);
        lvOutput.write(KEY_ACTIVATE_LATER, activateLater);
        return lvOutput;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is the byte count and then the bytes, matching the Parcel constructor.
        byte[] lvData = getProtocolBufferOutput().toByteArray();
        dest.writeInt(lvData.length);
        dest.writeByteArray(lvData);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TypeSelections createFromParcel(Parcel source) {
            return new TypeSelections(source);
        }

        @Override
        public TypeSelections[] newArray(int size) {
            return new TypeSelections[size];
        }
    };
}
