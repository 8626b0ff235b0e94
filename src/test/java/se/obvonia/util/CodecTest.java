package se.obvonia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.obvonia.android.mobitime.patternticket.Barcode.Models.PatternTicketBarcodeConfig;
import se.obvonia.android.mobitime.patternticket.Barcode.Models.PatternTicketBarcodeV2Dynamic;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CodecTest {

    @Test
    public void samtrafikenBarcodeIsCbor() throws Exception {
        ProtocolBufferOutput config = new ProtocolBufferOutput();
        config.write(PatternTicketBarcodeConfig.KEY_CONTENTS_TYPE, (long) PatternTicketBarcodeConfig.CONTENTS_TYPE_SAMTRAFIKEN);
        config.write(PatternTicketBarcodeConfig.KEY_SIGNATURE_ID, 7L);
        config.write(PatternTicketBarcodeConfig.KEY_SIGNATURE_LENGTH, 16L);
        config.write(PatternTicketBarcodeConfig.KEY_SIGNATURE_SOURCE_TYPES, (long) PatternTicketBarcodeConfig.TYPE_MASK_SECRET);
        config.write(PatternTicketBarcodeConfig.KEY_INCLUDE_DYNAMIC_TYPES, (long) PatternTicketBarcodeConfig.TYPE_MASK_TIME);
        config.write(PatternTicketBarcodeConfig.KEY_SECRET, "secret".getBytes(StandardCharsets.UTF_8));
        PatternTicketBarcodeV2Dynamic dynamic = new PatternTicketBarcodeV2Dynamic();
        dynamic.time = 1700000000000L;
        byte[] ticket = new byte[300];
        Arrays.fill(ticket, (byte) 0x5a);

        byte[] barcode = new PatternTicketBarcodeConfig(new ProtocolBufferInput(config.toByteArray()))
                .getBarcodeContents(ticket, dynamic);

        ByteArrayInputStream in = new ByteArrayInputStream(barcode);
        Map<?, ?> root = (Map<?, ?>) decode(in);
        assertEquals(0, in.available());
        assertArrayEquals("a1".getBytes(StandardCharsets.UTF_8), (byte[]) root.get("v"));
        List<?> p = (List<?>) decode(new ByteArrayInputStream((byte[]) root.get("p")));
        assertEquals(3, p.size());
        Map<?, ?> header = (Map<?, ?>) decode(new ByteArrayInputStream((byte[]) p.get(0)));
        assertEquals("HS256-128", header.get("alg"));
        assertEquals("7", header.get("kid"));
        assertEquals("20231114T221320Z", header.get("t"));
        assertArrayEquals(ticket, (byte[]) p.get(1));
        assertEquals(16, ((byte[]) p.get(2)).length);
    }

    private static Object decode(ByteArrayInputStream in) {
        int initial = in.read();
        int info = initial & 0x1f;
        long length = info < 24 ? info : 0;
        for (int i = 0; info >= 24 && i < (1 << (info - 24)); i++) {
            length = (length << 8) | in.read();
        }
        switch (initial >> 5) {
            case 2:
            case 3:
                byte[] bytes = new byte[(int) length];
                assertEquals(length, in.read(bytes, 0, bytes.length));
                return (initial >> 5) == 2 ? bytes : new String(bytes, StandardCharsets.UTF_8);
            case 4:
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < length; i++) list.add(decode(in));
                return list;
            case 5:
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < length; i++) map.put(decode(in), decode(in));
                return map;
            default:
                throw new AssertionError("unexpected major type " + (initial >> 5));
        }
    }

    @Test
    public void upperCodecWritesTheNumberInAztecUpperChars() {
        byte[] bytes = {0, 1, (byte) 0xff, 0x10, 0x7f, (byte) 0x80, 0x33};
        String alphabet = BaseNCodec.AZTEC_UPPER_REAL_CHARS;

        String encoded = new BaseNCodec(alphabet).encode(bytes);

        BigInteger value = BigInteger.ZERO;
        for (char c : encoded.toCharArray()) {
            assertTrue(alphabet.indexOf(c) >= 0);
            value = value.multiply(BigInteger.valueOf(alphabet.length())).add(BigInteger.valueOf(alphabet.indexOf(c)));
        }
        assertEquals(new BigInteger(1, bytes), value);
        assertTrue(encoded.charAt(0) != alphabet.charAt(0));
    }

    @Test
    public void reversedIteratesFromTheEnd() {
        List<Integer> seen = new ArrayList<>();
        for (Integer i : Reversed.reversed(Arrays.asList(1, 2, 3))) {
            seen.add(i);
        }
        assertEquals(Arrays.asList(3, 2, 1), seen);
    }
}
