/*
 * Writes ActivityXBase's region_id, fragmentBackStack and region into a Bundle, and reads them
 * back under the same keys. It is the root of the saver chain that ActivityX$$StateSaver extends.
 */
package se.obvonia.android.mobitime.baseActivities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

import se.obvonia.android.mobitime.changeregion.Models.Region;

public class ActivityXBase$$StateSaver<T extends ActivityXBase>  extends Injector.Object<T>
{
/**
 * Empty map: none of the three fields uses a custom bundler.
 */
private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
private static final InjectionHelper HELPER = new InjectionHelper("se.obvonia.android.mobitime.baseActivities.ActivityXBase$$StateSaver", BUNDLERS);

@Override
public void save(T target, Bundle state)
    {

    final InjectionHelper helper = HELPER;
    helper.putInt(state, "region_id", target.region_id);
    // The back stack is stored as a parcelable list, so each Payload in it must be parcelable.
    helper.putParcelableArrayList(state, "fragmentBackStack", target.fragmentBackStack);
    helper.putSerializable(state, "region", target.region);
    }

@Override
public void restore(T target, Bundle state)
    {

    final InjectionHelper helper = HELPER;
    target.region_id = helper.getInt(state, "region_id");
    target.fragmentBackStack = helper.getParcelableArrayList(state, "fragmentBackStack");
    // The region is stored as a Serializable and cast back to Region on restore.
    target.region = (Region) helper.getSerializable(state, "region");
    }
}
