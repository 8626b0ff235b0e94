/*
 * Keeps one TCP connection to one of several numbered hosts and carries numbered sessions over it
 * in length-prefixed packets. A background thread, started on demand, connects and then reads
 * packets in a loop. It hands session data to the matching XMPMobiTimeSession by number and stops
 * on a bye command, an error command, end of stream or an idle read timeout. createSession blocks
 * until the state is connected, waking the idle thread if needed. setBaseHost must be called
 * before any connection, because createConnection splits its host string and cycles through its
 * host count.
 */
package se.obvonia.android.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.InputStreamUIntReader;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.Logger;
import se.obvonia.util.RandomUtils;
import se.obvonia.util.StringUtils;

public class XMPMobiTimeClient implements Runnable {
    
	/**
	 * Used both as the socket send and receive buffer size and as the largest chunk writePacket
	 * hands to the stream at once.
	 */
	public static final int BUF_SIZE              = 1400;
	
    public static final int STATE_CLOSED          = 0;
    public static final int STATE_CONNECTING      = 1;
    public static final int STATE_CONNECTED       = 3;
    public static final int STATE_CLOSING         = 4;
    
    /**
     * Idle limit of two minutes, checked in mainLoop only when a read throws
     * InterruptedIOException.
     */
    public static final long CONNECTION_TIMEOUT   = 2 * 60 * 1000;
    public final static int CONNECT_TIMEOUT       = 30 * 1000;
    
    public static final int CMD_HTTP              = 0x00;
    public static final int CMD_SESS_DATA         = 0x70;
    public static final int CMD_SESS_PART         = 0x71;
    public static final int CMD_BYE               = 0x78;
    public static final int CMD_ERROR             = 0x7f;
    
    /**
     * Highest session number; numbers run 0 to 127 and wrap, so at most 128 sessions exist at
     * once.
     */
    public static final int MAX_SESSIONS          = 0x7f;
	
	/**
	 * Static, so every client shares these; index picks the host "d" + index under basehost.
	 */
	private static String basehost;
	private static int count;
	private static int index;
    
    protected Socket conn;
    
    protected InputStream is;
    protected OutputStream os;
    
    protected Object islock = new Object();
    /**
     * Held for the whole write of one framed packet so that packets from different threads never
     * interleave on the stream.
     */
    protected Object oslock = new Object();
    
    /**
     * run and mainLoop keep going only while this still refers to their own thread.
     */
    private volatile Thread thread = null;
    protected long lastActivity = 0;
    
    /**
     * Maps session number to its XMPMobiTimeSession; parsePacket looks incoming data up here.
     */
    private IntegerMap sessions = new IntegerMap();
    private int nextSession = 0;
    
    private int state = STATE_CLOSED;
    private Exception ex;
    protected Logger logger = new Logger("MobiTimeClient");
    
    protected XMPMobiTimeClient() {}
    
    /**
     * host must have the form "name:port". The starting index is random below newcount, so
     * successive connections then step through the hosts from there.
     */
    public static void setBaseHost(String host, int newcount) {
    	basehost = host;
    	count = newcount;
    	index = RandomUtils.getRandom().nextInt(count);
    }
    
    /**
     * The monitor is held throughout, and wait releases it so the network thread can call
     * setState. If the thread already runs but idles after a lost connection, notifyAll wakes it
     * in run to reconnect. An exception recorded by createConnection is rethrown here.
     */
    public XMPMobiTimeSession createSession() throws Exception {
    	synchronized (this) {
            if (!isRunning()) {
                start();
            } else {
                synchronized (this) {
                    notifyAll();
                }
            }
            
            synchronized (this) {
                while (state != STATE_CONNECTED) {
                    wait();
                    if (ex != null) {
                    	throw ex;
                    }
                }
            }
            
    		// More than 127 entries means all 128 numbers are taken.
    		if (sessions.size() > MAX_SESSIONS) {
    			throw new IllegalStateException();
    		}
    		
    		// Probes forward from nextSession, wrapping after 127, for a free number; e.g. with 5
    		// and 6 in use and nextSession 5, the session gets 7.
    		while (sessions.containsKey(nextSession)) {
    			nextSession++;
    			if (nextSession > MAX_SESSIONS) {
    				nextSession = 0;
    			}
    		}
    		
    		XMPMobiTimeSession session = new XMPMobiTimeSession(this, nextSession);
    		sessions.put(session.session, session);
    		
			// Moves past the number just given out so the next search starts after it rather than
			// reusing it at once.
			nextSession++;
    		if (nextSession > MAX_SESSIONS) {
				nextSession = 0;
			}
    		
    		return session;
    	}
    }
    
    public void closeSession(XMPMobiTimeSession session) {
    	sessions.remove(session.session);
    }
    
