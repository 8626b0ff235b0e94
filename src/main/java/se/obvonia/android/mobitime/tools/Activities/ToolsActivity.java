package se.obvonia.android.mobitime.tools.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.tools.Adapters.ToolsAdapter;
import se.obvonia.customui.listdata.IconTextData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listrows.RowType;

public class ToolsActivity extends ActivityX {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
		ButterKnife.bind(this);
		setToolbarTitle(getString(R.string.tr_16_596));

		final List<ListData> list = new ArrayList<ListData>();
		list.add(new IconTextData(RowType.ROW_ICON_TEXT, R.drawable.ic_about, getString(R.string.tr_16_595), AboutActivity.class));
		list.add(new IconTextData(RowType.ROW_ICON_TEXT, R.drawable.ic_globe, getString(R.string.tr_16_33), NetworkStatsActivity.class));
		list.add(new IconTextData(RowType.ROW_ICON_TEXT, R.drawable.ic_tickets, getString(R.string.tr_16_31), TicketLogActivity.class));
		list.add(new IconTextData(RowType.ROW_ICON_TEXT, R.drawable.ic_about, getString(R.string.tr_16_841), PersonalInformationActivity.class));

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(new ToolsAdapter(this, list, getRegionID()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ToolsActivity.this, (Class<?>) list.get(position).tag);
				intent.putExtra("key_region_id", getRegionID());
				intent.putExtra("key_region", getRegion());
				if (list.get(position).tag == PersonalInformationActivity.class)
					intent = getPersonalInformationIntent();
				startActivityOverride(intent);
			}
		});
	}

	private Intent getPersonalInformationIntent() {
		GDPRResourceAgreement gdprResourceAgreement = GDPRResourceAgreement.instanceAndLoadAgreements();
		Vector<ResourceAgreement> agreed = new Vector<>();
		for (ResourceAgreement resourceAgreement : gdprResourceAgreement.getResourceAgreements())
			if (resourceAgreement.agreement != null)
				agreed.add(resourceAgreement);
		return PersonalInformationActivity.getIntent(this, gdprResourceAgreement, agreed, getRegion(), null,
				agreed.isEmpty() ? PersonalInformationActivity.PI_STATE.ANONYMOUS : PersonalInformationActivity.PI_STATE.KNOWN, true);
	}
}
