/*
 * Parses a journey search response from a protocol buffer message into its server time, result
 * codes, journeys, client settings and an optional ticket purchase preview. Nested messages become
 * Journey, ClientSettings and JourneyResultPurchaseTicketPreview objects, and fields missing from
 * the message leave the matching members null. The getters read display options from the client
 * settings and return fixed fallbacks when no settings were sent.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;

import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.payment.Models.JourneyResultPurchaseTicketPreview;
import se.obvonia.util.ProtocolBufferInput;

public class JourneyResultList implements Serializable
{
    public long now;
    public String now_text;
    public String jrk;
    public String jlc;
    public Journey[] journeys;
    public ClientSettings clientSettings;
	public JourneyResultPurchaseTicketPreview preview;
    private static final int KEY_NOW=1;
    private static final int KEY_NOW_TEXT=2;
    private static final int KEY_CODE=3;
    private static final int KEY_KEY=5;
    private static final int KEY_JOURNEY=6;
    private static final int KEY_CLIENT_SETTINGS=7;
    private static final int KEY_PURCHASE_TICKET_PREVIEW=10;


    public JourneyResultList(ProtocolBufferInput ppi)
    {
        now = ppi.getInt64(KEY_NOW);
        now_text = ppi.getString(KEY_NOW_TEXT);
        jlc = ppi.getString(KEY_CODE);
        jrk = ppi.getString(KEY_KEY);
        ProtocolBufferInput[] jarray = ppi.getProtocolBufferInputArray(KEY_JOURNEY);
        // journeys stays null, not an empty array, when the response holds no journeys, so callers
        // must check for null.
        if(jarray != null)
        {
            journeys = new Journey[jarray.length];
            for(int i=0;i<jarray.length;++i)
            {
                journeys[i] = new Journey(jarray[i]);
            }
        }
        ProtocolBufferInput client_settings_obj = ppi.getProtocolBufferInput(KEY_CLIENT_SETTINGS);
        if(client_settings_obj!=null) {
            clientSettings=new ClientSettings(client_settings_obj);
        }
		ProtocolBufferInput purchase_ticket_priview = ppi.getProtocolBufferInput(KEY_PURCHASE_TICKET_PREVIEW);
		if(purchase_ticket_priview!=null)
			preview=new JourneyResultPurchaseTicketPreview(purchase_ticket_priview);
    }
    public String getNoPriceMessage()
    {
        // Without client settings there is no message to show, so null is returned.
        return clientSettings!=null?clientSettings.no_price_msg:null;
    }
    public String getRTMChar()
    {
        // Without client settings the character falls back to "A", while both byte options below
        // fall back to zero.
        return clientSettings!=null? clientSettings.rtm_char :"A";
    }
    public byte getDetailsView()
    {
        return clientSettings!=null?clientSettings.details_view:0;
    }
    public byte getMinuteRoundingType()
    {
        return clientSettings!=null?clientSettings.minute_rounding_type:0;
    }
}
