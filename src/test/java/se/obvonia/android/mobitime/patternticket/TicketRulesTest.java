package se.obvonia.android.mobitime.patternticket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.obvonia.android.mobitime.patternticket.Barcode.Models.PatternTicketBarcodeConfig;
import se.obvonia.android.mobitime.patternticket.Barcode.Models.PatternTicketBarcodeV2;
import se.obvonia.android.mobitime.patternticket.Barcode.Models.PatternTicketBarcodeV2Dynamic;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.ValidInterval;
import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbService;
import se.obvonia.standin.StandInApplication;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class TicketRulesTest {

    private static final long MINUTE = 60000L;

    @Test
    public void validityAndExpiryFollowTheClockAndTheFlags() {
        long now = XUtils.getTime();
        PatternTicketPreview valid = preview(now - MINUTE, now + 10 * MINUTE);
        assertTrue(valid.isValid() && valid.shouldBeCountedAsActiveTicket());

        PatternTicketPreview ended = preview(now - 20 * MINUTE, now - MINUTE);
        assertTrue(ended.isExpired());
        assertEquals(PatternTicket.FLAG_EXPIRED, ended.flags & PatternTicket.FLAG_EXPIRED);
        assertFalse(ended.isActiveTicket());

        PatternTicketPreview credited = preview(now - MINUTE, now + 10 * MINUTE);
        credited.flags = 2;
        assertFalse(credited.isValid() || credited.isValidInFuture());

        PatternTicketPreview periods = preview(now - 20 * MINUTE, now - MINUTE);
        periods.validCount = 3;
        periods.validUsed = Collections.singletonList(new ValidInterval(now - 20 * MINUTE, now - MINUTE, 1));
        assertFalse(periods.isExpired());
        assertEquals(2, periods.getNumberOfTicketsRemaining());
    }

    @Test
    public void nextExpiresTimeIsTheNearestStartOrEnd() {
        long now = XUtils.getTime();
        PatternTicketPreview endsLater = preview(now - MINUTE, now + 30 * MINUTE);
        PatternTicketPreview startsSoon = preview(now + 5 * MINUTE, now + 60 * MINUTE);
        PatternTicketPreview ended = preview(now - 20 * MINUTE, now - MINUTE);

        long next = TicketBlobbService.getNextExpiresTime(Arrays.asList(endsLater, startsSoon, ended));

        assertTrue(next > 4 * MINUTE && next <= 5 * MINUTE);
        assertEquals(Long.MAX_VALUE, TicketBlobbService.getNextExpiresTime(Collections.singletonList(ended)));
    }

    @Test
    public void barcodeContentsAreSignedWithTheSecretAndTime() throws Exception {
        byte[] secret = { 1, 2, 3, 4 };
        byte[] contents = { 9, 8, 7 };
        PatternTicketBarcodeV2Dynamic dynamic = new PatternTicketBarcodeV2Dynamic();
        dynamic.time = 1700000005000L;

        byte[] signed = config(secret, 1, 8).getBarcodeContents(contents, dynamic);

        ProtocolBufferInput barcode = new ProtocolBufferInput(signed);
        assertEquals(3, barcode.getInt32(PatternTicketBarcodeV2.KEY_VERSION));
        assertArrayEquals(contents, barcode.getByteArray(PatternTicketBarcodeV2.KEY_SIGNED_DATA));
        ProtocolBufferOutput key = new ProtocolBufferOutput();
        key.writeRaw(secret, 0, secret.length);
        key.writeVarint(1700000000L);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA256"));
        assertArrayEquals(Arrays.copyOf(mac.doFinal(contents), 8), barcode.getByteArray(PatternTicketBarcodeV2.KEY_SIGNATURE));
        assertArrayEquals("without a signature length the whole hash signs them", mac.doFinal(contents),
                new ProtocolBufferInput(config(secret, 1, PatternTicketBarcodeConfig.SIGNATURE_LENGTH_NONE).getBarcodeContents(contents, dynamic))
                        .getByteArray(PatternTicketBarcodeV2.KEY_SIGNATURE));

        assertArrayEquals("without a signature id the contents stay unsigned", contents,
                config(secret, PatternTicketBarcodeConfig.SIGNATURE_ID_NONE, 8).getBarcodeContents(contents, dynamic));
    }

    private static PatternTicketBarcodeConfig config(byte[] secret, int signatureId, int length) {
        return new PatternTicketBarcodeConfig(new ProtocolBufferInput(new ProtocolBufferOutput()
                .write(PatternTicketBarcodeConfig.KEY_SIGNATURE_SOURCE_TYPES, PatternTicketBarcodeConfig.TYPE_MASK_SECRET | PatternTicketBarcodeConfig.TYPE_MASK_TIME)
                .write(PatternTicketBarcodeConfig.KEY_SIGNATURE_ID, signatureId)
                .write(PatternTicketBarcodeConfig.KEY_SIGNATURE_LENGTH, length)
                .write(PatternTicketBarcodeConfig.KEY_SECRET, secret).toByteArray()));
    }

    private static PatternTicketPreview preview(long start, long end) {
        PatternTicketPreview preview = new PatternTicketPreview();
        preview.validCount = 1;
        preview.validstart = start;
        preview.validend = end;
        preview.desc = "Single ticket";
        return preview;
    }
}
