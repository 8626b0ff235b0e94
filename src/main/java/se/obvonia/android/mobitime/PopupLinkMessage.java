package se.obvonia.android.mobitime;

import java.io.Serializable;
import java.util.ArrayList;

import se.obvonia.android.mobitime.internalweblink.Models.WebLink;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * A message from the program info that is shown once in a dialog, with buttons for its links.
 */
public class PopupLinkMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int KEY_MSG = 1;
    public static final int KEY_LINK = 2;

    public String msg;
    public ArrayList<WebLink> linkList;

    public PopupLinkMessage(ProtocolBufferInput pbi) {
        msg = pbi.getString(KEY_MSG);
        ProtocolBufferInput[] links = pbi.getProtocolBufferInputArray(KEY_LINK);
        if (links != null) {
            linkList = new ArrayList<>();
            for (ProtocolBufferInput link : links) {
                linkList.add(new WebLink(link));
            }
        }
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput pbo = new ProtocolBufferOutput();
        pbo.writeIfNotNull(KEY_MSG, msg);
        if (linkList != null) {
            for (WebLink link : linkList) {
                pbo.write(KEY_LINK, link.getProtocolBufferOutput());
            }
        }
        return pbo;
    }
}
