/*
 * Writes PIDeleteFragment's uiState into the saved-state Bundle as a Serializable under the key
 * "uiState", and reads it back with a cast to PI_UI_STATE, so a pending delete request can be
 * carried across recreation.
 */
package se.obvonia.android.mobitime.GDPR.Fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class PIDeleteFragment$$StateSaver<T extends se.obvonia.android.mobitime.GDPR.Fragments.PIDeleteFragment> extends Injector.Object<T> {

    private static final HashMap<java.lang.String, Bundler<?>> BUNDLERS;
    private static final InjectionHelper HELPER;

    static {
        // The map stays empty because the enum field needs no custom Bundler.
        BUNDLERS = new HashMap<>();
        HELPER = new InjectionHelper(se.obvonia.android.mobitime.GDPR.Fragments.PIDeleteFragment.class.getName() + "$$StateSaver", BUNDLERS);
    }

    @Override
    public void save(T target, Bundle state) {
        HELPER.putSerializable(state, "uiState", target.uiState);
    }
    
    @Override
    public void restore(T target, Bundle state) {
        target.uiState = (se.obvonia.android.mobitime.GDPR.Fragments.PIDeleteFragment.PI_UI_STATE) HELPER.getSerializable(state, "uiState");
    }
}
