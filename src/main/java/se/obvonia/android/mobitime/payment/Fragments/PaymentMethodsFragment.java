/*
 * Lists the payment options from StoreInformation in two sections. Registered methods get one row
 * each, with a masked number and an optional expiry date; new methods are laid out two per table
 * row. Both sections are built once in onCreateView after view binding, and each section is hidden
 * when its list is null or empty. Taps on either kind are reported to the host through
 * IPMF2Listener. A long press on a registered method offers a remove menu that drops the row,
 * deletes the method from storeInformation's list and notifies the listener.
 */
package se.obvonia.android.mobitime.payment.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.legacy.widget.Space;

import butterknife.BindView;
import butterknife.ButterKnife;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.customui.FallbackImageView;

public class PaymentMethodsFragment extends PaymentBaseFragment {

	@BindView(R.id.mainContentsRegRoot)
	protected View cardRootReg;

	@BindView(R.id.mainContentsRPMRoot)
	protected LinearLayout mainContentsLayoutReg;

	@BindView(R.id.mainContentsNewRoot)
	protected LinearLayout mainContentsLayoutNew;

	@BindView(R.id.ticketHeader)
	protected View ticketHeader;

	/**
	 * Stays null when the host does not implement IPMF2Listener; taps and removals are then not
	 * reported.
	 */
	private IPMF2Listener listener;

	@Override
	protected void onHandleFragmentAttatch(Context context) {
		super.onHandleFragmentAttatch(context);
		try {
			listener = (IPMF2Listener) context;
		} catch (ClassCastException ignored) {}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.pay_main_2, container, false);
		// Binding must happen before initLayout, which reads every bound field.
		ButterKnife.bind(this, root);

		initLayout(inflater);

