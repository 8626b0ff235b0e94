/*
 * Fans the single map click, camera change and marker click callbacks of a GoogleMap, plus the
 * touch callback of a ToutchableFrameLayout, out to lists of listeners that callers add and remove
 * at any time. The constructor installs one dispatcher per event, and each dispatcher walks the
 * matching list as it stands when the event fires. clear() empties the lists but leaves the
 * dispatchers installed, so events still arrive and simply reach no one.
 */
package se.obvonia.android.mobitime.map;

import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.stoparea.Interfaces.IWrappedMap;
import se.obvonia.android.util.ui.ToutchableFrameLayout;
import se.obvonia.android.util.ui.ToutchableFrameLayout.IOnToutchListener;

public class WrappedGoogleMap implements IWrappedMap
{
	/**
	 * Setting a listener directly on this map replaces the dispatcher installed by the
	 * constructor, because GoogleMap keeps one listener per event type; after that, the lists here
	 * stop receiving that event.
	 */
	public GoogleMap googleMap;

	/**
	 * Listeners are called in the order they were added. The same listener added twice is called
	 * twice, and one remove drops only one of the copies.
	 */
	private List<OnMapClickListener> mapOnClickListeners;
	private List<OnCameraChangeListener> mapOnCameraChangeListeners;
	private List<OnMarkerClickListener> mapOnMarkerClickListeners;
	private List<IOnToutchListener> mapOnToutchListener;
	
	public void clear(){
		mapOnCameraChangeListeners.clear();
		mapOnClickListeners.clear();
		mapOnClickListeners.clear();
		mapOnMarkerClickListeners.clear();
		mapOnToutchListener.clear();
	}

	public WrappedGoogleMap(ToutchableFrameLayout mapFrame, GoogleMap pGoogleMap)
	{
		googleMap = pGoogleMap;
		
		mapOnCameraChangeListeners = new ArrayList<GoogleMap.OnCameraChangeListener>();
		mapOnClickListeners = new ArrayList<OnMapClickListener>();
		mapOnMarkerClickListeners = new ArrayList<OnMarkerClickListener>();
		mapOnToutchListener = new ArrayList<IOnToutchListener>();
		
		// With a null frame, touch listeners are still stored but are never called.
		if(mapFrame != null){
			mapFrame.setOnToutchListener(new IOnToutchListener()
			{
				@Override
				public void onToutch(MotionEvent event, MotionEvent motion, boolean down)
				{
					// A listener must not add or remove touch listeners during this callback,
					// since changing an ArrayList while a for-each walks it throws
					// ConcurrentModificationException.
					for(IOnToutchListener listener : mapOnToutchListener){
						listener.onToutch(event, motion, down);
					}
				}
			});
		}
		googleMap.setOnMapClickListener(new OnMapClickListener()
		{
			@Override
			public void onMapClick(LatLng latLng)
			{
				for(OnMapClickListener listener : mapOnClickListeners){
					listener.onMapClick(latLng);
				}
			}
		});
		
		googleMap.setOnCameraChangeListener(new OnCameraChangeListener()
		{
			@Override
			public void onCameraChange(CameraPosition position)
			{
				for(OnCameraChangeListener listener : mapOnCameraChangeListeners){
					listener.onCameraChange(position);
				}
			}
		});
		
		googleMap.setOnMarkerClickListener(new OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick(Marker marker)
			{
				// Starts at false, so with no listeners the click is reported as not consumed and
				// GoogleMap runs its default marker behaviour.
				boolean retval = false;
				for(OnMarkerClickListener listener : mapOnMarkerClickListeners){
					// The non-short-circuit |= calls every listener even after one returns true.
					// For example, results of false, true, false give true, which tells GoogleMap
					// the click was consumed.
					retval |= listener.onMarkerClick(marker);
				}
				return retval;
			}
		});
	}

	@Override
	public void addOnMapClickListener(OnMapClickListener onmapclicklistener)
	{
		mapOnClickListeners.add(onmapclicklistener);
	}
	
	@Override
	public void removeOnMapClickListener(OnMapClickListener onmapclicklistener)
	{
		// Uses equals; removing a listener that was never added does nothing.
		mapOnClickListeners.remove(onmapclicklistener);
	}

	@Override
	public void addOnCameraChangeListener(OnCameraChangeListener oncameramovelistener)
	{
		mapOnCameraChangeListeners.add(oncameramovelistener);
		
	}
	
	@Override
	public void removeOnCameraChangeListener(OnCameraChangeListener oncameramovelistener)
	{
		mapOnCameraChangeListeners.remove(oncameramovelistener);
	}
	
	@Override 
	public void addOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener)
	{
		mapOnMarkerClickListeners.add(onMarkerClickListener);
	}
	
	@Override 
	public void removeOnMarkerClickListener(
	OnMarkerClickListener onMarkerClickListener)
	{
		mapOnMarkerClickListeners.remove(onMarkerClickListener);
	}

	@Override
	public void addIOnToutchListener(IOnToutchListener ontouchlistener)
	{
		mapOnToutchListener.add(ontouchlistener);
	}
	
	@Override
	public void removeIOnToutchListener(
			IOnToutchListener ontouchlistener)
	{
		mapOnToutchListener.remove(ontouchlistener);
	}

	
}
