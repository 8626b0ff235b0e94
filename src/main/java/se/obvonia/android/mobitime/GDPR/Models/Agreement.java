/*
 * Pairs a checksum with a timestamp that is kept in milliseconds in memory and carried in whole
 * seconds on the wire.
 */
package se.obvonia.android.mobitime.GDPR.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class Agreement implements Serializable {

    public byte[] checksum;
    public long time;

    public static final int KEY_CHECKSUM = 1;
    public static final int KEY_TIME = 2;

    public Agreement() {
        super();
    }

    public Agreement(ProtocolBufferInput pb) {
        try {
            checksum = pb.getByteArray(KEY_CHECKSUM);
        }
        catch (Exception e) {

        }
        // If reading the checksum threw, checksum stays null but time is still read. A missing
        // time defaults to 0, and 1500 seconds becomes 1,500,000 ms.
        time = pb.getInt64(KEY_TIME, 0) * 1000;
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput pbo = new ProtocolBufferOutput();
        pbo.writeIfNotNull( KEY_CHECKSUM, checksum );

        // A zero time is omitted, so it reads back as the default 0. Integer division sends
        // 1,500,999 ms as 1500.
        if (time != 0) {
            pbo.write( KEY_TIME, time/1000 );
        }

        return pbo;
    }

}
