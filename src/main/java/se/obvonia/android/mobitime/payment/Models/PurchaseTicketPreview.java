/*
 * Summarises a ticket before purchase: validity window, price, description, activation data and
 * validity count. It is read from a protocol-buffer message or built directly, and the display
 * getters format these values for the UI. One preview at a time is persisted as JSON under a
 * single key in the global PbDB. The deleted flag keeps a removed preview from being written again
 * or restored.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.content.Context;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.TimeZone;

import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.util.ProtocolBufferInput;

public class PurchaseTicketPreview implements Serializable {
    
    /**
     * Field keys in the preview message. The activation type is read from key 53, written as
     * KEY_EXPIRE_DURATION+2.
     */
    public static final int KEY_VALID_START = 3;
    public static final int KEY_VALID_END = 4;
    public static final int KEY_PRICE = 8;
    public static final int KEY_DESC = 9;
    public static final int KEY_REAL_LAST_ACTIVATION = 26;
    
    public static final int KEY_VALID_COUNT = 49;
    public static final int KEY_EXPIRE_DURATION = 51;
    public static final int KEY_TEMPORAL_LONG_DESC = 64;
    
    public int validCount;
    public long expireDuration;
    public long valid_start;
    public long valid_end;
    public JourneyPrice price;
    public String temporal_long_desc;
    public String desc;

    public long real_last_activation;
    public int activation_type;

    // This is NOT sent to server, just stored locally
    private boolean deleted;

    /**
     * valid_start and valid_end start at -1, which hasValidTime treats as "no validity window".
     */
    public PurchaseTicketPreview(JourneyPrice price, String desc){
        valid_start = -1;
        valid_end = -1;
        activation_type = 0;
        this.price = price;
        this.desc = desc;
    }
    
    public PurchaseTicketPreview(ProtocolBufferInput pb) {

        valid_start = -1;
        valid_end = -1;
        activation_type = 0;

        // Both bounds default to -1 when absent, so hasValidTime reports false for a message that
        // lacks either one.
        valid_start = pb.getInt64(KEY_VALID_START, -1);
        valid_end = pb.getInt64(KEY_VALID_END, -1);
        
        // The price sub-message is optional. When it is absent, price stays null and the price
        // getters return "-".
        ProtocolBufferInput p_peb =pb.getProtocolBufferInput(KEY_PRICE);

        real_last_activation = pb.getInt64(KEY_REAL_LAST_ACTIVATION, 0);
        
        if(p_peb != null){
            this.price = new JourneyPrice(p_peb);
        }
        
        this.desc = pb.getString(KEY_DESC);
        
        // validCount defaults to 1 and expireDuration to 0 when the message omits them.
        this.validCount = pb.getInt32(KEY_VALID_COUNT, 1);
        this.expireDuration = pb.getInt64(KEY_EXPIRE_DURATION, 0);
        this.temporal_long_desc = pb.getString(KEY_TEMPORAL_LONG_DESC);
        
        // Reads key 53. A value of 2 makes isActivatedInVehicle true.
        this.activation_type = pb.getInt32(KEY_EXPIRE_DURATION+2, 0);

    }

    /**
     * validCount and expireDuration are left at 0 by this constructor.
     */
    public PurchaseTicketPreview(long validStart, long validEnd,
            JourneyPrice price, String desc,
            long realLastActivation, int activationType) {
        valid_start = validStart;
        valid_end = validEnd;
        this.price = price;
        this.desc = desc;
        this.real_last_activation = realLastActivation;
        this.activation_type = activationType;
    }

    public boolean isActivatedInVehicle() {
        return (activation_type == 2);
    }

    public boolean hasValidTime() {
        return !(valid_start == -1 || valid_end == -1);
    }

    /**
     * Formats using the device's default time zone.
     */
    public String getSimpleValidText(Context con) {
        return PatternTicketPreview.getValidText(valid_start, valid_end,
                false, TimeZone.getDefault());
    }

    public String getValidText(Context con) {
        return String.format("%s: %s",
                con.getString(R.string.tr_16_180),
                getSimpleValidText(con));
    }

    /**
     * Only a start of exactly 0 counts as not activated, so -1 ("no validity window") returns
     * true.
     */
    public boolean isActivated() {
        return valid_start != 0;
    }

    public String getSimpleTicketPriceText() {
        String tsTicketPrice;
        if (price != null) {
            tsTicketPrice = price.toStringInverse();
        } else {
            tsTicketPrice = "-";
        }
        return tsTicketPrice;

    }

    /**
     * The label prefix is added only when there is a price. Without a price, the result is just
     * "-", the same as getSimpleTicketPriceText.
     */
    public String getTicketPriceText(Context con) {
        String tsTicketPrice;
        if (price != null) {
            tsTicketPrice = String.format("%s: %s",
                    con.getString(R.string.tr_16_81), price.toStringInverse());
        } else {
            tsTicketPrice = "-";
        }
        return tsTicketPrice;
    }

    /**
     * This and getActivateBeforeTextDuration both format valid_end only.
     */
    public String getActivateValidTextDuration(Context con) {
        return PatternTicketPreview.getBeforeActivationValidText(con, valid_end);
    }
    public String getActivateBeforeTextDuration(Context con) {
        return PatternTicketPreview.getValidTextDuration(con, valid_end);
    }

    /**
     * Serializes the whole object, including the private deleted flag, with Gson and overwrites
     * any earlier preview. Once delete has run on this instance, save does nothing.
     */
    public void save(Context con) {
        if(!deleted) {
            PbDB pbDb = new PbDB(con, PbDB.NAME.GLOBAL);
            pbDb.putJson("purchase_ticket_preview", new Gson().toJson(this));
            pbDb.commit();
        }
    }
    /**
     * Returns null when Gson yields no object or the stored copy has its deleted flag set.
     */
    public static PurchaseTicketPreview restore(Context con) {
        PbDB pbDb = new PbDB(con, PbDB.NAME.GLOBAL);
        PurchaseTicketPreview ptp = new Gson().fromJson(pbDb.getJson("purchase_ticket_preview"), PurchaseTicketPreview.class);
        return (ptp == null || ptp.deleted) ? null : ptp;
    }
    public void delete(Context con) {
        // The flag is set before the key is removed, so a later save on this same instance will
        // not store it again.
        deleted = true;
        PbDB pbDb = new PbDB(con, PbDB.NAME.GLOBAL);
        pbDb.remove("purchase_ticket_preview");
    }
}
