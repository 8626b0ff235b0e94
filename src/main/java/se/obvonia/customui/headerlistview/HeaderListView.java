package se.obvonia.customui.headerlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A ListView for a {@link SectionAdapter} that keeps the header of the topmost section pinned above the list.
 */
public class HeaderListView extends FrameLayout implements AbsListView.OnScrollListener {
    private ListView listView;
    private FrameLayout header;
    private SectionAdapter adapter;
    private int headerSection = -1;
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            headerSection = -1;
            showSectionHeader();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HeaderListView(Context context) {
        super(context);
        init(context);
    }

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        listView = new ListView(context);
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        header = new FrameLayout(context);
        header.setVisibility(View.GONE);
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setOnScrollListener(this);
    }

    public ListView getListView() {
        return listView;
    }

    public void setAdapter(SectionAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        headerSection = -1;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        showSectionHeader();
    }

    public int getHeaderHeight() {
        return header.getVisibility() == View.VISIBLE ? header.getHeight() : 0;
    }

    /**
     * Pins the header of the section at the top of the list.
     */
    public void showSectionHeader() {
        if (adapter == null || adapter.getCount() == 0) {
            header.setVisibility(View.GONE);
            return;
        }
        int section = adapter.getSection(Math.min(listView.getFirstVisiblePosition(), adapter.getCount() - 1));
        if (!adapter.hasSectionHeaderView(section)) {
            header.setVisibility(View.GONE);
            headerSection = -1;
            return;
        }
        if (section != headerSection) {
            View convertView = header.getChildCount() > 0 ? header.getChildAt(0) : null;
            View view = adapter.getSectionHeaderView(section, convertView, header);
            if (view != convertView) {
                header.removeAllViews();
                header.addView(view);
            }
            headerSection = section;
        }
        header.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        showSectionHeader();
    }
}
