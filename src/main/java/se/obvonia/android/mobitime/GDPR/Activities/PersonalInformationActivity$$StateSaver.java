/*
 * Saves the @State fields of PersonalInformationActivity into a Bundle and restores them from it
 * across recreation, after the superclass saver has handled the base activity's fields. Each field
 * is written under its own name as key. Restore reads the same keys back, with casts that assume
 * the types save wrote.
 */
package se.obvonia.android.mobitime.GDPR.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;

import java.util.ArrayList;
import java.util.HashMap;

import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.Language.Language;
import se.obvonia.android.mobitime.baseActivities.ActivityX$$StateSaver;

public class PersonalInformationActivity$$StateSaver<T extends PersonalInformationActivity> extends ActivityX$$StateSaver<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();

  /**
   * All put and get calls go through this helper; its bundler map is private and never filled
   * here, so no custom bundlers take part.
   */
  private static final InjectionHelper HELPER = new InjectionHelper("se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity$$StateSaver", BUNDLERS);

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putParcelable(state, "finishIntent", target.finishIntent);
    // key is a primitive int and is stored unboxed, while showTicketBlobb is a Boolean and uses
    // the boxed variant.
    HELPER.putInt(state, "key", target.key);
    HELPER.putBoxedBoolean(state, "showTicketBlobb", target.showTicketBlobb);
    HELPER.putSerializable(state, "resourceAgreements", target.resourceAgreements);
    HELPER.putSerializable(state, "state", target.state);
    HELPER.putParcelable(state, "gdprResourceAgreement", target.gdprResourceAgreement);
    HELPER.putSerializable(state, "language", target.language);
  }

  @Override
  public void restore(T target, Bundle state) {
    super.restore(target, state);
    target.finishIntent = (Intent) HELPER.getParcelable(state, "finishIntent");
    target.key = HELPER.getInt(state, "key");
    target.showTicketBlobb = HELPER.getBoxedBoolean(state, "showTicketBlobb");
    // The raw ArrayList cast is unchecked; its element type follows from the list that save wrote.
    target.resourceAgreements = (ArrayList) HELPER.getSerializable(state, "resourceAgreements");
    target.state = (PersonalInformationActivity.PI_STATE) HELPER.getSerializable(state, "state");
    target.gdprResourceAgreement = (GDPRResourceAgreement) HELPER.getParcelable(state, "gdprResourceAgreement");
    target.language = (Language) HELPER.getSerializable(state, "language");
  }
}
