/*
 * Holds one timed frame of a pattern ticket: the time from which it applies and a root layer whose
 * children are parsed from repeated layer messages. Drawing is delegated to that root layer.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import android.graphics.Canvas;

import java.util.List;

import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.customui.TicketButton;
import se.obvonia.util.ProtocolBufferInput;

public class PatternTimeSlice {

    public static final byte KEY_TIME  = 1;

    public static final byte KEY_LAYER = 2;

    public PatternTicket ticket;

    public long time;

    public PatternLayer layer;

    /**
     * Used alone for overlay container slices, where time stays 0 and layer stays null until the
     * caller sets it up.
     */
    public PatternTimeSlice(PatternTicket ticket) throws Exception {
        this.ticket = ticket;
    }

    public PatternTimeSlice(PatternTicket ticket, ProtocolBufferInput root)
            throws Exception {
        this(ticket);
        this.time = root.getFixedInt64(KEY_TIME);

        this.layer = new PatternLayer(this);
        ProtocolBufferInput[] childs = root.getProtocolBufferInputArray(KEY_LAYER);
        PatternLayer[] childs2 = new PatternLayer[childs.length];
        // The loop stops when reading past the last child throws ArrayIndexOutOfBoundsException.
        // The children are only attached to the root layer once they are all built.
        for(int i = 0; ; i++) {
            try {
                childs2[i] = new PatternLayer(this.layer, childs[i]);
            } catch(ArrayIndexOutOfBoundsException e) {
                break;
            }
        }

        this.layer.childs = childs2;
    }



    public void draw(Canvas canvas, XPaint paint, long currentTime,
                     float x, float y, float width, float height,
                     Region region, List<TicketButton> buttons) {
        this.layer.draw(canvas, paint, currentTime,
                x, y, width, height, region, buttons);
    }
}
