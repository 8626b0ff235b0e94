/*
 * Buys a ticket with the stored card session of a RegisteredPaymentMethod, showing only a plain
 * region-colored background while it works. onCreate reads the method, builds the layout and
 * starts the loader. load then sends the purchase using extras from the intent, and readOrderReply
 * checks the reply, stores any new card session and shows the ticket. Cancelling puts the used
 * card session back among the recent ones and returns RESULT_CANCELED.
 */
package se.obvonia.android.mobitime.payment.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import se.obvonia.android.helpers.TicketPurchaseHelper;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.util.ProtocolBufferInput;

// This activity attempts to purchase using the provided card session.
public class PurchaseCardSessionPaymentActivity extends AbstractPaymentActivity {
  public static final String KEY_ERROR_MESSAGE = "key_error_message";
  private static final int REQUEST_ERROR_ACCEPT = 241;
  private RegisteredPaymentMethod paymentMethod;
  /**
   * This becomes true only when a reply has no purchase. Until then the back key is swallowed.
   */
  private boolean hasErrorOccured;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The flag is set before super.onCreate, so it already holds while the base activity's
    // onCreate runs.
    notCancelable = true;
    super.onCreate(savedInstanceState);

    paymentMethod = (RegisteredPaymentMethod)getIntent().getSerializableExtra("key_pm");

    LinearLayout layout = new LinearLayout(this);
    int backgroundColor = getRegionColor(22, XFragment.IXFragmentCallbacks.EColoring.NORMAL);
    layout.setBackgroundColor(backgroundColor);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    layout.setLayoutParams(params);
    this.setContentView(layout);
    onTicketPreviewCreated(savedInstanceState);
  }

  public void onTicketPreviewCreated(Bundle savedInstanceState) {
    createLoader();
  }

  @Override
  public void onCancelOngoingCall() {
    super.onCancelOngoingCall();
    stopLoadingAnimation();

    // The session sent with this purchase is put back among the recent card sessions, paired with
    // the method's id.
    PaymentActivity.syncAddRecentCardSession(new CardSession(paymentMethod.cardSession, paymentMethod.id));
    hidePurchaseProgressDialog();
    Intent res = new Intent();
    setResult(Activity.RESULT_CANCELED, res);
    finish();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While no error has occurred, back only sets RESULT_CANCELED and does not finish, so the
    // purchase can't be left halfway. After an invalid reply, back falls through to the default
    // handling.
    if(keyCode == KeyEvent.KEYCODE_BACK && !hasErrorOccured) {
      setResult(Activity.RESULT_CANCELED);
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected byte[] load() throws Exception {
    Intent intent = this.getIntent();
    // The second argument is always null. The security code and company purpose extras are null
    // whenever the caller did not supply them.
    return purchase(paymentMethod.cardSession, null, intent.getStringExtra("key_security_code"), intent.getStringExtra("key_ic_company_purpose_id"), intent.getStringExtra("key_ic_company_purpose_free_text"));
  }

  @Override
  protected void readOrderReply(ProtocolBufferInput input) throws Exception {
    String purchase = input.getString(2);
    // The dialog is hidden before the null check, so it closes both when the reply is valid and
    // when it is rejected.
    hidePurchaseProgressDialog();

    if(purchase == null) {
      // The flag is set before throwing so that back works again once the error is shown.
      hasErrorOccured = true;
      throw new Exception("Invalid reply!");
    }

    // Field 6 is optional. When it is present, it replaces the card session kept for this method
    // id among the recent sessions.
    String cardSession = input.getString(6);
    if(cardSession != null) {
      PaymentActivity.addRecentCardSession(new CardSession(cardSession, paymentMethod.id));
    }

    TicketPurchaseHelper.showPurchasedTicket(this, getRegion(), purchase, false);
  }

  @Override
  public void onDismiss(Bundle dialogResult) {
    super.onDismiss(dialogResult);
    // Dismissing a dialog on this screen always ends in the cancel path.
    onCanceled();
  }
}
