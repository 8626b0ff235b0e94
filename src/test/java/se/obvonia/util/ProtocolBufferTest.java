package se.obvonia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolBufferTest {

    @Test
    public void readsBackWhatWasWritten() {
        ProtocolBufferOutput stop = new ProtocolBufferOutput();
        stop.write(1, 4711L);
        stop.write(2, "Centralstationen");
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        out.write(1, -3L);
        out.write(2, 300000000000L);
        out.write(3, "Åre östra");
        out.write(4, 57.5);
        out.write(5, stop);
        out.write(5, stop);
        out.write(6, new int[]{1, 128, 70000});

        ProtocolBufferInput in = new ProtocolBufferInput(out.toByteArray());
        assertEquals(-3L, in.getInt64(1));
        assertEquals(300000000000L, in.getInt64(2));
        assertEquals("Åre östra", in.getString(3, null));
        assertEquals(57.5, in.getDouble(4), 0);
        ProtocolBufferInput[] stops = in.getProtocolBufferInputArray(5);
        assertEquals(2, stops.length);
        assertEquals(4711L, stops[1].getInt64(1));
        assertEquals("Centralstationen", stops[1].getString(2, null));
        assertArrayEquals(new int[]{1, 128, 70000}, in.getInt32Array(6));
    }
}
