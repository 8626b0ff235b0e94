/*
 * Writes the ticketCount field of a TicketActivity into a Bundle and reads it back, after the
 * parent saver has handled the inherited state. The keys are namespaced under BASE_BUNDLE by the
 * shared InjectionHelper.
 */
package se.obvonia.android.mobitime.patternticket.Activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;

import java.util.HashMap;

import se.obvonia.android.mobitime.baseActivities.ActivityX$$StateSaver;

public class TicketActivity$$StateSaver<T extends TicketActivity> extends ActivityX$$StateSaver<T> {

  private final static String BASE_BUNDLE = "se.obvonia.android.mobitime.patternticket.Activities.TicketActivity$$StateSaver";
  private final static HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private final static InjectionHelper HELPER = new InjectionHelper(BASE_BUNDLE, BUNDLERS);

  @Override
  public void save(T target, Bundle state) {
    // The parent runs first so the inherited fields share the same Bundle.
    super.save(target, state);
    HELPER.putInt(state, "ticketCount", target.ticketCount);
  }

  @Override
  public void restore(T target, Bundle state) {
    super.restore(target, state);
    // Reads the same key that save wrote, in the same order.
    target.ticketCount = HELPER.getInt(state, "ticketCount");
  }
}
