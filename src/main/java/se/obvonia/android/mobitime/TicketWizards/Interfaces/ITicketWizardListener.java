/*
 * Declares the callbacks a ticket wizard uses to reach its host. The wizard reports level and
 * selection changes and asks the host to show information, single-choice, price and count pickers.
 * It also asks the host for display texts, buy settings and product information built from its
 * current list of TicketTypeSelection rows. Only the signatures are given here, so the
 * activate-later flag and the selection list are passed in again on each call rather than held as
 * shared state.
 */
package se.obvonia.android.mobitime.TicketWizards.Interfaces;

import android.os.Bundle;

import java.util.List;

import se.obvonia.android.mobitime.TicketWizards.Models.BuySettings;
import se.obvonia.android.mobitime.TicketWizards.Models.SingleChoiseItem;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketTypeSelection;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;

public interface ITicketWizardListener {
    public void onAddChildLevelToSelections(int level);
    public void onRefresh();

    public void showInformation(List<TicketTypeSelection> ticketTypesSelected, boolean activateLater);
    /**
     * Takes the items to offer, the index to preselect, a Bundle that travels with the request,
     * and a flag telling the host whether to offer a cancel choice.
     */
    public void showSelection(String title, SingleChoiseItem[] items, int setSelectionIndex, Bundle data,boolean showCancel);

    public void setSelections(int index, List<TicketTypeSelection> ticketTypesSelected);
    public void setSelection(int index, int selection);


    public boolean hasValidPriceSelection(JourneyPrice[] prices);
    public void showPriceSelection(JourneyPrice[] prices,int index, String title, String discription);
    /**
     * Overload without the renew flag; the second overload takes the same arguments plus renew.
     */
    public String getPriceText(JourneyPrice[] prices,List<TicketTypeSelection> ticketTypeSelections,boolean activateLater,TicketType.Count countSettings);
    public String getPriceText(JourneyPrice[] prices,List<TicketTypeSelection> ticketTypeSelections,boolean activateLater,TicketType.Count countSettings,boolean renew);

    public String getNameForType(TicketType ticketType, String defaultName);

    public boolean hasValidCountSelection(TicketType.Count countSettings,List<TicketTypeSelection> ticketTypeSelections);
    public void showCountSelection(TicketType.Count countSettings,int countMax,String text);
    /**
     * Has no public modifier, but interface methods are implicitly public, so its visibility
     * matches the other methods; the same holds for getActivateText.
     */
    String getCountText(TicketType.Count countSettings,List<TicketTypeSelection> ticketTypeSelections, String activate);

    public void onChangeToRelation();
    public void onActivateLaterChanged(boolean on);
    public void onShowEvent();
    public void onBuy(List<TicketTypeSelection> ticketTypesSelected, boolean activateLater);
    public BuySettings getBuySettings(List<TicketTypeSelection> ticketTypesSelected);
    public String getProductInformation(List<TicketTypeSelection> ticketTypesSelected);

    String getActivateText(List<TicketTypeSelection> ticketTypesSelected, boolean createNew);
}
