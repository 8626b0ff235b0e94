/*
 * Models one row of a ticket type list with three optional texts. It uses the same scheme as the
 * other payment models: init reads a protocol buffer, getProtocolBufferOutput writes it, and
 * Parcel transport wraps that encoding as a length-prefixed byte array.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.os.Parcel;
import android.os.Parcelable;

import se.obvonia.android.helpers.ProtobufLocal;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Class to represent data for each row in the menu (title, price etc)
 *
 */
public class TicketTypeSelectionItem implements Parcelable {
    public static final int KEY_NAME = ProtobufLocal.getLocalTag(1);
    public static final int KEY_SHORTINFO = ProtobufLocal.getLocalTag(2);
    public static final int KEY_PRICE = ProtobufLocal.getLocalTag(3);

    public String name;
    public String shortInfo;
    public String price;

    /**
     * Leaves all fields null; callers assign them directly.
     */
    public TicketTypeSelectionItem() {

    }

    /**
     * The length read first sizes the buffer for readByteArray, which must match the length
     * written in writeToParcel.
     */
    public TicketTypeSelectionItem(Parcel paSrc) {
        int lvSizeOfData = paSrc.readInt();
        byte[] lvData = new byte[lvSizeOfData];
        paSrc.readByteArray(lvData);
        init(new ProtocolBufferInput(lvData));
    }

    public TicketTypeSelectionItem(ProtocolBufferInput paSrc) {
        init(paSrc);
    }

    private void init(ProtocolBufferInput paSrc) {
        name = paSrc.getString(KEY_NAME);
        shortInfo = paSrc.getString(KEY_SHORTINFO);
        price = paSrc.getString(KEY_PRICE);
    }

    /**
     * Null fields are skipped, so a round trip through init keeps them null.
     */
    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput lvOutput = new ProtocolBufferOutput();
        lvOutput.writeIfNotNull(KEY_NAME, name);
        lvOutput.writeIfNotNull(KEY_SHORTINFO, shortInfo);
        lvOutput.writeIfNotNull(KEY_PRICE, price);
        return lvOutput;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the byte count and then the bytes, the order the Parcel constructor reads them
        // back.
        byte[] lvData = getProtocolBufferOutput().toByteArray();
        dest.writeInt(lvData.length);
        dest.writeByteArray(lvData);
    }


    public static final Creator CREATOR = new Creator() {
        @Override
        public TicketTypeSelectionItem createFromParcel(Parcel source) {
            return new TicketTypeSelectionItem(source);
        }

        @Override
        public TicketTypeSelectionItem[] newArray(int size) {
            return new TicketTypeSelectionItem[size];
        }
    };
}
