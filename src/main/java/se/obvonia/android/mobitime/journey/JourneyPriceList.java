/*
 * Holds one set of journey prices together with rate, area code, zone flag and buy status, built
 * either from a ready price array or from a protocol buffer message read by the numeric field keys
 * below.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;

import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.util.ProtocolBufferInput;

public class JourneyPriceList implements Serializable
{
    public String rate;
    public JourneyPrice[] prices;
    public String area_code;
    public boolean is_zone_based;
    public BuyStatus buyStatus;
    private static final int KEY_RATE=1;
    private static final int KEY_AREA_CODE=2;
    private static final int KEY_ZONE_BASED=3;
    private static final int KEY_PRICE=4;
    private static final int KEY_BUY_STATUS=5;

    public JourneyPriceList(JourneyPrice[] prices)
    {
        this.prices = prices;
        // Only this constructor creates a default BuyStatus; the parsing constructor leaves
        // buyStatus null when the message has no buy status field.
        buyStatus=new BuyStatus();
    }
    public JourneyPriceList(ProtocolBufferInput ppi)
    {
        rate=ppi.getString(KEY_RATE);
        area_code = ppi.getString(KEY_AREA_CODE);
        is_zone_based = ppi.getBoolean(KEY_ZONE_BASED,false);
        //prices
        ProtocolBufferInput[] priceList = ppi.getProtocolBufferInputArray(KEY_PRICE);
        // When the message has no price entries, prices stays null; JourneyPriceCart treats a null
        // array as empty.
        if(priceList != null)
        {
            prices = new JourneyPrice[priceList.length];
            for(int i=0;i<priceList.length;++i)
            {
                prices[i] = new JourneyPrice(priceList[i]);
            }
        }
        //buy status
        ProtocolBufferInput bspacket = ppi.getProtocolBufferInput(KEY_BUY_STATUS);
        if(bspacket != null)
        {
            this.buyStatus = new BuyStatus(bspacket);
        }
    }
}
