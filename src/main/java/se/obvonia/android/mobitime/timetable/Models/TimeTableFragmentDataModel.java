/*
 * Pairs the region list with the timetable reference list. The no-argument constructor starts both
 * lists empty, while the other constructor stores the given lists as passed, null included.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.changeregion.Models.Region;

public class TimeTableFragmentDataModel {
    public List<Region> regions;
    public List<TimetableReference> references;

    public TimeTableFragmentDataModel(){
        regions = new ArrayList<>();
        references = new ArrayList<>();
    }

    public TimeTableFragmentDataModel(List<Region> regions, List<TimetableReference> references) {
        this.regions = regions;
        this.references = references;
    }
}
