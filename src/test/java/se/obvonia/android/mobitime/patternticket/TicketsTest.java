package se.obvonia.android.mobitime.patternticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.stream.IntStream;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.Useraccount.Models.Unit;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Activities.TicketListActivity;
import se.obvonia.android.mobitime.patternticket.Barcode.Helpers.barcode.MatrixBarcode;
import se.obvonia.android.mobitime.patternticket.Barcode.Models.PatternTicketBarcodeV2;
import se.obvonia.android.mobitime.patternticket.Details.Activities.TicketDetailsActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivityTest;
import se.obvonia.android.mobitime.receivePrepaidTicket.Activities.PrepaidTicketActivity;
import se.obvonia.customui.TicketView;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;
import se.obvonia.standin.Tickets;
import se.obvonia.util.Base10Codec;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class TicketsTest {

    @Test
    public void paidTicketShowsInTheActiveList() {
        Activity screen = start();
        Tickets.Ticket ticket = issue("24-hour ticket");
        Intent purchased = new Intent(screen, TicketActivity.class).putExtra("key_session", ticket.session).putExtra("key_region_id", 1);
        screen = Host.follow(Robolectric.buildActivity(TicketActivity.class, purchased).setup().get());

        screen = showTicketList(screen);

        assertTrue(screen instanceof TicketListActivity);
        assertTrue(!row(screen, "24-hour ticket").isEmpty());
    }

    @Test
    public void ticketFromTheListDrawsItsPatternAndABarcodeOfItsData() throws Exception {
        Activity started = start();
        Tickets.Ticket ticket = issue("Single ticket, child");
        TicketActivity screen = openFromList(started, ticket);
        TicketView pattern = screen.findViewById(R.id.ticketView1);
        Bitmap drawn = Bitmap.createBitmap(pattern.getWidth(), pattern.getHeight(), Bitmap.Config.ARGB_8888);
        pattern.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        assertTrue(IntStream.of(pixels).filter(pixel -> pixel == 0xFF0B5394).count() > 0);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_barcode));
        Host.follow(screen);

        assertTrue(screen.findViewById(R.id.barcodeView1).isShown());
        MatrixBarcode barcode = pattern.getTicket().matrixBarcode;
        ProtocolBufferInput signed = new ProtocolBufferInput(Base10Codec.decode(decode(barcode)));
        ProtocolBufferInput contents = new ProtocolBufferInput(signed.getByteArray(PatternTicketBarcodeV2.KEY_SIGNED_DATA));
        assertEquals(ticket.ordernr, contents.getString(1));
    }

    @Test
    public void ticketDetailsShowTheTicket() {
        Activity started = start();
        Tickets.Ticket ticket = issue("Single ticket, senior");
        TicketActivity screen = openFromList(started, ticket);

        screen.onShowTicketDetails();
        Activity details = Host.follow(screen);

        assertTrue(details instanceof TicketDetailsActivity);
        String texts = Host.texts(details.getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains("Single ticket, senior") && texts.contains(ticket.ordernr) && texts.contains("Mittkusten"));
    }

    @Test
    public void prepaidLinkOpensTheAppAndItsTicketIsReceivedOnceAndListed() {
        Activity screen = start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("se.obvonia.android.mobitime.r.ac://prepaid?id=GIFT2468"));
        link.setComponent(link.resolveActivity(screen.getPackageManager()));
        assertEquals(PrepaidTicketActivity.class.getName(), link.getComponent().getClassName());
        screen.startActivity(link);
        Activity prepaid = Host.follow(screen);
        assertTrue(Host.texts(prepaid.getWindow().getDecorView()).contains("From Anna Berg"));

        prepaid.findViewById(R.id.btnClaimTicket).performClick();
        screen = Host.follow(prepaid);
        assertTrue(screen instanceof TicketActivity);
        assertTrue(!row(showTicketList(screen), "Single ticket, adult").isEmpty());

        screen.startActivity(link);
        Host.follow(screen);
        String texts = Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains("The code GIFT2468 does not give a ticket, or it has already been received"));
    }

    @Test
    public void ticketBoughtToBeActivatedLaterShowsActivateAndOnceTappedIsValidFromNowForItsDuration() {
        Activity voucher = PaymentActivityTest.buyThirtyDayTicketWithAVoucher();
        StandInApplication.server.payments.setPaid(StandInApplication.server.payments.getOrders().get(0).session);
        voucher.findViewById(R.id.btnPurchase).performClick();
        TicketActivity screen = (TicketActivity) Host.follow(voucher);
        View activate = screen.findViewById(R.id.btnActivate);
        assertTrue(activate.isShown());

        long now = System.currentTimeMillis();
        activate.performClick();
        Host.follow(screen);

        PatternTicketPreview ticket = ((TicketView) screen.findViewById(R.id.ticketView1)).getTicket().preview;
        assertTrue(ticket.isValid());
        assertTrue(ticket.validstart + " " + now, Math.abs(ticket.validstart - now) < 60000);
        assertEquals(30 * 24 * 60 * 60000L, ticket.validend - ticket.validstart);
        assertFalse(activate.isShown());
    }

    private static Activity start() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        return Host.launch(SplashActivity.class);
    }

    // A ticket issued to this device, held as a completed payment leaves it: its session and order number
    private static Tickets.Ticket issue(String desc) {
        Tickets.Ticket ticket = StandInApplication.server.tickets.issue(StringUtils.hexEncode(Unit.getInstance().deviceid), 1,
                desc, "Adult", "32 kr", 3200, 90, "Sundsvall");
        PatternTicketPreview paid = new PatternTicketPreview();
        paid.session = ticket.session;
        paid.ordernr = ticket.ordernr;
        paid.region = 1;
        TicketActivity.syncAddOrUpdateTicket(paid);
        return ticket;
    }

    private static TicketActivity openFromList(Activity started, Tickets.Ticket ticket) {
        Activity list = showTicketList(started);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        int position = Host.rows(rows).indexOf(row(list, "ID " + ticket.ordernr));
        rows.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        return (TicketActivity) Host.follow(list);
    }

    private static String row(Activity list, String text) {
        for (String row : Host.rows(list.findViewById(R.id.recyclerView))) {
            if (row.contains(text)) {
                return row;
            }
        }
        return "";
    }

    private static Activity showTicketList(Activity screen) {
        ((ActivityX) screen).ticketBlobbServiceHelper.showTicketList();
        return Host.follow(screen);
    }

    private static String decode(MatrixBarcode barcode) throws Exception {
        boolean[][] modules = barcode.getBooleanMatrix();
        int scale = 4;
        int quiet = 4;
        int size = (barcode.width + 2 * quiet) * scale;
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % size / scale - quiet;
            int y = i / size / scale - quiet;
            boolean dark = x >= 0 && y >= 0 && x < barcode.width && y < barcode.height && modules[y][x];
            pixels[i] = dark ? 0xFF000000 : 0xFFFFFFFF;
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)))).getText();
    }
}
