/*
 * Writes three fields of a PIRequestFragment (the typed e-mail, the event log list and the UI
 * state) into a Bundle under fixed string keys, and reads them back on restore. save and restore
 * must use the same keys. restore casts each serialized value back to its field type, so changing
 * a field's type breaks reading state saved before the change.
 */
package se.obvonia.android.mobitime.GDPR.Fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.ArrayList;
import java.util.HashMap;

import se.obvonia.android.mobitime.GDPR.Models.PDLogEvent;

public class PIRequestFragment$$StateSaver<T extends se.obvonia.android.mobitime.GDPR.Fragments.PIRequestFragment> extends Injector.Object<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap();

  private static final InjectionHelper HELPER = new InjectionHelper("se.obvonia.android.mobitime.GDPR.Fragments.PIRequestFragment$$StateSaver", BUNDLERS);

  @Override
  public void save(final T target, Bundle state) {
    HELPER.putString(state, "mEmail", target.mEmail);
    HELPER.putSerializable(state, "logEvents", target.logEvents);
    HELPER.putSerializable(state, "uiState", target.uiState);
  }

  @Override
  public void restore(final T target, Bundle state) {
    target.mEmail = HELPER.getString(state, "mEmail");
    target.logEvents = (ArrayList<PDLogEvent>) HELPER.getSerializable(state, "logEvents");
    target.uiState = (PIRequestFragment.PI_UI_STATE) HELPER.getSerializable(state, "uiState");
  }
}
