/*
 * Represents one entry of a single-choice list as a text with an optional sub-text. To move as a
 * Parcelable, it packs both fields into a protocol buffer byte array. writeToParcel writes the
 * array length and then the bytes. The Parcel constructor reads them back in that order and
 * decodes them through init, which it shares with the ProtocolBufferInput constructor.
 */
package se.obvonia.android.mobitime.TicketWizards.Models;

import android.os.Parcel;
import android.os.Parcelable;

import se.obvonia.android.helpers.ProtobufLocal;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class SingleChoiseItem implements Parcelable {
    public String text;
    public String subText;

    /**
     * The same tags are used for writing and reading, so a parcel decodes only while both sides
     * use these keys.
     */
    public static final int KEY_TEXT = ProtobufLocal.getLocalTag(1);
    public static final int KEY_SUBTEXT = ProtobufLocal.getLocalTag(2);

    /**
     * Wraps each string as an item's text and leaves subText null, keeping the input's length and
     * order; a null array throws on array.length.
     */
    public static SingleChoiseItem[] createFromStringArray(String[] array)
    {
        SingleChoiseItem[] items = new SingleChoiseItem[array.length];
        for(int i=0;i<array.length;i++)
        {
            SingleChoiseItem item = new SingleChoiseItem();
            item.text = array[i];
            items[i] = item;
        }

        return items;
    }
    public SingleChoiseItem()
    {

    }

    public SingleChoiseItem(Parcel in)
    {
        // The length must be read first to size the buffer, mirroring the order in writeToParcel.
        byte[] data_buffer = new byte[in.readInt()];
        in.readByteArray(data_buffer);
        init(new ProtocolBufferInput(data_buffer));
    }

    public SingleChoiseItem(ProtocolBufferInput input) {
        init(input);
    }

    private void init(ProtocolBufferInput input)
    {
        text = input.getString(KEY_TEXT);
        subText = input.getString(KEY_SUBTEXT);
    }

    public ProtocolBufferOutput getProtocolBufferOutput()
    {
        ProtocolBufferOutput output = new ProtocolBufferOutput();
        // Null fields are left out of the output.
        output.writeIfNotNull(KEY_TEXT,text);
        output.writeIfNotNull(KEY_SUBTEXT,subText);
        return output;
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public SingleChoiseItem createFromParcel(Parcel in) {
            return new SingleChoiseItem(in);
        }

        public SingleChoiseItem[] newArray(int size) {
            return new SingleChoiseItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ProtocolBufferOutput pbo = getProtocolBufferOutput();
        byte [] data_buffer = pbo.toByteArray();
        dest.writeInt(data_buffer.length);
        dest.writeByteArray(data_buffer);
    }
}
