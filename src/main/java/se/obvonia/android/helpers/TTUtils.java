package se.obvonia.android.helpers;

import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.timetable.Models.Stop;
import se.obvonia.android.mobitime.timetable.Models.TimeTablePreferences;
import se.obvonia.android.mobitime.timetable.Models.Timetable;

/**
 * Timetable helpers. Low floor notes (wheelchair) are drawn as an icon, so in note texts they are marked with
 * {@link #WHEEL_CHAIR} instead of their id.
 */
public class TTUtils {
    public static final String WHEEL_CHAIR = "\u267F";

    public static boolean containsWheelChair(Note note) {
        return note != null && note.type == Note.TYPE_LOW_FLOOR;
    }

    public static boolean containsWheelChair(String notes) {
        return notes != null && notes.contains(WHEEL_CHAIR);
    }

    public static String removeWheelChairFrom(String notes) {
        if (notes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String id : notes.split(",")) {
            if (!id.equals(WHEEL_CHAIR)) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(id);
            }
        }
        return sb.toString();
    }

    /**
     * The ids of the line notes and stop notes set in the masks, separated by commas.
     */
    public static String getNotesAsText(int notesMask, int stopNotesMask, Note[] notes, Stop stop) {
        StringBuilder sb = new StringBuilder();
        appendNotes(sb, notesMask, notes);
        if (stop != null) {
            appendNotes(sb, stopNotesMask, stop.notes);
        }
        return sb.toString();
    }

    private static void appendNotes(StringBuilder sb, int mask, Note[] notes) {
        if (notes == null) {
            return;
        }
        for (int i = 0; i < notes.length && i < 32; i++) {
            if ((mask & (1 << i)) != 0) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(containsWheelChair(notes[i]) ? WHEEL_CHAIR : notes[i].id);
            }
        }
    }

    /**
     * Puts the notes set in the mask into result from index count.
     * @return the new count
     */
    public static int fillNotes(Note[] result, int count, int mask, Note[] notes) {
        if (notes != null) {
            for (int i = 0; i < notes.length && i < 32 && count < result.length; i++) {
                if ((mask & (1 << i)) != 0) {
                    result[count++] = notes[i];
                }
            }
        }
        return count;
    }

    /**
     * Makes room for a scroll position (start stop) for each day type of each direction.
     * @return true if the preferences were changed and need to be saved
     */
    public static boolean createScrollSize(TimeTablePreferences preferences, Timetable timetable) {
        int size = 0;
        for (Direction direction : timetable.directions) {
            if (direction == null || direction.daytypes == null) {
                break;
            }
            size += direction.daytypes.length;
        }
        if (preferences.scroll == null || preferences.scroll.length != size) {
            preferences.scroll = new byte[size];
            return true;
        }
        return false;
    }
}
