/*
 * Carries the confirmation texts, login flag and payment method for a Swish payment between
 * screens and across process restarts. Every storage path goes through one protocol buffer
 * encoding: init reads it and getProtocolBufferOutput writes it. Parcels carry that encoding as a
 * length-prefixed byte array. tmpSave and tmpGetAndClear keep one instance in the temporary PbDB
 * store under a fixed key.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.helpers.ProtobufLocal;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class SwishData implements Parcelable {

    /**
     * Local tags for each stored field; init and getProtocolBufferOutput must use the same tag for
     * a field, or round trips lose it.
     */
    public static final int KEY_PTP_DESCRIPTION = ProtobufLocal.getLocalTag(1);
    public static final int KEY_PTP_TICKET_TYPE_TEXT = ProtobufLocal.getLocalTag(2);
    public static final int KEY_PTP_PRICE_TEXT = ProtobufLocal.getLocalTag(3);
    public static final int KEY_PTP_VALID_TEXT = ProtobufLocal.getLocalTag(4);
    public static final int KEY_PTP_USE_BEFORE_TEXT = ProtobufLocal.getLocalTag(5);
    public static final int KEY_LOGIN_REQUIRED = ProtobufLocal.getLocalTag(6);
    public static final int KEY_PAYMENT_METHOD = ProtobufLocal.getLocalTag(7);
    public static final int KEY_PTP_TEMPORAL_LONG_DESC = ProtobufLocal.getLocalTag(8);

    public String ptpDescription;
    public String ptpTicketTypeText;
    public String ptpPriceText;
    public String ptpValidText;
    public String ptpUseBeforeText;
    public boolean loginRequired;
    public PaymentMethod paymentMethod;
    public String ptpTemporalLongDesc;

    /**
     * The ticket header fields are filled by a shared static helper that receives this instance.
     * The two flags are assigned afterwards, so the passed-in values take precedence over anything
     * the helper may have set on them.
     */
    public SwishData(Context paContext, PurchaseTicketPreview paPurchaseResponse,
                     TicketType paSelectedTicketType, boolean paLoginRequired, PaymentMethod paPaymentMethod) {
        AbstractPaymentActivity.populateTicketHeaderSwishData(paContext, this, paPurchaseResponse, paSelectedTicketType);
        loginRequired = paLoginRequired;
        paymentMethod = paPaymentMethod;
    }

    public SwishData(boolean paLoginRequired, PaymentMethod paPaymentMethod) {
        loginRequired = paLoginRequired;
        paymentMethod = paPaymentMethod;
    }

    /**
     * Reads the int written by writeToParcel first, so the buffer is exactly as long as the byte
     * array that follows; Parcel.readByteArray needs the sizes to match.
     */
    public SwishData(Parcel paSrc) {
        int lvSizeOfData = paSrc.readInt();
        byte[] lvData = new byte[lvSizeOfData];
        paSrc.readByteArray(lvData);
        init(new ProtocolBufferInput(lvData));
    }

    public SwishData(ProtocolBufferInput paSrc) {
        init(paSrc);
    }

    /**
     * An absent login flag becomes false. When no nested payment buffer is present, paymentMethod
     * keeps its current value, which is null for a new instance.
     */
    private void init(ProtocolBufferInput paSrc) {
        ptpDescription = paSrc.getString(KEY_PTP_DESCRIPTION);
        ptpTicketTypeText = paSrc.getString(KEY_PTP_TICKET_TYPE_TEXT);
        ptpPriceText = paSrc.getString(KEY_PTP_PRICE_TEXT);
        ptpValidText = paSrc.getString(KEY_PTP_VALID_TEXT);
        ptpUseBeforeText = paSrc.getString(KEY_PTP_USE_BEFORE_TEXT);
        loginRequired = paSrc.getBoolean(KEY_LOGIN_REQUIRED, false);
        ProtocolBufferInput lvPaymentPB = paSrc.getProtocolBufferInput(KEY_PAYMENT_METHOD);
        if (lvPaymentPB != null) {
            paymentMethod = new PaymentMethod(lvPaymentPB);
        }
        ptpTemporalLongDesc = paSrc.getString(KEY_PTP_TEMPORAL_LONG_DESC);
    }

    /**
     * Null strings and a null payment method are left out, so init leaves them null on the way
     * back. The login flag is always written.
     */
    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput lvOutput = new ProtocolBufferOutput();
        lvOutput.writeIfNotNull(KEY_PTP_DESCRIPTION, ptpDescription);
        lvOutput.writeIfNotNull(KEY_PTP_TICKET_TYPE_TEXT, ptpTicketTypeText);
        lvOutput.writeIfNotNull(KEY_PTP_PRICE_TEXT, ptpPriceText);
        lvOutput.writeIfNotNull(KEY_PTP_VALID_TEXT, ptpValidText);
        lvOutput.writeIfNotNull(KEY_PTP_USE_BEFORE_TEXT, ptpUseBeforeText);
        lvOutput.write(KEY_LOGIN_REQUIRED, loginRequired);
        if (paymentMethod != null) {
            lvOutput.write(KEY_PAYMENT_METHOD, paymentMethod.getProtocolBufferOutput());
        }
        lvOutput.writeIfNotNull(KEY_PTP_TEMPORAL_LONG_DESC, ptpTemporalLongDesc);
        return lvOutput;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is the byte count followed by the encoded bytes; SwishData(Parcel) reads them in
        // that order.
        byte[] lvData = getProtocolBufferOutput().toByteArray();
        dest.writeInt(lvData.length);
        dest.writeByteArray(lvData);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public SwishData createFromParcel(Parcel source) {
            return new SwishData(source);
        }

        @Override
        public SwishData[] newArray(int size) {
            return new SwishData[size];
        }
    };

    /**
     * Overwrites any earlier entry under the same key, so only the most recent instance is kept.
     */
    public void tmpSave() {
        PbDB lvDb = new PbDB(PbDB.NAME.TMP);
        lvDb.putProtocolBufferOutput("tmp_swish_data", getProtocolBufferOutput());
        lvDb.commit();
    }

    /**
     * Returns null when nothing was saved. Otherwise the entry is removed before the object is
     * built, so a saved instance is returned once and a second call gives null.
     */
    public static SwishData tmpGetAndClear() {
        PbDB lvDb = new PbDB(PbDB.NAME.TMP);
        ProtocolBufferInput lvData = lvDb.getProtocolBufferInput("tmp_swish_data");
        if (lvData == null) {
            return null;
        }
        lvDb.remove("tmp_swish_data");
        lvDb.apply();
        return new SwishData(lvData);
    }

}
