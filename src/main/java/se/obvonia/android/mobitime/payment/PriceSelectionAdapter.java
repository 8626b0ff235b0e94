/*
 * Adapter over the cart's price array that draws one row per price with its quantity, label and
 * increase/decrease buttons. A button click changes the cart, updates that row's number and then
 * calls onPriceChanged. onPriceChanged invalidates the list so every row is rebuilt, and reports
 * the new total amount and count to the callback.
 */
package se.obvonia.android.mobitime.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;

public class PriceSelectionAdapter extends ArrayAdapter<JourneyPrice>
{
	public interface IOnPriceChanged
	{
		void onPriceChanged(String amount, int totalCount);
	}
	
	private JourneyPriceCart cart;

	private IOnPriceChanged callback;

	private int maxTicketCount;

	private Context context;

	private int layout;

	public PriceSelectionAdapter(Context context, JourneyPriceCart cart, IOnPriceChanged iOnPriceChanged, int maxTicketCount, int layout)
	{
		// Rows come from the cart's price array, so the row count follows its length. getView
		// inflates `layout` itself, so the base layout id passed here is not used for rows.
		super(context, android.R.layout.simple_list_item_1, cart.prices);
		this.context = context;
		this.cart = cart;
		this.maxTicketCount = maxTicketCount;
		this.callback = iOnPriceChanged;
		this.layout = layout;
	}

	/**
	 * Clears the cart, seeds it with setQuantity(0, 1), and reports the resulting totals so the
	 * display matches the reset cart.
	 */
	public void onMinTicketsError()
	{
		cart.clear();
		cart.setQuantity(0, 1);
		onPriceChanged();
	}

	public class ViewHolder
	{
		public final TextView tvNumber;
		public final TextView tvDesc;
		public final View btnDecrease;
		public final View btnIncrease;

		public ViewHolder(View v)
		{
			tvNumber = (TextView) v.findViewById(R.id.tvNumber);
			tvDesc = (TextView) v.findViewById(R.id.tvDesc);
			btnDecrease = v.findViewById(R.id.btnDecrease);
			btnIncrease = v.findViewById(R.id.btnIncrease);
		}

	}

	public class WizardViewHolder
	{
		public final TextView tvNumber;
		public final TextView tvDesc;
		public final ImageView imageView;
		public final View btnDecrease;
		public final View btnIncrease;

		public WizardViewHolder(View v)
		{
			imageView = v.findViewById(R.id.imageView);
			tvNumber = (TextView) v.findViewById(R.id.tvNumber);
			tvDesc = (TextView) v.findViewById(R.id.tvDesc);
			btnDecrease = v.findViewById(R.id.btnDecrease);
			btnIncrease = v.findViewById(R.id.btnIncrease);
		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final TextView tvNumber;
		final TextView tvDesc;
		final View btnDecrease;
		final View btnIncrease;
		Object tag = null;
		
		
		if(convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
			// The holder type follows the layout id. Any layout other than row_price_accumulator
			// gets a WizardViewHolder, so such a layout must contain the ids that holder looks up.
			if(layout == R.layout.row_price_accumulator)
			{
				tag = new PriceSelectionAdapter.ViewHolder(convertView);
			}
			else
			{
				tag = new PriceSelectionAdapter.WizardViewHolder(convertView);
			}
			convertView.setTag(tag);
		}
		else
		{
			// Recycled rows carry their holder in the tag, so lookups happen once per inflated
			// view.
			tag = convertView.getTag();
		}
				
		JourneyPrice jp = cart.prices[position];
		
		// Both holders expose the same four views; only the holder type differs.
		if(tag instanceof ViewHolder)
		{
			final ViewHolder viewHolder = (ViewHolder) tag;

			tvNumber = viewHolder.tvNumber;
			tvDesc = viewHolder.tvDesc;
			btnIncrease = viewHolder.btnIncrease;
			btnDecrease = viewHolder.btnDecrease;
		}
		else
		{
			final WizardViewHolder viewHolder = (WizardViewHolder) tag;
			tvNumber = viewHolder.tvNumber;
			tvDesc = viewHolder.tvDesc;
			btnIncrease = viewHolder.btnIncrease;
			btnDecrease = viewHolder.btnDecrease;
		}

		final TextView tvNumber1 = tvNumber;
		String text = getNumberText(tvNumber1.getContext(), false, cart.getQuantity(position));
		tvNumber1.setText(text);
		tvDesc.setText(jp.toString());
				
		// Listeners are set again on every bind because recycled rows may have shown another
		// position; each click uses the position captured for this bind.
		btnIncrease.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cart.increase(position);
				tvNumber1.setText(getNumberText(tvNumber1.getContext(), false, cart.getQuantity(position)));
				// After an increase the quantity is at least one, so decrease becomes possible.
				// The increase button's own state is recomputed when onPriceChanged rebuilds the
				// rows.
				btnDecrease.setEnabled(true);
				onPriceChanged();
			}
		});
		
		// Increase is enabled only when the cart allows this price under maxTicketCount; decrease
		// only when this price has a quantity above zero.
		btnIncrease.setEnabled(cart.canPriceBeSelected(position, maxTicketCount));
		btnDecrease.setEnabled(cart.getQuantity(position) > 0);
		btnDecrease.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cart.decrease(position);
				v.setEnabled(cart.getQuantity(position) > 0);
				tvNumber1.setText(getNumberText(tvNumber1.getContext(), false, cart.getQuantity(position)));
				onPriceChanged();
			}
		});
				
		return convertView;
	}

	/**
	 * Quantity 3 gives "3". With the flag set, the tr_16_703 string and a space come first.
	 */
	public static String getNumberText(Context context, boolean numberOfTicketsPreText, int quantity)
	{
		StringBuilder sb = new StringBuilder();
		
		if(numberOfTicketsPreText)
		{
			sb.append(context.getString(R.string.tr_16_703)).append(" ");
		}
		
		sb.append(quantity);
		return sb.toString();
	}

	public static String getAmount(JourneyPriceCart cart)
	{
		StringBuilder sb = new StringBuilder();
		// Formatted total price, a space, then the cart's currency code.
		sb.append(JourneyPrice.amountToText(cart.getTotalPrice())).append(' ').append(cart.getCurrency());
		return sb.toString();
	}
	
	private void onPriceChanged()
	{
		// Invalidating rebuilds every row, so each row's button states reflect the new totals, not
		// only the row that was clicked.
		notifyDataSetInvalidated();
		if(callback != null)
		{
			callback.onPriceChanged(getAmount(cart), cart.getTotalCount());
		}
	}
}
