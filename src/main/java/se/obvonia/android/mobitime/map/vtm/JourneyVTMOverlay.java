package se.obvonia.android.mobitime.map.vtm;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerSymbol;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.util.IntegerMap;

/**
 * Adds a journey's path layers and link markers to a VTM map and returns the added layers and
 * markers in an IntegerMap.
 */
public class JourneyVTMOverlay
{
	/**
	 * Keys of the IntegerMap returned by addJourney.
	 */
	public static final int KEY_JOURNEY_LAYER = 0;
	public static final int KEY_JOURNEY_MARKERS = 1;
	public static final int KEY_JOURNEY_PATH_LAYERS = 2;
	/**
	 * About half opacity on a 0 to 255 scale.
	 */
	public static final int DEFAULT_ALPHA = 127;

	/**
	 * Adds the journey to the map
	 * @param linkBitmap bitmap of the markers
	 * @return IntegerMap with key (KEY_JOURNEY_LAYER) the ItemizedLayer,
	 *         key (KEY_JOURNEY_MARKERS) a list of the added markers
	 *         and key (KEY_JOURNEY_PATH_LAYERS) the added path layers.
	 */
	public static IntegerMap addJourney(
			final Context context,
			final MapView journeymap, 
			final Journey journey,
			final Bitmap linkBitmap,
			final Bitmap firstLinkBitmap,
			final Bitmap walkingBitmap,
			final IOnLinkMarkerClick linkClickListener
			)
	{
		return addJourney(context, journeymap, journey, linkBitmap, firstLinkBitmap, walkingBitmap, DEFAULT_ALPHA, linkClickListener);
	}
		
	/**
	 * Adds the journey to the map
	 * @param linkBitmap bitmap of the markers
	 * @return IntegerMap with key (KEY_JOURNEY_LAYER) the ItemizedLayer,
	 *         key (KEY_JOURNEY_MARKERS) a list of the added markers
	 *         and key (KEY_JOURNEY_PATH_LAYERS) the added path layers.
	 */
	public static IntegerMap addJourney(
			final Context context,
			final MapView journeymap, 
			final Journey journey,
			final Bitmap linkBitmap,
			final Bitmap firstLinkBitmap,
			final Bitmap walkingBitmap,
			final float alpha,
			final IOnLinkMarkerClick linkClickListener
			)
	{	
		final JourneyLink[] links = journey.links;
		final JourneyMapPath journeymappath = journey.path;

		final List<MarkerInterface> pointMarkers = new ArrayList<MarkerInterface>();

		final IntegerMap map = new IntegerMap();
		
		List<PathLayer> pathlayerlist = null;
		
		Bitmap markerBitmap;
		
		// Each link i needs path child i; with fewer children than links, or any null input,
		// nothing is drawn and the returned map is empty.
		if (journeymappath == null	|| links == null || journeymappath.childs == null || journeymappath.childs.length < links.length)
		{
			//nothing to draw, so just return
			return map;
		}
		else
		{
			pathlayerlist = JourneyPathVTMOverlay.addPath(
					journeymap.map(), 
					journey.path, 
					journey.links
					);
			
			// Path layers are added before the marker layer so markers are drawn above the lines.
			for ( PathLayer pl : pathlayerlist){
				journeymap.map().layers().add(pl);
			}
			
			// Default symbol only; every Marker created below sets its own symbol from its bitmap.
			AndroidBitmap ret = new AndroidBitmap(linkBitmap);

			MarkerSymbol markerSymbol = new MarkerSymbol(ret, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
			
	        ItemizedLayer itemizedLayer =
	        		new ItemizedLayer(
	        				journeymap.map(), 
	        				new ArrayList(), 
	        				markerSymbol, 
	        				new ItemizedLayer.OnItemGestureListener<MarkerInterface>()
	        		{
	        			@Override
	        			public boolean onItemSingleTapUp(int index, MarkerInterface item)
	        			{
	        				// Every item here is a Marker created below; the walking midpoint
	        				// markers carry no link, so getJourneyLink returns null for them.
	        				final Marker marker = (Marker) item;
	        				linkClickListener.onLinkClick(marker.getJourneyLink(), marker, false);
	        				return false;
	        			}
	        			
	        			@Override
	        			public boolean onItemLongPress(int index, MarkerInterface item)
	        			{
	        				return false;
	        			}
	        		}
	        		

	        		);
	        
	        journeymap.map().layers().add(itemizedLayer);

			for (int i = 0; i < links.length; i++)
			{
				JourneyLink link = links[i];

				// Link 0 uses a different title resource from all later links.
				String linkInfoTitle = context.getString(i == 0
						? R.string.tr_16_57
						: R.string.tr_16_58);
				
				StringBuffer linkInfo = new StringBuffer();
				linkInfo.append(link.from.getName()).append('\n');
				linkInfo.append(context.getString(R.string.tr_16_115) +" " + link.getDeptime()).append('\n');

				GeoPoint[] vtmCoordinates;
				
				try {
					// A link without child geometry or coordinates gets no markers, but later
					// links are still processed.
					vtmCoordinates = journeymappath.childs[i].getVTMCoordinates();
					if (vtmCoordinates == null || vtmCoordinates.length < 1)
					{
						throw new ArrayIndexOutOfBoundsException("No positions provided");
					}
				}
				catch(ArrayIndexOutOfBoundsException ex) {
					ex.printStackTrace();
					continue;
				}
				
				
				if (link.getLineTypename() != null)
				{
					linkInfo.append(link.getLineTypename()).append(' ');
				}
				linkInfo.append(link.getLine()).append(' ');
				if (link.getTowards() != null)
				{
					linkInfo.append(context.getString(R.string.tr_16_215)).append(' ');
					linkInfo.append(link.getTowards()).append('\n');
				}
				
				markerBitmap = linkBitmap;				
				
				// With isEndPoint false this is false for the last link of a multi-link journey,
				// so its start marker keeps linkBitmap.
				if (isWalkingLink(links, i, false))
				{
					// A walking first link marks the journey start with firstLinkBitmap; a later
					// walking link gets an extra marker halfway along its path and keeps the
					// standard start marker.
					if (i == 0)
					{
						markerBitmap = firstLinkBitmap;
					}
					else
					{
						GeoPoint mid = getCenterCoord(vtmCoordinates);
						if (mid != null)
						{
							pointMarkers.add(new Marker(linkInfoTitle, "", mid, walkingBitmap));
						}
						//go on to draw the standard marker
					}
				}
			
				// Start marker at the link's first coordinate, carrying the link so a tap reports
				// it.
				pointMarkers.add(new Marker(linkInfoTitle, "", vtmCoordinates[0], link, markerBitmap));

				// The journey's end gets one more marker at the last coordinate of the final link,
				// using firstLinkBitmap when that link is walking.
				if (i == links.length - 1)
				{
					if (isWalkingLink(links, i, true))
					{
						markerBitmap = firstLinkBitmap;
					}
					else
					{
						markerBitmap = linkBitmap;
					}
					linkInfo.setLength(0);
					linkInfo.append(link.to.getName()).append("\n");
					linkInfo.append(context.getString(R.string.tr_16_116) +" " + link.getArrtime());
					pointMarkers.add(new Marker(
							context.getString(R.string.tr_16_59), "", 
							vtmCoordinates[vtmCoordinates.length - 1], 
							links[links.length - 1], 
							markerBitmap));
				}
			}
			
	        itemizedLayer.addItems(pointMarkers);
	        
			// Replaces any click listener already set on the MapView.
			journeymap.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					linkClickListener.onMapClick();
				}
			});
			
