package se.obvonia.android.mobitime.changeregion.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.tools.Adapters.ToolsAdapter;
import se.obvonia.customui.listdata.IconTextData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listrows.RowType;

public class SwitchRegionActivity extends ActivityX {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
		ButterKnife.bind(this);
		setToolbarTitle(getString(R.string.tr_16_538));

		final boolean reload = getIntent().getBooleanExtra("key_reload", false);
		startThreadWithRunnable(new Runnable() {
			public void run() {
				if (reload) {
					try {
						AppProperties.instance().load();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				final List<Region> regions = Region.getRegions(MobiTimeDBOpenHelper.getInstance());
				runOnUiThread(new Runnable() {
					public void run() {
						createAndSetAdapter(regions);
						stopLoadingAnimation();
					}
				});
			}
		}, true);
	}

	private void createAndSetAdapter(List<Region> regions) {
		final List<ListData> list = new ArrayList<ListData>();
		for (Region region : regions) {
			list.add(new IconTextData(RowType.ROW_ICON_TEXT, R.drawable.ic_changeregion, region.name, region));
		}
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(new ToolsAdapter(this, list, getRegionID()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRegionSelected((Region) list.get(position).tag);
			}
		});
	}

	private void onRegionSelected(Region region) {
		changeRegion(region);
		navigateSplash();
	}
}
