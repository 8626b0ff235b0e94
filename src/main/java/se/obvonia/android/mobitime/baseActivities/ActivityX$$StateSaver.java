/*
 * Saves and restores ActivityX's scroll position and popup message in a Bundle, under keys named
 * after the fields. save and restore first delegate to ActivityXBase$$StateSaver, so the base
 * region and back-stack fields travel in the same Bundle.
 */
package se.obvonia.android.mobitime.baseActivities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;

import java.util.HashMap;

import se.obvonia.android.mobitime.PopupLinkMessage;

public class ActivityX$$StateSaver<T extends ActivityX>  extends ActivityXBase$$StateSaver<T>
{
/**
 * No custom bundlers are registered, so every value goes through the helper's plain put and get
 * methods.
 */
private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
private static final InjectionHelper HELPER = new InjectionHelper("se.obvonia.android.mobitime.baseActivities.ActivityX$$StateSaver", BUNDLERS);

@Override
public void save(T target, Bundle state)
    {
    // Base fields are written first, and restore reads them in the same order through
    // super.restore.
    super.save(target, state);
    final InjectionHelper helper = HELPER;
    helper.putInt(state, "mScrollPosY", target.mScrollPosY);
    helper.putInt(state, "mScrollPosX", target.mScrollPosX);
    helper.putSerializable(state, "popupLinkMessage", target.popupLinkMessage);
    }

@Override
public void restore(T target, Bundle state)
    {
    super.restore(target, state);
    final InjectionHelper helper = HELPER;
    target.mScrollPosY = helper.getInt(state, "mScrollPosY");
    target.mScrollPosX = helper.getInt(state, "mScrollPosX");
    // The stored value comes back as a Serializable and is cast back to PopupLinkMessage.
    target.popupLinkMessage = (PopupLinkMessage) helper.getSerializable(state, "popupLinkMessage");
    }
}
