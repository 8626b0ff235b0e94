/*
 * Fetches journey results for a deep-link query from the server path /cgi/mtc/jpq and decodes them
 * into a JourneyResultList. getList adds the user's session id, when one can be read, and a ver=3
 * parameter. loadTable then downloads the bytes through XConnector, and loadTablePbin parses them
 * as a protocol buffer into a one-line Table.
 */
package se.obvonia.android.mobitime.deeplink;

import java.io.IOException;
import java.util.Vector;

import se.obvonia.android.mobitime.journey.JourneyResultList;
import se.obvonia.android.mobitime.tasks.FetchUserSessionTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.Table;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

public class JourneyDetailsFetch {
    private final static String BASEURI = "/cgi/mtc/jpq";

    /**
     * Example: the query from=1 with session S requests /cgi/mtc/jpq?from=1&regid=S&ver=3, and
     * without a session the regid part is left out. Network and parse errors pass to the caller.
     */
    public static JourneyResultList getList(String query) throws Exception {
        StringBuffer path = new StringBuffer(BASEURI + "?");
        path.append(query);
        UserSession uSession = getUsersession();
        if (uSession != null && uSession.session != null) {
            path.append("&regid=").append(uSession.session);
        }

        StringBuffer bufPath = path.append("&ver=3");

        return (JourneyResultList) loadTable(bufPath.toString()).lines.elementAt(0);
    }

    /**
     * Any failure while reading the session returns null, which getList treats as having no
     * session.
     */
    private static UserSession getUsersession() {
        UserSession owner = null;
        try {
            Vector result = (Vector) new FetchUserSessionTask(null).readSync();
            owner = ((UserSession) result.firstElement());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return owner;
    }

    protected static Table loadTable(String path) throws Exception {
        Table table = loadTablePbin(load(path));
        return table;
    }

    protected static ByteArrayInput load(String path) throws Exception {
        return load(path, null);
    }

    protected static ByteArrayInput load(String path, byte[] postData) throws Exception {
        byte[] data = XConnector.load(path, postData);
        return new ByteArrayInput(data);
    }

    /**
     * The table holds exactly one line, the decoded list, which getList reads back at index 0.
     */
    protected static Table loadTablePbin(ByteArrayInput bai) throws IOException {
        ProtocolBufferInput bi = new ProtocolBufferInput(bai.getArray());
        JourneyResultList jdr = new JourneyResultList(bi);
        Table table = new Table();
        table.now = jdr.now;
        table.lines.add(jdr);
        return table;
    }
}
