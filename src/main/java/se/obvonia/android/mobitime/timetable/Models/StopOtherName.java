/*
 * Plain holder pairing a label text with a flag for a background.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

public class StopOtherName implements Serializable {
    private static final long serialVersionUID = 1738930823007884944L;

    public String label;
    public boolean hasBackground;
}
