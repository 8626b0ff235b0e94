/*
 * Maps RecyclerView positions to payment-method row types, with an optional header view at
 * position 0 ahead of the rows. When a header is present, every row position shifts by one, so
 * getItemViewType and getItemCount both branch on whether headerView is null. The adapter holds
 * the RecyclerRow list it was given and a listener that can remove a registered payment method or
 * use a payment method. There are three view-type codes: TYPE_HEADER, TYPE_RPM and TYPE_PM.
 */
package se.obvonia.android.mobitime.payment.Adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.customui.FallbackImageView;

public class PaymentMethodsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Row types come straight from RecyclerRow.type and share this number space with TYPE_HEADER.
	 */
	public final static int TYPE_HEADER = 0;
	public final static int TYPE_RPM = 1;
	public final static int TYPE_PM = 2;
                         
	/**
	 * Held by reference, so changes to the caller's list show up in the count and the types.
	 */
	private final List<RecyclerRow> rows;
	private final View headerView;
	private int region;
	private List<Region> regions;
	private IPaymentMethodsListListener listener;

	public PaymentMethodsAdapter(@NonNull List<RecyclerRow> rows, View headerView, int region, IPaymentMethodsListListener listener) {
		this.rows = rows;
		this.region = region;
		this.headerView = headerView;
		this.regions = regions;
		this.listener = listener;
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

		throw new RuntimeException("There is no viewType mathing the type: " + viewType);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

	}

	@Override
	public int getItemViewType(int position) {
		// With a header, position 0 is the header and position n reads rows.get(n - 1); for
		// example, position 3 reads rows[2].
		if (headerView != null)
		{
			if (isPositionHeader(position))
				return TYPE_HEADER;
			return rows.get(position - 1).type;
		}
		else
		{
			return rows.get(position).type;
		}
	}

	@Override
	public int getItemCount() {
		// The header adds one item, and a null rows list counts as empty. With a header and null
		// rows the count is 1; without a header it is 0.
		int extras = headerView != null ? 1 : 0;
		return rows != null ? rows.size() + extras : extras;
	}

	private int numExtras() {
		return headerView != null ? 1 : 0;
	}

	private boolean isPositionHeader(int position) {
		return position == 0;
	}

	/**
	 * Holder for a two-line row with an image and a background view, each looked up once when the
	 * holder is built.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {
		public final View root;
		public final FallbackImageView imageView;
		public final TextView textView1;
		public final TextView textView2;
		public final View background;


		public ViewHolder(View root) {
			super(root);
			this.root = root;

			textView1 = root.findViewById(R.id.textView1);
			textView2 = root.findViewById(R.id.textView2);
			imageView = root.findViewById(R.id.fallbackImageView1);
			background = root.findViewById(R.id.background);
		}
	}

	/**
	 * Holder for a single-line payment method row with an icon.
	 */
	private class ViewHolderPM extends RecyclerView.ViewHolder {
		public final View root;
		public final FallbackImageView imageView;
		public final TextView textView;


		public ViewHolderPM(View root) {
			super(root);
			this.root = root;

			textView = root.findViewById(R.id.textView1);
			imageView = root.findViewById(R.id.imageView);
		}
	}

	/**
	 * The header holder only wraps the supplied header view.
	 */
	private class ViewHolderHeader extends RecyclerView.ViewHolder {
		private final View view;

		public ViewHolderHeader(View view) {
			super(view);
			this.view = view;
		}
	}

	/**
	 * Callbacks for removing a registered method or choosing a payment method.
	 */
	public interface IPaymentMethodsListListener {
		void onRemovePaymentMethod(RegisteredPaymentMethod rpm);
		void onUsePaymentMethod(PaymentMethod pm);
	}
}
