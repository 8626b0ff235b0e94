/*
 * Wraps a string tag and a Bundle so they travel together through a Parcel, written and read in
 * the same order.
 */
package se.obvonia.android.mobitime.baseFragments;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Payload implements Parcelable {

    private String tag;
    private Bundle data;

    public Payload(String tag, Bundle data) {
        this.tag = tag;
        this.data = data;
    }

    public String getTag() {
        return this.tag;
    }
    public Bundle getData() {
        return this.data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: tag first, then the bundle.
        dest.writeString(this.tag);
        dest.writeBundle(this.data);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<Payload> CREATOR
            = new Parcelable.Creator<Payload>() {
        public Payload createFromParcel(Parcel in) {
            return new Payload(in);
        }

        public Payload[] newArray(int size) {
            return new Payload[size];
        }
    };

    protected Payload(Parcel in) {
        this.tag =  in.readString();
        this.data = in.readBundle();
    }
}
