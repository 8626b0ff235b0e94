/*
 * Wraps one row of a list as a row type plus an arbitrary data object, with an optional row color
 * that defaults to 0.
 */
package se.obvonia.android.mobitime.util.datamodels;

import se.obvonia.util.XUtils;

public class RecyclerRow {
    public Object data;
    public int type;
    public int rowColor;

    public RecyclerRow(int type, Object data) {
        this.data = data;
        this.type = type;
        this.rowColor = 0;
    }

    /**
     * Use this constructor to set a rowColor other than 0.
     */
    public RecyclerRow(int type, Object data, int rowColor) {
        this.data = data;
        this.type = type;
        this.rowColor = rowColor;
    }


    /**
     * Two rows are equal when their types match and XUtils.equals accepts their data objects;
     * rowColor plays no part, so rows differing only in color compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof RecyclerRow) {
            RecyclerRow tmp = (RecyclerRow) o;

            if (type != tmp.type) {
                return false;
            }

            if (!XUtils.equals(data, tmp.data)) {
                return false;
            }

            return true;
        }

        return false;
    }
}
