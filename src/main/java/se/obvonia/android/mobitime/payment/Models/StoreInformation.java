/*
 * Parses the server's store response for a purchase or registration flow. The response supplies
 * the session, order number, price list, a ticket preview, registered and available payment
 * methods, and ticket-type choices. Registered methods are paired by position with card sessions
 * stored in the local database. Entries that fail to parse have their card session deleted so the
 * pairing stays aligned. Payment methods are filtered through PaymentMethod.isSupported, and for
 * registration SMS is also dropped.
 */
package se.obvonia.android.mobitime.payment.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.util.ProtocolBufferInput;

public class StoreInformation implements Serializable {
    
    public String session;
    public PurchaseTicketPreview preview;
    public JourneyPrice[] prices;
    public int max_tickets;
    public String ordernr;
    public List<PaymentMethod> paymentMethodList;
    public List<RegisteredPaymentMethod> registeredPaymentMethodList;
    public RegisteredPaymentMethod lastUsedRpm;
    public boolean login_required;
    public TicketType[] ticketTypes;
    public TicketType selectedTicketType;
    public boolean isRegister;
    public String productId;
    public String number;
    public UserSession userSession;

    public boolean forceTicketSelection;
    
    
    /**
     * Fields are read by fixed numeric keys: 47 login flag, 48 user session bytes, 2 session, 10
     * order number, 52 product id, 40 max tickets, 42 preview, 39 prices, 8 number, 32 registered
     * methods, 31 payment methods, 50 ticket types and 53 force selection.
     */
    public StoreInformation(ProtocolBufferInput p, boolean isRegister, 
            UserSession session){
        
        this.isRegister = isRegister;
        
        login_required = p.getBoolean(47, false);
        // The user session is optional. Any failure while reading it leaves userSession null.
        try {
            userSession = new UserSession(new ProtocolBufferInput(p.getByteArray(48)));
        } catch (Exception ex) {

        }
        
        this.session = p.getString(2);
        this.ordernr = p.getString(10);  
        this.productId = p.getString(52);
        // Defaults to 1 ticket when the key is absent.
        this.max_tickets = p.getInt32(40, 1);
        
        ProtocolBufferInput p_ppb = p.getProtocolBufferInput(42);
        if(p_ppb != null){
            this.preview = new PurchaseTicketPreview(p_ppb);
        }
        
        ProtocolBufferInput[] p_prices = p.getProtocolBufferInputArray(39);
        // prices stays null, not empty, when the response has no price entries.
        if(p_prices != null){
            this.prices = new JourneyPrice[p_prices.length];
            for(int i=0;i<prices.length;i++){
                this.prices[i] = new JourneyPrice(p_prices[i]);
            }
        }
        
        this.number = p.getString(8);

        // Adding payment method list
        paymentMethodList = new ArrayList<PaymentMethod>();
        registeredPaymentMethodList = new ArrayList<RegisteredPaymentMethod>();
        
        // Registered payment methods, matched by position with the locally stored card sessions
        ProtocolBufferInput []p_rpm = p.getProtocolBufferInputArray(32);
        if (p_rpm != null) {
            MobiTimeDBOpenHelper db = MobiTimeDBOpenHelper.getInstance();
            List<CardSession> cardSessionList = CardSession.getCardSessions(db);
            // offset is the index into cardSessionList. It moves with i but steps back each time a
            // session is removed. With 3 entries where entry 1 fails, session 1 is deleted and
            // offset goes back to 0, then up to 1. Entry 2 therefore pairs with the session that
            // was at index 2.
            int offset = 0;
            for (int i = 0; i < p_rpm.length; i++, offset++) {
                try {
                    RegisteredPaymentMethod rpm = RegisteredPaymentMethod.create(p_rpm[i]);
                    // If the database has fewer sessions than entries, get throws and the entry
                    // goes to the catch below.
                    rpm.cardSession = cardSessionList.get(offset).cardSession;
                    // Unsupported methods are left out of the list but still use up a card session
                    // position.
                    if (rpm.isSupported()) {
                        registeredPaymentMethodList.add(rpm);
                        // The first supported registered method in response order becomes
                        // lastUsedRpm.
                        if (lastUsedRpm == null) {
                            lastUsedRpm = rpm;
                        }
                    }
                } catch (Exception ex) {
                    // Unusable entry, remove its card session from db
                    try {
                        // If any step in this block throws, the card session is kept and offset is
                        // not changed.
                        p_rpm[i].getBoolean(RegisteredPaymentMethod.KEY_NOT_FOUND);
                        CardSession toBeDeleted = cardSessionList.get(offset);
                        db.Delete(toBeDeleted);
                        cardSessionList.remove(toBeDeleted);
                        /*
                         * The list shrank by one, so step the offset back to
                         * keep it aligned with the remaining card sessions.
                         */
                        offset--;
                    } catch (Exception ex2) { }
                }
            }
        }

        // Reuses p_prices for the available (unregistered) payment methods under key 31.
        p_prices = p.getProtocolBufferInputArray(31);
        if (p_prices != null) {
            for (int i = 0; i < p_prices.length; i++) {
                PaymentMethod pm = new PaymentMethod(p_prices[i] );
                    // In a registration flow, SMS (type 0) is dropped even before the support
                    // check. In a purchase flow, only the support check applies.
                    if ((!isRegister || pm.type != PaymentMethod.TYPE_SMS)
                                && pm.isSupported(isRegister)) {
                    paymentMethodList.add(pm);
                }
            }
        }
        
        // Adding ticket type selections.
        ProtocolBufferInput []p_ticketTypes = p.getProtocolBufferInputArray(50);
        if(p_ticketTypes != null){
            // ticketTypes stays null when key 50 is absent.
            ticketTypes = new TicketType[p_ticketTypes.length];
            for(int i=0;i<p_ticketTypes.length;i++){
                ticketTypes[i] = new TicketType(p_ticketTypes[i]);
            }
        }
        
        forceTicketSelection = p.getBoolean(53, false);

    }

    /**
     * Matches the given value against each method's id and returns the first match in list order,
     * or null.
     */
    public RegisteredPaymentMethod getFirstRegisterdPaymentMethodOfType(int type) {
        RegisteredPaymentMethod retVal = null;
        if (registeredPaymentMethodList != null) {
            for (RegisteredPaymentMethod rpm : registeredPaymentMethodList) {
                if (rpm.id == type) {
                    retVal = rpm;
                    break;
                }
            }
        }
        return retVal;
    }

    public void setSelectedTicketType(TicketType ticketType){
        this.selectedTicketType = ticketType;
    }
    
    public boolean ticketTypeHasChoices(){
        return ticketTypeHasChoices(ticketTypes);
    }
    
    /**
     * Any level with two or more types means there is a choice. A single type recurses into its
     * children: [A] where A has children [B, C] gives true, and [A] with no children gives false.
     */
    private boolean ticketTypeHasChoices(TicketType[] tt){
        
        if(tt != null && tt.length != 0){
            if(tt.length > 1){
                return true;
            }else{
                return ticketTypeHasChoices(tt[0].childs);
            }
        }
        
        return false;
    }


}