		return root;
	}

	private void initLayout(LayoutInflater inflater) {
		if (storeInformation.isRegister)
		{
			ticketHeader.setVisibility(View.GONE);
		}
		else
		{
			setTicketHeaderData(inflater.getContext(), ticketHeader, storeInformation);
		}

		if (storeInformation.registeredPaymentMethodList != null && storeInformation.registeredPaymentMethodList.size() > 0)
		{
			cardRootReg.setVisibility(View.VISIBLE);

			// Registered rows go into an inner group that is emptied first, so building the layout
			// again does not duplicate rows.
			final ViewGroup childGroup = mainContentsLayoutReg.findViewById(R.id.mainContentsReg);
			childGroup.removeAllViews();
			for (final RegisteredPaymentMethod rpm : storeInformation.registeredPaymentMethodList)
			{
				final View row = inflater.inflate(R.layout.row_paymentmethod, childGroup, false);
				FallbackImageView imageView = row.findViewById(R.id.imageView);
				TextView code = row.findViewById(R.id.tvCode);
				TextView expires = row.findViewById(R.id.tvExpires);

				// Region-specific methods load their icon for this fragment's region; all others
				// pass -1.
				int region = rpm.isRegionSpecific() ? this.region : -1;

				imageView.setResource(region, rpm.getResourceName(), rpm.getIconResourceID());

				// The issuer serves as the accessibility description for both the icon and the
				// masked number.
				String description = rpm.pci.issuer;
				imageView.setContentDescription(description);
				code.setContentDescription(description);

				code.setText(rpm.pci.maskedPan);
				// The expiry line is hidden for methods that have no expiry date.
				if (rpm.pci.expiryDate != null)
				{
					expires.setVisibility(View.VISIBLE);
					expires.setText(rpm.pci.expiryDate);
				}
				else
				{
					expires.setVisibility(View.GONE);
				}

				row.setTag(rpm);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.onPaymentMethodSelected(rpm);
					}
				});

				row.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// A method whose id is 6 gets no menu. Returning false leaves the long
						// press unconsumed.
						if (rpm.id == 6)
							return false;

						// The popup uses the dialog theme for this fragment's region.
						Context context = new ContextThemeWrapper(view.getContext(), ActivityX.getDialogThemeID(PaymentMethodsFragment.this.region));
						PopupMenu popupMenu = new PopupMenu(context, view);
						CompatHelper.inflateMenu(popupMenu, R.menu.menu_remove);

						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								int itemID = item.getItemId();
								if (itemID == R.id.menu_remove)
								{
									// Removes the row first, then the method from the shared store
									// list, then notifies the listener, so the listener already
									// sees the list without it.
									childGroup.removeView(row);
									// The index comes from the same list the rows were built from,
									// so the removal also changes storeInformation for anything
									// that reads it later.
									int index = storeInformation.registeredPaymentMethodList.indexOf(rpm);
									storeInformation.registeredPaymentMethodList.remove(index);


									if (listener != null)
										listener.onPaymentMethodDeleted(rpm);

									// Hides the whole registered-methods card once its last row is
									// gone.
									if (childGroup.getChildCount() == 0)
									{
										cardRootReg.setVisibility(View.GONE);
									}
								}
								return false;
							}
						});

						popupMenu.show();

						// Returning true consumes the long press, so no click fires after the menu
						// opens.
						return true;
					}
				});

				childGroup.addView(row);
			}
		}
		else
		{
			cardRootReg.setVisibility(View.GONE);
		}

		if (storeInformation.paymentMethodList != null && storeInformation.paymentMethodList.size() > 0)
		{
			mainContentsLayoutNew.setVisibility(View.VISIBLE);

			final TableLayout childTable = mainContentsLayoutNew.findViewById(R.id.mainContentsNew);
			childTable.removeAllViews();
			// New methods are paired into TableRows of two; this row collects the current pair.
			TableRow tableRow = new TableRow(CompatHelper.getContext(this));

			// Half of the gap between the two cells; each cell puts it on its inner side.
			int padding = DrawUtils.getImageSize(4);

			for (final PaymentMethod pm : storeInformation.paymentMethodList)
			{
				// Inflating against tableRow gives the row TableRow.LayoutParams, which the cast
				// below depends on, without attaching it yet.
				final View row = inflater.inflate(R.layout.row_paymentmethod, tableRow, false);
				FallbackImageView imageView = row.findViewById(R.id.imageView);
				TextView code = row.findViewById(R.id.tvCode);
				TextView expires = row.findViewById(R.id.tvExpires);

				expires.setVisibility(View.GONE);

				// New methods always load their icon for the fragment's region and also pass their
				// name.
				imageView.setResource(region, pm.getResourceName(), pm.name, pm.getIconResourceID());
				code.setText(pm.name);
				code.setContentDescription(pm.name);
				row.setContentDescription(pm.name);

				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.onPaymentMethodSelected(pm);
					}
				});

				// Letting parent add instead to preserve layoutparams.
				TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) row.getLayoutParams();
				// Weight 1 with zero width splits the table row evenly between its cells.
				layoutParams.weight = 1;
				layoutParams.width = 0;

                // The first cell pads on its right and the second on its left, so the space
                // between them is twice padding.
                if (tableRow.getChildCount() == 0)
                    layoutParams.rightMargin = padding;
                else
                	layoutParams.leftMargin = padding;

				tableRow.addView(row);

				// Each full pair is committed and a fresh row started; for example, five methods
				// give rows of 2, 2 and 1.
				if (tableRow.getChildCount() == 2)
				{
					childTable.addView(tableRow);
					tableRow = new TableRow(CompatHelper.getContext(this));
				}
			}

			// A leftover row exists only when the number of methods is odd.
			if (tableRow.getChildCount() > 0)
			{
				// A lone cell gets a weighted Space with the same left margin a second cell would
				// have, so it keeps half the width instead of stretching across the row.
				boolean singleView = tableRow.getChildCount() % 2 != 0;
				if (singleView)
				{
					Space space = new Space(CompatHelper.getContext(this));
					final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
					layoutParams.leftMargin = padding;
					tableRow.addView(space, layoutParams);
				}

				childTable.addView(tableRow);
			}
		}
		else
		{
			mainContentsLayoutNew.setVisibility(View.GONE);
		}

	}


	/**
	 * Host callbacks for choosing a method and for deleting a registered one.
	 */
	public interface IPMF2Listener {
		void onPaymentMethodSelected(PaymentMethod pm);
		void onPaymentMethodDeleted(RegisteredPaymentMethod registeredPaymentMethod);
	}
}
