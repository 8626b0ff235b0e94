/*
 * Tracks one network request: its creation time, the XConnector.index value at creation, a status
 * and the HTTPS connection attached to it. The attached connection lets cancel() close a request
 * that is already in flight. setURLConnection refuses a connection once the status is CANCELLED.
 */
package se.obvonia.android.net;

import javax.net.ssl.HttpsURLConnection;

import se.obvonia.android.helpers.LogUtils;

public class XSession {
    /**
     * Starts as NONE, and only setStatus changes it.
     */
    private STATUS status = STATUS.NONE;
    public enum STATUS {
        NONE {
            @Override
            public String getString() {
                return "NONE";
            }
        },
        OK {
            @Override
            public String getString() {
                return "OK";
            }
        },
        FAIL{
            @Override
            public String getString() {
                return "FAIL";
            }
        },
        CANCELLED {
            @Override
            public String getString() {
                return "CANCELLED";
            }
        },
        WAITING{
            @Override
            public String getString() {
                return "WAITING";
            }
        };
        /**
         * Each constant returns its own name, which is the same text that toString gives.
         */
        public abstract String getString();
    }

    protected long created;

    protected int index;
    public XSession(){
        created = System.currentTimeMillis();
        // Copies XConnector.index as it stands when the session is created.
        index = XConnector.index;

    }

    public long getCreated() {
        return created;
    }

    public STATUS getStatus() {
        return status;
    }
    protected void setStatus(STATUS status) {
        this.status = status;
        // Logs XConnector.waitingSession on every status change, whatever that change is.
        if(XConnector.waitingSession != null) LogUtils.d("Last WAITING call: " + XConnector.waitingSession.toString());
    }

    @Override
    public String toString() {
        return "status: " + status.toString() + " created: " + created;
    }

    HttpsURLConnection urlConnection;
    void setURLConnection(HttpsURLConnection con) throws XCancelledException {
        // A session that was cancelled before its connection was attached throws here, so no new
        // connection is stored for it.
        if(this.status.equals(STATUS.CANCELLED)) throw new XCancelledException();
        urlConnection = con;
    }

    public void cancel() {
        LogUtils.d("Cancelled");
        // The status is set before disconnecting, so a later setURLConnection sees CANCELLED and
        // throws.
        setStatus(STATUS.CANCELLED);
        disconnect();
    }
    private void disconnect() {
        // The field is read once into a local, so the null check and the disconnect call act on
        // the same object.
        HttpsURLConnection con = urlConnection;
        if(con == null) return;
        try {
            con.disconnect();
        } catch (Throwable t) {}
    }
}
