/*
 * Reads length-prefixed packets from a stream: a varint length followed by that many bytes, which
 * are returned as a ProtocolBufferInput.
 */
package se.obvonia.android.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;

/**
 * Class that reads a ProtocolBufferInput from an InputStream, with "length prepended"
 */
public class ProtocolBufferInputStreamReader {
    
    /**
     * Upper limit of 1 MiB for one packet, checked before any buffer is allocated.
     */
    public static final int MAX_PACKET_SIZE = 1024 * 1024;
    
    protected static final Logger logger = new Logger("ProtocolBufferInputStreamReader");
    
    protected InputStream is;
    
    public ProtocolBufferInputStreamReader(InputStream is) {
        this.is = is;
    }
    
    public ProtocolBufferInput readPacket() throws IOException {
        
        final int length = (int)ProtocolBufferInput.readVarint(is);

        // A zero-length prefix yields null instead of an empty packet, so callers must handle
        // null.
        if (length == 0) {
            return null;
        }
        
        if (length > MAX_PACKET_SIZE) {
            throw new IOException("Packet to large. length = " + length + " > " + MAX_PACKET_SIZE);
        }
        
        final byte[] bytes = new byte[length];
        
        int total = 0;
        int tmp;
        int left;

        // InputStream.read may return fewer bytes than requested, so reading repeats until all
        // length bytes arrive; hitting end of stream part-way raises EOFException.
        while ((left = length - total) > 0) {
            
            tmp = is.read(bytes, total, left);
            
            if (tmp == -1) {
                throw new EOFException("InputStream closed");
            }
            
            total += tmp;
        }
        
        return new ProtocolBufferInput(bytes);
    }
}
