package se.obvonia.android.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopRow;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopTime;

public class Sorter {
    private static Sorter instance;

    public static synchronized Sorter getInstance() {
        if (instance == null) {
            instance = new Sorter();
        }
        return instance;
    }

    /**
     * Keeps one item of each group of equal items (compare == 0): the last one in the list.
     * The kept items stay in their order.
     */
    public static <T> List<T> toSingleItemListFromReverse(List<T> list, Comparator<Object> comparator) {
        List<T> result = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            T item = list.get(i);
            boolean found = false;
            for (T kept : result) {
                if (comparator.compare(item, kept) == 0) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                result.add(0, item);
            }
        }
        return result;
    }

    /**
     * Merges the rows of the same hour, orders the rows by the hour's place in the timetable's day
     * (which starts at its day limit) and the times of each row by minute.
     */
    public StopRow[] sortStopTimeRows(StopRow[] rows, final Timetable timetable) {
        if (rows == null) {
            return null;
        }
        TreeMap<Integer, List<StopTime>> hours = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer hour1, Integer hour2) {
                int c = timetable.getComparableMinutes(hour1 * 60) - timetable.getComparableMinutes(hour2 * 60);
                return c != 0 ? c : hour1 - hour2;
            }
        });
        for (StopRow row : rows) {
            List<StopTime> times = hours.get((int) row.hour);
            if (times == null) {
                times = new ArrayList<>();
                hours.put((int) row.hour, times);
            }
            times.addAll(Arrays.asList(row.times));
        }
        StopRow[] result = new StopRow[hours.size()];
        int i = 0;
        for (Integer hour : hours.keySet()) {
            List<StopTime> times = hours.get(hour);
            StopRow row = new StopRow();
            row.hour = hour.byteValue();
            row.times = times.toArray(new StopTime[times.size()]);
            Arrays.sort(row.times, new StopTime.StopTimeComparator());
            result[i++] = row;
        }
        return result;
    }
}
