/*
 * Shows network traffic counters kept by XConnector as a list in two sections, one read from
 * XConnector.stats and one from XConnector.allstats. Each section has a divider heading and four
 * two-text rows: entries 2 and 1 formatted as byte amounts, their sum, and entry 0 as a plain
 * number. The rows are built once in onCreate, so the figures are a snapshot and do not refresh
 * while the screen stays open.
 */
package se.obvonia.android.mobitime.tools.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ListView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.tools.Adapters.ToolsAdapter;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.util.StringUtils;

public class NetworkStatsActivity extends ActivityX{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
        ButterKnife.bind(this);
        setToolbarTitle(getString(R.string.tr_16_33));

        // Insertion order in this list is the display order; both sections use the same four row
        // labels.
        List<ListData> list = new ArrayList<ListData>();

		list.add(new DividerData(RowType.ROW_DIVIDER,
								new String[]{getString(R.string.tr_16_198)},
								Color.BLACK, XPaint.textSize));
		list.add(new TextData(RowType.ROW_DOUBLE_TEXT, new String[]{
										getString(R.string.tr_16_220), 
										StringUtils.bytesToText(XConnector.stats[2]) 
										},true));
		list.add(new TextData(RowType.ROW_DOUBLE_TEXT, new String[]{
										getString(R.string.tr_16_221), 
										StringUtils.bytesToText(XConnector.stats[1]) 
										},true));	
		// The sum is computed here rather than read from a counter; for example 1500 and 500 give
		// 2000 before byte formatting.
		list.add(new TextData(RowType.ROW_DOUBLE_TEXT, new String[]{
										getString(R.string.tr_16_222), 
										StringUtils.bytesToText(XConnector.stats[2] + XConnector.stats[1]) 
										},true));
		list.add(new TextData(RowType.ROW_DOUBLE_TEXT, new String[]{
										getString(R.string.tr_16_223), 
										StringUtils.toString(XConnector.stats[0], 0) 
										},true));
			
		// The second section repeats the first layout exactly, reading the allstats array instead.
		list.add(new DividerData(RowType.ROW_DIVIDER,
								new String[]{getString(R.string.tr_16_199)},
								Color.BLACK, XPaint.textSize));
		list.add(new TextData(RowType.ROW_DOUBLE_TEXT, new String[]{
										getString(R.string.tr_16_220), 
										StringUtils.bytesToText(XConnector.allstats[2]) 
										},true));
		list.add(new TextData(RowType.ROW_DOUBLE_TEXT, new String[]{
										getString(R.string.tr_16_221), 
										StringUtils.bytesToText(XConnector.allstats[1]) 
										},true));	
		list.add(new TextData(RowType.ROW_DOUBLE_TEXT, new String[]{
										getString(R.string.tr_16_222), 
										StringUtils.bytesToText(XConnector.allstats[2] + XConnector.allstats[1]) 
										},true));
		list.add(new TextData(RowType.ROW_DOUBLE_TEXT, new String[]{
										getString(R.string.tr_16_223), 
										StringUtils.toString(XConnector.allstats[0], 0) 
										},true));
		
		// The region id is passed on to the adapter along with the rows.
		ToolsAdapter yoAdapter = new ToolsAdapter(this, list, getRegionID());
    	ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(yoAdapter);
	}
}