    public synchronized boolean isRunning() {
        return thread != null;
    }
    
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    /**
     * Does nothing when the state is unchanged, so waiters are woken and the connected event fires
     * once per transition.
     */
    protected void setState(int state) throws Exception {
        synchronized (this) {
        	if (state == this.state) {
        		return;
        	}
            
            this.state = state;
            
            synchronized (this) {
                notifyAll();
            }
            
            if (state == STATE_CONNECTED) {
            	XConnector.fireConnected();
            }
        }
    }
    
    protected synchronized boolean isSocketConnected() {
        return state == STATE_CONNECTED;
    }
    
    public synchronized int getState() {
        return state;
    }
    
    /**
     * Each pass connects and serves until the connection ends, logging any failure. The thread
     * then waits until notified, e.g. by createSession, before reconnecting.
     */
    public void run() {
        final Thread thread = Thread.currentThread();
        
        while (thread == this.thread) {
            try {
                connect();
                mainLoop();
            } catch (Throwable t) {
                logger.log(t, 0);
            }
            
            if (thread != this.thread) {
                break;
            }
            
            try {
                synchronized (this) {
                    wait();
                }
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Tries up to count hosts, starting at the current index and advancing it after each failure;
     * e.g. with count 3 and index 2 it tries d2, d0, d1. On success index stays on the working
     * host. After the last failure the exception is stored in ex, the state becomes closed and it
     * is rethrown.
     */
    protected void createConnection() throws Exception {
    	final String[] hostParts = StringUtils.split(basehost, ':', 2);
    	if (hostParts.length != 2) {
    		throw new IllegalArgumentException();
    	}
    	final String baseHost = hostParts[0];
    	final int port = Integer.parseInt(hostParts[1]);

    	ex = null;

        for (;;) {
        	for (int i = 0; i < count; i++) {
                try {
                    setState(STATE_CONNECTING);
                    
                    conn = new Socket();
                    conn.setTcpNoDelay(true);
                    conn.setKeepAlive(true);
                    // Closing the socket may block up to 120 seconds while unsent data drains.
                    conn.setSoLinger(true, 120);
                    conn.setSendBufferSize(BUF_SIZE);
                    conn.setReceiveBufferSize(BUF_SIZE);
                    
                    final String host = "d" + index + "." + baseHost;
                    conn.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                    
                    is = conn.getInputStream();
                    os = conn.getOutputStream();

                    return;
                } catch (SecurityException sex) {
                    ex = sex;
                    setState(STATE_CLOSED);
                    throw sex;
                } catch (Exception e) {
                    logger.log(e);
                    if (i >= count - 1) {
                    	ex = e;
                        setState(STATE_CLOSED);
                    	throw e;
                    }
                    if (++index >= count) {
                    	index = 0;
                    }
                }
            }
        }
    }
    
    /**
     * Each resource is closed separately so one failure does not stop the others. The index then
     * advances so the next connect starts with the following host.
     */
    protected void closeConnection() {
        try {
            if (is != null) {
                is.close();
                is = null;
            }
        } catch (IOException e) {}
        
        try {
            if (os != null) {
                os.close();
                os = null;
            }
        } catch (IOException e) {}
        
        try {
            if (conn != null) {
                conn.close();
                conn = null;
            }
        } catch (IOException e) {}
        
        try {
            setState(STATE_CLOSED);
        } catch (Exception ex) {}
        
        if (++index >= count) {
        	index = 0;
        }
    }
    
    protected void connect() throws Exception {
        is = null;
        os = null;
        createConnection();
        setState(STATE_CONNECTED);
        XConnector.addStat(0, 1);
    }
    
    /**
     * lastActivity is refreshed on every packet, including empty ones. A timed-out read ends the
     * loop only after two minutes without any packet.
     */
    protected void mainLoop() {
        final Thread thread = Thread.currentThread();
        
        try {
            while (thread == this.thread) {
                try {
                    ByteArrayInput inbuf = readPacket();
                    
                    if (thread != this.thread) {
                        break;
                    }
                    
                    lastActivity = System.currentTimeMillis();
                    
                    if (inbuf != null && !parsePacket(inbuf)) {
                        break;
                    }
                } catch (InterruptedIOException iioe) {
                    if (System.currentTimeMillis() > lastActivity + CONNECTION_TIMEOUT) {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            logger.log(t, 5);
        } finally {
            // is is already null when handleException closed the connection after a write failure,
            // so it is not closed twice.
            if (is != null) {
                closeConnection();
            }
        }
    }
    
    /**
     * The first packed value is the command and, for session packets, the second is the session
     * number. Packets for unknown sessions and unknown commands are ignored. Returning false, on
     * bye, ends mainLoop. An error packet throws with the string it carries.
     */
    protected boolean parsePacket(ByteArrayInput inbuf) throws Exception {
        final int cmd = inbuf.readUPacked();
        
    	switch (cmd) {
    	case CMD_SESS_DATA: {
    		final int session = inbuf.readUPacked();
    		final XMPMobiTimeSession sess = (XMPMobiTimeSession)sessions.get(session);
    		if (sess != null) {
    			int cmd2;
    			// Only the first packet a session receives carries an inner command; later ones
    			// pass the outer command value instead.
    			if (!sess.second) {
    				cmd2 = inbuf.readUPacked();
    				sess.second = true;
    			} else {
    				cmd2 = cmd;
    			}
    			// true marks a CMD_SESS_DATA packet; the CMD_SESS_PART case below passes false.
    			sess.packetReceived(cmd2, inbuf, true);
    		}
    		break;
    	}
    	case CMD_SESS_PART: {
    		final int session = inbuf.readUPacked();
    		final XMPMobiTimeSession sess = (XMPMobiTimeSession)sessions.get(session);
    		if (sess != null) {
    			int cmd2;
    			if (!sess.second) {
    				cmd2 = inbuf.readUPacked();
    				sess.second = true;
    			} else {
    				cmd2 = cmd;
    			}
        		sess.packetReceived(cmd2, inbuf, false);
    		}
    		break;
       	}
    	case CMD_BYE:
    		return false;
    	case CMD_ERROR:
    		throw new Exception("Error:\n" + inbuf.readPCountedString());
    	}
        
        return true;
    }
    
    /**
     * Session -1 sends a packet with no session header; the payload is the first current() bytes
     * of data.
     */
    public void writePacket(int cmd, ByteArrayOutput data) throws IOException {
    	writePacket(cmd, data.getArray(), 0, data.current(), -1, false, false);
    }
    
    /**
     * The frame is the packed total size, then either cmd alone or CMD_SESS_PART when second is
     * set (CMD_SESS_DATA otherwise), the session number and, unless firstSecond, cmd; the payload
     * follows. The size is counted first so the buffer is allocated once at its final length.
     */
    protected void writePacket(int cmd, byte[] data, int idx, int len,
    		int session, boolean second, boolean firstSecond) throws IOException {
    	
        try {
            // Thrown inside the try so that a write while not connected also goes through
            // handleException.
            if (!isSocketConnected()) {
                throw new IOException();
            }
            
            int size = 0;
            if (session != -1) {
            	size += ByteArrayOutput.sizeOfUPacked(CMD_SESS_DATA);
            	size += ByteArrayOutput.sizeOfUPacked(session);
            	if (!firstSecond) {
            		size += ByteArrayOutput.sizeOfUPacked(cmd);
            	}
            } else {
            	size += ByteArrayOutput.sizeOfUPacked(cmd);
            }

            size += len;
            
            ByteArrayOutput dos = new ByteArrayOutput(ByteArrayOutput.sizeOfUPacked(size) + size);
            dos.writeUPacked(size);
            
            if (session != -1) {
            	if (second) {
            		dos.writeUPacked(CMD_SESS_PART);
            	} else {
            		dos.writeUPacked(CMD_SESS_DATA);
            	}
                dos.writeUPacked(session);
                if (!firstSecond) {
                	dos.writeUPacked(cmd);
                }
            } else {
                dos.writeUPacked(cmd);
            }
            
            dos.writeByteArray(data, idx, len);
            
            synchronized (oslock) {
                final byte[] array = dos.getArray();
                len = dos.current();
                idx = 0;
                
                // Writes in pieces of at most BUF_SIZE; e.g. a 3000-byte frame goes out as 1400,
                // 1400 and 200 bytes.
                while (idx < len) {
                    int temp = Math.min(BUF_SIZE, len - idx);
                    os.write(array, idx, temp);
                    idx += temp;
                    XConnector.addStat(1, temp);
                }

                os.flush();
                XConnector.addStat(3, 1);
            }
        } catch (IOException ioe) {
            handleException(ioe);
            throw ioe;
        }
    }
    
    /**
     * A zero length prefix yields null, which mainLoop counts as activity only. Lengths above 2048
     * are rejected. The loop reads until the body is complete, since one read may return fewer
     * bytes, and end of stream throws.
     */
    protected ByteArrayInput readPacket() throws IOException {
        final int length = InputStreamUIntReader.readUPacked(is);

        if (length == 0) {
            return null;
        }
        
        if (length > 2048) {
            throw new IOException();
        }
        
        final byte[] data = new byte[length];
        int tot = 0;
        
        while (true) {
            final int avail = length - tot;
            if (avail <= 0) {
                break;
            }
            final int len = is.read(data, tot, avail);
            if (len == -1) {
                throw new IOException();
            }
            
            tot += len;
        }
        
        XConnector.addStat(2,
                ByteArrayOutput.sizeOfUPacked(length) + length);
        XConnector.addStat(4, 1);
        
        return new ByteArrayInput(data);
    }
    
    /**
     * Closing here sets the state to closed, so later writes fail at once and mainLoop's read ends
     * on the closed stream.
     */
    protected void handleException(Exception e)  {
        closeConnection();
    }

}
