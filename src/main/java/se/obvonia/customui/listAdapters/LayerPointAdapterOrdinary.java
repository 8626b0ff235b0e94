/*
 * Lists LayerPoint entries by name and sends taps to an OnItemClick callback supplied by the
 * caller. Tapping a row reports the point through onItemClick, and tapping its image reports it
 * through onZoomToSA. Rows are inflated from sa_cluster_item_row and reuse a Holder kept in the
 * view tag. The same array backs both the base ArrayAdapter and this class's own lookups.
 */
package se.obvonia.customui.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.customui.TintableImageView;

public class LayerPointAdapterOrdinary extends ArrayAdapter<LayerPoint>
{
	public interface OnItemClick
	{
		void onItemClick(LayerPoint lp);

		void onZoomToSA(LayerPoint lp);
	}

	private final OnItemClick callback;
	private final Context context;
	private final LayerPoint[] layerPoints;

	public LayerPointAdapterOrdinary(Context context, LayerPoint[] layerPoints, OnItemClick callback)
	{
		// The base layout id is never used for drawing, since getView is overridden; the array is
		// passed so the base class's count and items match layerPoints.
		super(context, android.R.layout.simple_list_item_1, layerPoints);

		this.callback = callback;
		this.context = context;
		this.layerPoints = layerPoints;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.sa_cluster_item_row, null);
			holder = new Holder(convertView);

			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		// Position indexes layerPoints, the same array the base adapter counts, so it stays in
		// range.
		final LayerPoint lp = layerPoints[position];
		holder.textView.setText(lp.name);

		// Both listeners are replaced on every bind; a recycled view would otherwise still report
		// the LayerPoint of the row it last showed.
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				callback.onItemClick(lp);
				return;
			}
		});

		// Giving the image its own click listener lets a tap on it go to onZoomToSA while the rest
		// of the row goes to onItemClick.
		holder.imageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				callback.onZoomToSA(lp);
				return;
			}

		});

		return convertView;
	}

	private static class Holder
	{
		private final TextView textView;
		private final TintableImageView imageButton;

		public Holder(View convertView)
		{
			textView = (TextView) convertView.findViewById(R.id.textView1);
			imageButton = (TintableImageView) convertView.findViewById(R.id.imageView1);
		}
	}
}
