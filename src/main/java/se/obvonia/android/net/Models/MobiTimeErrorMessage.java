/*
 * Builds an error message from a protocol-buffer input: it reads an error number, title and
 * message, plus an optional nested XMP2Exception and optional lists of Region.Color and WebLink
 * entries, each decoded by its own class from a sub-input.
 */
package se.obvonia.android.net.Models;

import java.util.ArrayList;

import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.internalweblink.Models.WebLink;
import se.obvonia.util.ProtocolBufferInput;

public class MobiTimeErrorMessage {
    public int errno;
    public XMP2Exception exception;
    public String title;
    public String message;
    public ArrayList<Region.Color> colorList;
    public ArrayList<WebLink> buttonList;

    private static final byte KEY_ERRNO = 1;
    private static final byte KEY_EXCEPTION = 2;
    private static final byte KEY_TITLE = 3;
    private static final byte KEY_MESSAGE = 4;
    private static final byte KEY_COLOR = 5;
    private static final byte KEY_BUTTON = 6;

    public MobiTimeErrorMessage(ProtocolBufferInput pbi) {
        // Fields are decoded by numeric key, so the KEY constants must match the sender's
        // encoding.
        errno = pbi.getInt32(KEY_ERRNO);

        ProtocolBufferInput pbiTemp = pbi.getProtocolBufferInput(KEY_EXCEPTION);

        // The exception field stays null when no sub-input exists for KEY_EXCEPTION, so callers
        // must check it before use.
        if (pbiTemp != null)
            exception = new XMP2Exception(pbiTemp);

        title = pbi.getString(KEY_TITLE, "");
        message = pbi.getString(KEY_MESSAGE, "");

        ProtocolBufferInput[] colorListPBI = pbi.getProtocolBufferInputArray(KEY_COLOR);

        // When the key is absent, colorList and buttonList stay null rather than becoming empty
        // lists.
        if (colorListPBI != null)
        {
            colorList = new ArrayList<Region.Color>(colorListPBI.length);

            for (int i = 0; i < colorListPBI.length; i++)
            {
                colorList.add(new Region.Color(colorListPBI[i]));
            }
        }

        ProtocolBufferInput[] buttonListPBI = pbi.getProtocolBufferInputArray(KEY_BUTTON);

        if (buttonListPBI != null)
        {
            buttonList = new ArrayList<WebLink>(buttonListPBI.length);

            for (int i = 0; i < buttonListPBI.length; i++)
            {
                // Each button is built with -1 as its first argument.
                buttonList.add(new WebLink(-1, buttonListPBI[i]));
            }
        }
    }
}
