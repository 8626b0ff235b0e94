/*
 * Wraps a PopupLinkMessage so it can be passed along as a single event object.
 */
package se.obvonia.android.events;

import se.obvonia.android.mobitime.PopupLinkMessage;

public class NewPopUpLinkMessage {
    public PopupLinkMessage popupLinkMessage;

    public NewPopUpLinkMessage(PopupLinkMessage popupLinkMessage) {
        this.popupLinkMessage = popupLinkMessage;
    }
}
