/*
 * Builds a ticket preview from a ProtocolBufferInput message and turns it into
 * PurchaseTicketPreview objects for one chosen price. The constructor reads the validity window,
 * description and repeated price entries into a JourneyPrice array. getPriceIndex picks a price
 * from a list of ticket codes. The getPurchaseTicketPreview overloads then pair a price with the
 * shared validity, description and last-activation values.
 */
package se.obvonia.android.mobitime.payment.Models;

import java.io.Serializable;
import java.util.List;

import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.util.ProtocolBufferInput;

public class JourneyResultPurchaseTicketPreview implements Serializable {

    private static final int KEY_REAL_LAST_ACTIVATION = 26;

    private static final int KEY_DESC = 9;
    private static final int KEY_PRICE = 8;
    private static final int KEY_VALID_START = 3;
    private static final int KEY_VALID_END = 4;
    private static final int KEY_VALID_COUNT = 49;
    private static final int KEY_EXPIRE_DURATION = 51;

    public String desc;
    public JourneyPrice[] prices;
    public long valid_start = -1;
    public long valid_end = -1;
    public long real_last_activation;

    public JourneyResultPurchaseTicketPreview(ProtocolBufferInput pbi) {
        pbi.getProtocolBufferInput(KEY_PRICE);

        // Absent fields default to 0 for start and last activation and to -1 for end, replacing
        // the field initialisers.
        valid_start = pbi.getInt64(KEY_VALID_START, 0);
        valid_end = pbi.getInt64(KEY_VALID_END, -1);
        real_last_activation = pbi.getInt64(KEY_REAL_LAST_ACTIVATION, 0);
        desc = pbi.getString(KEY_DESC);
        ProtocolBufferInput[] jpPBIs = pbi.getProtocolBufferInputArray(KEY_PRICE);
        // prices stays null when the message has no price entries.
        if (jpPBIs != null) {
            prices = new JourneyPrice[jpPBIs.length];

            for (int i = 0; i < jpPBIs.length; i++) {
                prices[i] = new JourneyPrice(jpPBIs[i]);
            }

        }
    }

    public PurchaseTicketPreview getPurchaseTicketPreview(int priceIndex) {
        JourneyPrice jp = null;
        // Only the upper bound is checked, so priceIndex must not be negative. Null prices or an
        // index past the end give a preview with a null price.
        if (prices != null && prices.length > priceIndex) {
            jp = prices[priceIndex];
        }
        return new PurchaseTicketPreview(valid_start, valid_end, jp, desc, real_last_activation, 0);
    }

    public PurchaseTicketPreview getPurchaseTicketPreview(JourneyPrice jp) {
        return new PurchaseTicketPreview(valid_start, valid_end, jp, desc, real_last_activation, 0);
    }


    /**
     * Only the first ticket code counts: a null ticketcode picks index 0, otherwise the first
     * price with an equal type wins. The loop ends by indexing past the end, which is caught
     * below, and index 0 is then the fallback when any prices exist. For example, types [A, B]
     * give 1 for code B and 0 for code C, and an empty array gives -1.
     */
    public int getPriceIndex(List<RegionJourneyTicketCode> ticketCodes) {
        if (prices != null) {
            try {
                if (ticketCodes != null && ticketCodes.size() > 0) {
                    RegionJourneyTicketCode code = ticketCodes.get(0);
                    String type = code.ticketcode;

                    for (int i = 0; ; i++) {
                        JourneyPrice price = prices[i];
                        if (type == null || type.equals(price.type)) {
                            return i;
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                // end of prices reached without a matching type
            }

            if (prices.length > 0) {
                return 0;
            }
        }
        return -1;
    }

}
