/*
 * Lists stored ticket log entries: the database query runs inside a Runnable handed to
 * startThreadWithRunnable, and its result is passed back to the UI thread, where the list adapter
 * is built and the loading animation is stopped.
 */
package se.obvonia.android.mobitime.tools.Activities;

import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import butterknife.ButterKnife;

import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.tools.Adapters.TicketLogAdapter;
import se.obvonia.android.mobitime.tools.Models.TicketLog;
import se.obvonia.customui.listAdapters.Simple_Text_Adapter;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listrows.RowType;

public class TicketLogActivity extends ActivityX {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
        ButterKnife.bind(this);
        setToolbarTitle(getString(R.string.tr_16_31));

        fetchData();
	}

    private void fetchData(){
		startThreadWithRunnable(new Runnable() {
            public void run() {
            	final List<TicketLog> logs = TicketLog.getTicketLogs(MobiTimeDBOpenHelper.getInstance());
        		
            	// Android views may only be touched on the UI thread, so building and setting the
            	// adapter is posted back with runOnUiThread.
            	runOnUiThread(new Runnable(){
						public void run() {
							createAndSetAdapter(logs);
							stopLoadingAnimation();
						}
            		});
            }
        }, true);
	}
	
	private void createAndSetAdapter(List<TicketLog> tLogs){
		ListAdapter adapter = null;
		ListView listView = (ListView)findViewById(android.R.id.list);
		// An empty result shows a single plain text row instead of the ticket adapter; the list
		// must not be null because size() is called on it.
		if(tLogs.size() > 0)
			adapter = new TicketLogAdapter(this, tLogs);
		else{
				TextData noTickets = new TextData(RowType.ROW_SIMPLE_TEXT, new String[] {getString(R.string.tr_16_430)});
				adapter = new Simple_Text_Adapter(this, new TextData[]{noTickets});
		}
		listView.setAdapter(adapter);
	}
}
