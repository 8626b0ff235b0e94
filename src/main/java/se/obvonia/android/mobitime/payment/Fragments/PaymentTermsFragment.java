/*
 * Downloads the purchase terms for a region and shows them with an accept button. onCreateView
 * shows a progress dialog and starts a FetchResourceTask for buyterms.txt. The task uses process
 * to turn the bytes into a string and then calls onSuccess or onError. On success the text and the
 * button become visible, and accepting hands the payment method from the arguments to the host. On
 * error a message is shown and the host is told; detaching clears the host and cancels the task.
 */
package se.obvonia.android.mobitime.payment.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.util.ByteArrayInput;

public class PaymentTermsFragment extends XFragment implements FetchResourceTask.IOnDownloaded, FetchResourceTask.IOnPreProcess {

	public static final String TAG = "PaymentTermsFragment";

	public static final String RESOURCE = "buyterms.txt";

	@BindView(R.id.termsTextView)
	protected TextView textView;

	@BindView(R.id.acceptButton)
	protected Button acceptButton;

	/**
	 * Stays null when the host does not implement IOnAccept, in which case accept taps and errors
	 * are not reported.
	 */
	private IOnAccept onAccept;
	private ProgressDialog dialog;

	private FetchResourceTask task;

	@Override
	protected void onHandleFragmentAttatch(Context context) {
		super.onHandleFragmentAttatch(context);
		try {
			onAccept = (IOnAccept) context;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.onAccept = null;

		// The running download is cancelled when the fragment leaves its host.
		if (task != null)
			task.cancel(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.pay_terms, container, false);
		ButterKnife.bind(this, root);

		// The region id is passed to the task together with the resource name.
		int region = getArguments().getInt("key_region_id");
		dialog = (ProgressDialog) ActivityX.startProgressDialog(CompatHelper.getContext(this), null, getString(R.string.tr_16_582), null, true);

		textView = root.findViewById(R.id.termsTextView);
		acceptButton = root.findViewById(R.id.acceptButton);

		task = new FetchResourceTask(region, this, this);
		task.execute(RESOURCE);

		return root;
	}

	@Override
	public Object process(byte[] bytes) throws Exception {
		return ByteArrayInput.getString(bytes);
	}
	@Override
	public void onSuccess(Object object) {
		// The dialog is dismissed before the isAdded check, so it closes even when the fragment is
		// already gone.
		if (dialog != null)
			dialog.dismiss();

		String terms = (String) object;

		// Stops when detached, since getString and the views need an attached fragment.
		if (!isAdded())
			return;

		textView.setText(terms);
		textView.setVisibility(View.VISIBLE);
		acceptButton.setText(getString(R.string.tr_16_379).toUpperCase());
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onAccept != null)
				{
					// The payment method is read from the arguments under key_pm at tap time and
					// handed to the host.
					PaymentMethod selectedPaymentMethod = (PaymentMethod) getArguments().getSerializable("key_pm");
					onAccept.onAccept(selectedPaymentMethod);
				}
			}
		});
		acceptButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onError(Exception e) {
		if (dialog != null)
			dialog.dismiss();

		showMessage(DialogMessages.getErrorMessage(e), false);

		// Besides the message, the host also hears about the failure.
		if (onAccept != null)
			onAccept.onTermsError();
	}


	public interface IOnAccept {
		void onAccept(PaymentMethod paymentMethod);
		void onTermsError();
	}
}
