package se.obvonia.customui.headerlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * List adapter of rows grouped in sections. Each section may start with a header view, which
 * {@link HeaderListView} also keeps pinned at the top of the list while the section is scrolled.
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private static final int VIEW_TYPE_ROW = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract Object getRowItem(int section, int row);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public boolean hasSectionHeaderView(int section) {
        return false;
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    public Object getSectionHeaderItem(int section) {
        return null;
    }

    /**
     * Called when a row (not a header) is clicked.
     */
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
    }

    /**
     * The section of a list position.
     */
    public int getSection(int position) {
        return locate(position)[0];
    }

    /**
     * @return {section, row}, row -1 for the section's header
     */
    private int[] locate(int position) {
        for (int section = 0, n = numberOfSections(); section < n; section++) {
            if (hasSectionHeaderView(section)) {
                if (position == 0) {
                    return new int[]{section, -1};
                }
                position--;
            }
            int rows = numberOfRows(section);
            if (position < rows) {
                return new int[]{section, position};
            }
            position -= rows;
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0, n = numberOfSections(); section < n; section++) {
            count += numberOfRows(section) + (hasSectionHeaderView(section) ? 1 : 0);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] location = locate(position);
        return location[1] == -1 ? getSectionHeaderItem(location[0]) : getRowItem(location[0], location[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] location = locate(position);
        if (location[1] == -1) {
            return getSectionHeaderView(location[0], convertView, parent);
        }
        return getRowView(location[0], location[1], convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] == -1 ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return locate(position)[1] != -1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] location = locate(position);
        if (location[1] != -1) {
            onRowItemClick(parent, view, location[0], location[1], id);
        }
    }
}