			map.put(KEY_JOURNEY_LAYER, itemizedLayer);
			map.put(KEY_JOURNEY_MARKERS, pointMarkers);
			map.put(KEY_JOURNEY_PATH_LAYERS, pathlayerlist);
		}
		return map;
	}
	
	/**
	 * 
	 * @param positions
	 * @return The coordinate which is exactly in the middle of the positions,
	 *         if there are an even number of positions, the positions left and right
	 *         of the exact middle point is taken and the middle coordinate between them is returned.
	 */
	private static GeoPoint getCenterCoord(GeoPoint[] positions)
	{
		// Example: 5 points give index 2; 4 points give the midpoint of indexes 1 and 2. An empty
		// array gives null.
		if (positions.length % 2 == 0)
		{
			int p2 = positions.length / 2;
			if (p2 < positions.length)
			{
				return getCenterOfTwoCoords(positions[p2 - 1], positions[p2]);
			}
			else
			{
				return null;
			}
		}
		else
		{
			return positions[positions.length / 2];
		}
	}
	
	private static GeoPoint getCenterOfTwoCoords(GeoPoint pos1, GeoPoint pos2)
	{
		// Averages the E6 integers with truncation, e.g. 59000000 and 59000011 give 59000005; sums
		// stay in int range since E6 magnitudes are at most 180000000.
		return new GeoPoint((pos1.latitudeE6 + pos2.latitudeE6) / 2, (pos1.longitudeE6 + pos2.longitudeE6) / 2);
	}
	
	/**
	 * @param isEndPoint if it is an end point or starting point
	 * @return wheter the link is a walkinglink or not
	 */
	private static boolean isWalkingLink(JourneyLink[] links, int linkIndex, boolean isEndPoint)
	{
		// For links [walk, walk], index 1 gives false with isEndPoint false and true with
		// isEndPoint true; a single link counts as walking at both ends.
		return !(linkIndex == links.length - 1 && !isEndPoint && links.length != 1) && links[linkIndex].journeyLine.isWalkingLink();
	}
	
	/**
	 * Callback for marker taps and map clicks; this class always passes full as false.
	 */
	public interface IOnLinkMarkerClick 
	{
		public void onLinkClick(JourneyLink link, Marker marker, boolean full);
		public void onMapClick();
	}
	
}
