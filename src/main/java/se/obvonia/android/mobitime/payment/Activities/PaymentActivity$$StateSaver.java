/*
 * Saves and restores PaymentActivity's hasForcedUserAccount flag in a Bundle, on top of the parent
 * activity's state saver. Both save and restore call the superclass first and then handle this one
 * boolean, so the key string must be the same in both methods.
 */
package se.obvonia.android.mobitime.payment.Activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;

import java.util.HashMap;

import se.obvonia.android.mobitime.baseActivities.ActivityX$$StateSaver;

public class PaymentActivity$$StateSaver<T extends PaymentActivity> extends ActivityX$$StateSaver<T> {
  /**
   * Stays empty, because this class only saves a primitive and needs no custom bundlers.
   */
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final InjectionHelper HELPER = new InjectionHelper(
      "se.obvonia.android.mobitime.payment.Activities.PaymentActivity$$StateSaver", BUNDLERS);

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putBoolean(state, "hasForcedUserAccount", target.hasForcedUserAccount);
  }

  @Override
  public void restore(T target, Bundle state) {
    super.restore(target, state);
    target.hasForcedUserAccount = HELPER.getBoolean(state, "hasForcedUserAccount");
  }
}
