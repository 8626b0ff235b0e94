package se.obvonia.android.mobitime.TicketWizards.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.customui.cardstackview.CustomCardStackView;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class TicketWizardActivityTest {

    @Test
    public void choosingATicketTypeCategoryAndCountOnAFreshInstallOpensThePaymentAtTheirTotal() {
        Activity screen = openTickets();
        assertTrue(screen instanceof TicketWizardActivity);
        assertEquals(Arrays.asList("Single ticket Valid 75 minutes 30 SEK", "30-day ticket Valid 30 days 650 SEK",
                "Day ticket Valid 24 hours 90 SEK"), Host.rows(list(screen)));

        click(screen, "Single ticket");
        click(screen, "Adult");
        ((NumberPicker) screen.findViewById(R.id.numberPicker)).setValue(2);
        Activity payment = tap(screen, R.id.btnDone);

        assertTrue(payment instanceof PaymentActivity);
        ProtocolBufferInput request = new ProtocolBufferInput(((ProtocolBufferOutput) payment.getIntent().getSerializableExtra("key_request")).toByteArray());
        assertEquals("MK-SINGLE-AD", request.getString(35));
        assertEquals(3, request.getInt32(49, 0));
        List<RegionJourneyTicketCode> prices = (List<RegionJourneyTicketCode>) payment.getIntent().getSerializableExtra("key_price_selections");
        assertEquals(1, prices.size());
        assertEquals(0, prices.get(0).index);
        assertNull(prices.get(0).ticketcode);
        TicketWizardActivity wizard = (TicketWizardActivity) screen;
        TicketType single = wizard.ticketType.childs[0];
        assertEquals("90.00 SEK", wizard.getPriceText(single.childs[0].prices, wizard.allSelections.get(0), true, single.count));
        List<String> texts = Host.texts(payment.findViewById(R.id.container));
        assertTrue(texts.toString(), texts.contains("90.00 SEK 1 Adult"));
    }

    @Test
    public void cancellingTheCategoryReturnsToTheTicketTypesWithoutBuying() {
        Activity screen = openTickets();
        click(screen, "30-day ticket");
        assertEquals(Arrays.asList("Adult", "Youth"), Host.rows(list(screen)));

        assertSame(screen, tap(screen, R.id.btnCancel));
        assertEquals(3, Host.rows(list(screen)).size());
        assertEquals("30-day ticket", Host.texts(list(screen).getAdapter().getView(1, null, list(screen))).get(0));
    }

    @Test
    public void anEventTicketIsBoughtForTheChosenEventAndDeparture() {
        Activity screen = openTickets();
        screen = tap(screen, R.id.btnSpecial);
        assertTrue(screen instanceof BuyEventTicketActivity);

        tap(screen, R.id.urbanBuyButton);
        click(screen, "Birsta");
        Activity payment = tap(screen, R.id.urbanBuyButton);

        assertTrue(payment instanceof PaymentActivity);
        assertEquals("EV-MID-B", payment.getIntent().getStringExtra("key_code"));
        assertEquals("50 SEK", ((PurchaseTicketPreview) payment.getIntent().getSerializableExtra("key_ticket_purchase_preview")).price.price);
    }

    @Test
    public void aRegionWithoutTicketTypesSellsUrbanTicketsOfTheChosenZoneAndCategory() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 2);
        Activity screen = Host.drawer(Host.launch(SplashActivity.class), RuntimeEnvironment.getApplication().getString(R.string.tr_16_23));
        assertTrue(screen instanceof BuyUrbanTicketActivity);

        tap(screen, R.id.urbanTypeSelectionTextView);
        click(screen, "Östersund");
        tap(screen, R.id.urbanTicketSelectionTextView);
        click(screen, "Youth");
        Activity payment = tap(screen, R.id.urbanBuyButton);

        assertTrue(payment instanceof PaymentActivity);
        assertEquals("FB-OS-YO", payment.getIntent().getStringExtra("key_code"));
        assertEquals("20 SEK", ((PurchaseTicketPreview) payment.getIntent().getSerializableExtra("key_ticket_purchase_preview")).price.price);
        assertTrue(Host.texts(payment.findViewById(R.id.container)).contains("20.00 SEK 1 Youth"));
    }

    @Test
    public void aStackedTicketTypeIsBoughtFromItsCardWithTheChosenCategoryAndCount() {
        StandInApplication.server.ticketTypes.setViewType(1, TicketType.VIEWTYPE_STACKED);
        Activity screen = openTickets();
        CustomCardStackView stack = screen.findViewById(R.id.stackview_main);
        assertEquals(3, stack.getViewHolders().size());

        // Buying with nothing chosen asks for the category, then the count
        stack.getViewHolders().get(0).itemView.findViewById(R.id.headerInfoView).performClick();
        Host.follow(screen);
        tap(screen, R.id.urbanBuyButton);
        click(screen, "Adult");
        tap(screen, R.id.urbanBuyButton);
        ((NumberPicker) screen.findViewById(R.id.numberPicker)).setValue(2);
        tap(screen, R.id.btnDone);
        Activity payment = tap(screen, R.id.urbanBuyButton);

        assertTrue(payment instanceof PaymentActivity);
        ProtocolBufferInput request = new ProtocolBufferInput(((ProtocolBufferOutput) payment.getIntent().getSerializableExtra("key_request")).toByteArray());
        assertEquals("MK-SINGLE-AD", request.getString(35));
        assertEquals(3, request.getInt32(49, 0));
        TicketWizardActivity wizard = (TicketWizardActivity) screen;
        TicketType adult = wizard.ticketType.childs[0].childs[0];
        assertEquals("90.00 SEK", wizard.getPriceText(adult.prices, wizard.allSelections.get(0), true, adult.count));
    }

    @Test
    public void aStackedTicketTypeWithSeveralPricesIsBoughtAtThePriceChosen() {
        StandInApplication.server.ticketTypes.setViewType(1, TicketType.VIEWTYPE_STACKED);
        Activity screen = openTickets();
        CustomCardStackView stack = screen.findViewById(R.id.stackview_main);
        View card = stack.getViewHolders().get(2).itemView;
        card.findViewById(R.id.headerInfoView).performClick();
        Host.follow(screen);
        ((ViewGroup) card.findViewById(R.id.llTicketTypeContainer)).getChildAt(0).performClick();
        Host.follow(screen);
        assertEquals(Arrays.asList("Adult 90.00 SEK", "Youth 54.00 SEK"), Host.rows(list(screen)));
        click(screen, "Youth");
        stack = screen.findViewById(R.id.stackview_main);
        stack.getViewHolders().get(2).itemView.findViewById(R.id.urbanBuyButton).performClick();
        Activity payment = Host.follow(screen);

        assertTrue(payment instanceof PaymentActivity);
        ProtocolBufferInput request = new ProtocolBufferInput(((ProtocolBufferOutput) payment.getIntent().getSerializableExtra("key_request")).toByteArray());
        assertEquals("MK-DAY", request.getString(35));
        List<RegionJourneyTicketCode> prices = (List<RegionJourneyTicketCode>) payment.getIntent().getSerializableExtra("key_price_selections");
        assertEquals(1, prices.size());
        assertEquals(1, prices.get(0).index);
    }

    // The drawer's tickets entry of region 1, from the app's start
    private static Activity openTickets() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        Activity screen = Host.launch(SplashActivity.class);
        DrawerLayout drawer = screen.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        RecyclerView menu = screen.findViewById(R.id.navigation).findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder row = menu.getAdapter().createViewHolder(menu, menu.getAdapter().getItemViewType(0));
        menu.getAdapter().bindViewHolder(row, 0);
        row.itemView.performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        return Host.follow(screen);
    }

    private static Activity tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return Host.follow(screen);
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(android.R.id.list);
    }

    private static void click(Activity screen, String text) {
        ListView list = list(screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Host.texts(row).contains(text)) {
                row.performClick();
                Host.follow(screen);
                return;
            }
        }
        throw new AssertionError(text + " not in " + Host.rows(list));
    }
}
