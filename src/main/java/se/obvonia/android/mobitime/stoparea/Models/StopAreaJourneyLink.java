/*
 * Describes one journey leg between two stop areas: times as text, line details, flags, real-time
 * data, notes, deviations and an optional booking number, decoded from a length-prefixed binary
 * stream. The constructor reads fields strictly in stream order, so any change to the layout must
 * be matched there. The trailing deviations and booking number are read only when bytes remain.
 * readNotes decodes both line notes and deviations.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import java.io.Serializable;
import java.util.Vector;

import se.obvonia.android.mobitime.journey.Models.JourneyRealTime;
import se.obvonia.android.mobitime.journey.Models.JourneyStopArea;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.XUtils;

public class StopAreaJourneyLink implements Serializable {

    public String deptime;
    public String arrtime;
    public String line;
    public String linetowards;
    public String linetypename;
    public String booked_order_nr;
    public JourneyStopArea from;
    public JourneyStopArea to;
    public JourneyRealTime realtime;
    public Note[] linenotes;
    public Note[] deviations;
    public int flags;

    public static final int FLAG_DEP_APPROX = 1;
    public static final int FLAG_ARR_APPROX = 2;
    public static final int FLAG_RTM_AVAILABLE = 4;

    public static final int DEVIATION_NONE = 0;
    public static final int DEVIATION_PASSED = 1;
    public static final int DEVIATION_NON_CRITICAL = 2;
    public static final int DEVIATION_CRITICAL = 3;

    /**
     * Equality covers only the times, line texts and end stops. Realtime, notes, deviations, flags
     * and booking number are ignored, so two links that differ only in real-time data compare
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        if(other == this)
            return true;
        if(other instanceof StopAreaJourneyLink) {
            StopAreaJourneyLink sajl = (StopAreaJourneyLink)other;
            return XUtils.equals(deptime, sajl.deptime) &&
                    XUtils.equals(arrtime, sajl.arrtime) &&
                    XUtils.equals(line, sajl.line) &&
                    XUtils.equals(linetowards, sajl.linetowards) &&
                    XUtils.equals(linetypename, sajl.linetypename) &&
                    XUtils.equals(from, sajl.from) &&
                    XUtils.equals(to, sajl.to);
        }
        return false;
    }

    public StopAreaJourneyLink()
    {
    }

    public StopAreaJourneyLink(ByteArrayInput buffer)
    {
        deptime = buffer.readString();
        arrtime = buffer.readString();
        from = new JourneyStopArea(buffer.readPCountedByteArrayInput());
        to = new JourneyStopArea(buffer.readPCountedByteArrayInput());
        // Line details sit in their own length-prefixed block; the second counted string is read
        // only to move past it.
        ByteArrayInput format = buffer.readPCountedByteArrayInput();
        line = format.readString();
        format.readPCountedString();
        linetowards = format.readString();
        linetypename = format.readString();
        ByteArrayInput linenotesBuffer = format.readPCountedByteArrayInput();
        // A null block leaves linenotes null rather than an empty array; hasNotes handles both
        // cases.
        if(linenotesBuffer != null)
            linenotes = readNotes(linenotesBuffer);
        flags = buffer.readUPacked();
        ByteArrayInput realtimeBuffer = buffer.readPCountedByteArrayInput();
        if(realtimeBuffer != null)
            realtime = new JourneyRealTime(realtimeBuffer);
        // Deviations and booking number are optional trailing fields, so a payload that ends after
        // the real-time block still decodes; a missing booking number leaves isBooked false.
        if(buffer.remaining() > 0)
        {
            ByteArrayInput deviationsBuffer = buffer.readPCountedByteArrayInput();
            if(deviationsBuffer != null)
                deviations = readNotes(deviationsBuffer);
        }
        if(buffer.remaining() > 0)
            booked_order_nr = buffer.readPCountedString();
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append(line);
        if(linetowards != null)
            result.append(' ').append(linetowards);
        return result.toString();
    }

    /**
     * Reads consecutive length-prefixed note blocks until the buffer is exhausted; an empty buffer
     * gives a zero-length array, not null.
     */
    public static Note[] readNotes(ByteArrayInput buffer)
    {
        Vector vector = new Vector();
        ByteArrayInput subBuffer;
        while (buffer.remaining() > 0)
        {
            subBuffer = buffer.readPCountedByteArrayInput();
            vector.addElement(new Note(subBuffer));
        }
        Note[] notes = new Note[vector.size()];
        vector.copyInto(notes);
        return notes;
    }

    public boolean hasNotes()
    {
        return linenotes != null && linenotes.length > 0;
    }

    /**
     * True when the FLAG_RTM_AVAILABLE bit (4) is set in flags.
     */
    public boolean isBookable()
    {
        return (flags & FLAG_RTM_AVAILABLE) != 0;
    }

    public boolean isBooked() { return booked_order_nr != null; }
}
