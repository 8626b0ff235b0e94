/*
 * Shows the terms for a payment method passed in under "key_pm" and reports the outcome to the
 * calling activity. onCreate passes the method, region id and region to a PaymentTermsFragment as
 * arguments. The fragment then calls back either onAccept, which returns RESULT_OK with a method,
 * or onTermsError, which only closes the screen.
 */
package se.obvonia.android.mobitime.payment.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.payment.Fragments.PaymentTermsFragment;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;

public class PaymentTermsActivity extends AbstractPaymentActivity implements PaymentTermsFragment.IOnAccept {

  public static final String KEY_MAXTICKETS = "key_maxtickets";
  private PaymentMethod method;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_payment_terms_layout);
    ButterKnife.bind(this);
    setToolbarTitle(getString(R.string.tr_16_380));
    // This is null if the caller put no "key_pm" extra, and the null then goes on to the fragment
    // unchanged.
    method = (PaymentMethod)getIntent().getSerializableExtra("key_pm");

    PaymentTermsFragment frag = new PaymentTermsFragment();
    Bundle arguments = new Bundle();
    arguments.putSerializable("key_pm", method);
    arguments.putInt("key_region_id", getRegionID());
    arguments.putSerializable("key_region", getRegion());
    frag.setArguments(arguments);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // Replace is used so the container holds only this new fragment, even when onCreate runs again
    // after recreation.
    transaction.replace(R.id.fragmentContainer, frag);
    TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
  }

  @Override
  public void onAccept(PaymentMethod method) {
    Intent returnIntent = new Intent();
    // The method that the fragment passes in is sent back, not the field, so the caller gets
    // whatever the fragment accepted.
    returnIntent.putExtra("key_pm", method);
    setResult(Activity.RESULT_OK, returnIntent);
    finish();
  }

  @Override
  public void onTermsError() {
    finish();
    onOverridePendingExit();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // When a child started with request code 5 ends with result 255, that code and its data are
    // passed up to this activity's own caller and the screen closes.
    if(requestCode == 5 && resultCode == 255) {
      setResult(255, data);
      finish();
    }
  }
}
