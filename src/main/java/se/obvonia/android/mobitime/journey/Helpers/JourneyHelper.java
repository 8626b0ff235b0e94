/*
 * Draws a journey onto a Google map and matches a vehicle's departure to one of the journey's
 * links. addRoute(Journey, ...) walks the links alongside path.childs at the same index. For each
 * link it draws a polyline and adds markers for departures, walking legs and the final arrival. It
 * returns them in an IntegerMap under KEY_JOURNEY_PART and KEY_JOURNEY_STOP_AREA, so
 * clear(IntegerMap) can later remove them from the map. The JourneyMapPath overload draws each gps
 * array in a path tree as a thin polyline, and findBestStartLink with getPartType turns a
 * departure time into a link position and its label.
 */
package se.obvonia.android.mobitime.journey.Helpers;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class JourneyHelper {
	
	/**
	 * Non-walking legs alternate by link index so neighbouring legs differ: index 0 gets
	 * COLOR_ONE, index 1 COLOR_TWO, index 2 COLOR_ONE again.
	 */
	public static final int COLOR_ONE=Color.argb(255, 0, 159, 107);
	public static final int COLOR_TWO=Color.argb(255, 196, 2, 51);
	
	/**
	 * Title of the mid-leg walking markers, distinct from the start, stop and arrival titles.
	 */
	public static final String WALKING_LINK="Walking link";
	
	/**
	 * Keys into the IntegerMap returned by addRoute: polylines under 0, markers under 1.
	 */
	public static final int KEY_JOURNEY_PART=0;
	public static final int KEY_JOURNEY_STOP_AREA=1;

	public static List<LatLng> toList(LatLng[] pos){
		List<LatLng> result=new ArrayList<LatLng>();
		
		for(int c=0;c<pos.length;c++)
			result.add(pos[c]);
		
		return result;
	}
	
	public static IntegerMap addRoute(Journey journey,GoogleMap map,Bitmap markerStartIcon, Bitmap markerStopIcon, Bitmap markerWalkingIcon,int alpha){
		
		JourneyMapPath path;
		JourneyLink link;
		JourneyLink links[];
		String type;
		MarkerOptions markerOptions;
		Bitmap bitmap;
		StringBuffer snippet=new StringBuffer();
		List<Object> routePathList=new ArrayList<Object>();
		List<Object> markerList=new ArrayList<Object>();
		IntegerMap items=new IntegerMap();
		
		links=journey.links;
		path=journey.path;
			
		
		// Link i is paired with path.childs[i]; if that child is out of range or has no positions,
		// the link is skipped entirely and gets no line and no marker.
		for(int i=0;i<links.length;i++){
			bitmap=markerStartIcon;
			link=links[i];
			// Only the first link is titled with tr_16_57; every later link gets tr_16_58.
			type=MobiTimeApplication.instance.getString(i==0 ? R.string.tr_16_57 : R.string.tr_16_58);
			snippet.setLength(0);
			snippet.append(link.from.getName()).append('\n');
			snippet.append(MobiTimeApplication.instance.getString(R.string.tr_16_115)+" "+link.getDeptime()).append('\n');
			
			LatLng positions[];
			try{
				positions=path.childs[i].gps;
				
				if(positions==null || positions.length<1) throw new ArrayIndexOutOfBoundsException("No positions provided");
			}catch(ArrayIndexOutOfBoundsException ex){
				ex.printStackTrace();
				continue;
			}
				
			// Passing whether i is the last index lets a final walking leg count as walking, so it
			// is drawn grey like the others.
			if(isWalkingLink(links,i,i==links.length-1))
				addRoutePart(positions, map,  Color.GRAY,routePathList);
			else
				addRoutePart(positions, map,  i % 2 == 0 ? COLOR_ONE : COLOR_TWO,routePathList);
		
			if(link.getLineTypename()!=null)
				snippet.append(link.getLineTypename()).append(' ');
			
			snippet.append(link.getLine()).append(' ');
			
			if(link.getTowards()!=null)
				snippet.append(MobiTimeApplication.instance.getString(R.string.tr_16_215)).append(' ').append(link.getTowards()).append('\n');
								
			// Passing false means the last link never counts here, so a final walking leg gets no
			// middle marker and keeps the start icon. A walking first leg instead swaps its
			// departure icon to markerStopIcon.
			if(isWalkingLink(links,i,false)){
				
				if(i!=0){
					// With at least one position guaranteed above, this never returns null here:
					// for 3 points it gives point 1, for 4 points the average of points 1 and 2.
					LatLng middle=getCenterCoord(positions);
					
					if(middle!=null){
						markerOptions=new MarkerOptions();
						markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerWalkingIcon));
						markerOptions.snippet(snippet.toString());
						markerOptions.title(WALKING_LINK);
						markerOptions.alpha(1.0f);
						markerOptions.position(middle);
						markerList.add(map.addMarker(markerOptions));
					}
				}else bitmap=markerStopIcon;
			}
			
			markerOptions=new MarkerOptions();
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
			markerOptions.snippet(snippet.toString());
			markerOptions.title(type);
			// alpha is on a 0–255 scale and is mapped to the 0–1 range MarkerOptions takes, so 128
			// gives about 0.5; the walking marker above stays fully opaque.
			markerOptions.alpha((float)alpha/255.0f);
			markerOptions.position(positions[0]);
			markerList.add(map.addMarker(markerOptions));
			
			// The last link also gets an arrival marker at its final position. The marker uses the
			// stop icon if the leg is walking, otherwise the start icon.
			if(i==links.length-1){
			
				if(isWalkingLink(links,i,true))
					bitmap=markerStopIcon;
				else
					bitmap=markerStartIcon;
				
				snippet.setLength(0);
				snippet.append(link.to.getName()).append("\n");
				snippet.append(MobiTimeApplication.instance.getString(R.string.tr_16_116)+" "+link.getArrtime());
				
				
				markerOptions=new MarkerOptions();
				markerOptions.title(MobiTimeApplication.instance.getString(R.string.tr_16_59));
				markerOptions.snippet(snippet.toString());
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
				markerOptions.position(positions[positions.length-1]);
				markerOptions.alpha((float)alpha/255.0f);
				markerList.add(map.addMarker(markerOptions));
			}				
		}
		
		items.put(KEY_JOURNEY_PART, routePathList);
		items.put(KEY_JOURNEY_STOP_AREA, markerList);
		
		return items;
	}

	/**
	 * True when link i's journeyLine is walking, except that the last index only qualifies when
	 * fromLastIndex is true.
	 */
	private static boolean isWalkingLink(JourneyLink[] links,int i,boolean fromLastIndex) {
		return (i!=links.length-1 || fromLastIndex) && links[i].journeyLine.isWalkingLink();
	}
	
	/**
	 * Journey-leg line: width from DrawUtils.getImageSize(4), caller-given colour, zIndex 0.
	 */
	private static void addRoutePart(LatLng[] routePositions,GoogleMap map,int color,List<Object> routePathList){
		PolylineOptions options=new PolylineOptions();
		
		options.addAll(toList(routePositions));
		options.geodesic(false);
		options.visible(true);
		options.color(color);
		options.width(DrawUtils.getImageSize(4));
		options.zIndex(0.0f);
		
		routePathList.add(map.addPolyline(options));
	}
	
	/**
	 * Path-tree line: thinner width from getImageSize(2) and default colour.
	 */
	private static void addRoutePart(LatLng[] routePositions,GoogleMap map,List<Object> routePathList){
		PolylineOptions options=new PolylineOptions();
		
		options.addAll(toList(routePositions));
		options.geodesic(false);
		options.visible(true);
		options.width(DrawUtils.getImageSize(2));
		
		routePathList.add(map.addPolyline(options));
	}
	
	/**
	 * Depth-first: a node's children are drawn before its own gps, so routeList holds descendants'
	 * lines ahead of the node's own.
	 */
	private static void addRoute(JourneyMapPath path,GoogleMap map,List<Object> routeList){
		
		if(path.childs!=null)
			for(int c=0;c<path.childs.length;c++)
				addRoute(path.childs[c],map,routeList);
		
		if(path.gps!=null)
			addRoutePart(path.gps, map, routeList);
	}
	
	public static List<Object> addRoute(JourneyMapPath path,GoogleMap map){
		List<Object> routeList=new ArrayList<Object>();
		addRoute(path,map,routeList);
		return routeList;
	}
	
	/**
	 * finds the best link to start from
	 * @param journey the specific journey
	 * @param info the vehicle whose departure time is matched
	 * @return link data with data pre-added.
	 */
	public static JourneyLinkData findBestStartLink(Journey journey,Vehicle info){
		int index;
		int pos;
		Date currentDate;
		Date departureDate;
		JourneyLink link;
		JourneyLink links[];
		
		// index and pos advance together, so index always equals pos when a result is built.
		index=0;
		try {
			// Times are compared only as HH:mm, so the date is ignored; the first link whose
			// departure equals the vehicle's wins.
			SimpleDateFormat parser=new SimpleDateFormat("HH:mm");
			departureDate=parser.parse(info.deptime);
		
			links=journey.links;
			
			for(pos=0;pos<links.length;pos++){
			link=links[pos];
			
				if(parser.parse(link.getDeptime()).equals(departureDate)){
					// The current time goes through the same parser so both sides compare on the
					// same basis. If now is later, the vehicle counts as gone and the result
					// points at the link's destination, arrival time and position pos+1. For
					// departure 10:15 and now 10:20 it takes the destination side.
					currentDate=parser.parse(StringUtils.dateToText(XUtils.getTime(),12));
					return currentDate.after(departureDate) ?
							new JourneyLinkData(index,link.to,link.getArrtime(),getPartType(pos+1,journey),pos+1,link,true)
							:new JourneyLinkData(index,link.from,link.getDeptime(),getPartType(pos,journey),pos,link,false);
				}
				
				index++;
			}
		}catch (ParseException e) {
			// unparseable times: no start link
		}
		
		// Reached when no link's departure matches or any time fails to parse.
		return null;
	}
	
	/**
	 * Index 0 gives tr_16_57; an index equal to the link count gives tr_16_59, as pos+1 does after
	 * the last link; anything else gives tr_16_58.
	 */
	public static String getPartType(int index,Journey journey){
		return index==0 ? MobiTimeApplication.instance.getString(R.string.tr_16_57) 
				: index==journey.links.length ? MobiTimeApplication.instance.getString(R.string.tr_16_59) 
						: MobiTimeApplication.instance.getString(R.string.tr_16_58); 
	}
	
	public static int getLinkIndex(JourneyLink toFind,Journey journey){
		int pos;
		
		// Returns -1 for null or empty input and when no link is equal.
		if(toFind==null || journey==null || journey.links==null || journey.links.length==0) return -1;
		
		for(pos=0;pos<journey.links.length;pos++)
			if(toFind.equals(journey.links[pos])) 
				return pos;
		
		return -1;
	}
	
	public static void clear(List<Object> routeList){
		Object obj;
		// Removes each Polyline or Marker from the map and ignores other objects, then empties the
		// list so it can be refilled.
		for(int index=routeList.size()-1;index>=0;index--){
			obj=routeList.get(index);
		
			if(obj instanceof Polyline)
				((Polyline)obj).remove();
			else if(obj instanceof Marker)
				((Marker)obj).remove();
		}
		
		routeList.clear();
	}
	
	public static void clear(IntegerMap items){
		
		// A non-null map must hold lists under both keys.
		if(items==null) return;
		
		List<Object> markerList=(List<Object>)items.get(KEY_JOURNEY_STOP_AREA);
		List<Object> routePath=(List<Object>)items.get(KEY_JOURNEY_PART);
		
		clear(markerList);
		clear(routePath);
	}
	
	private static LatLng getCenterCoord(LatLng positions[]){
		
		// Even counts average the two middle points and odd counts take the middle one; only an
		// empty array falls through to null.
		if(positions.length%2==0){
			int index=positions.length/2;
			if(index<positions.length) 
				return getCenterOfTwoCoords(positions[index-1],positions[index]);
		}
		else
			return positions[positions.length/2];
		
		return null;
	}
	
	private static LatLng getCenterOfTwoCoords(LatLng one,LatLng two){
		// Plain average of latitude and longitude, not a geodesic midpoint.
		return new LatLng((one.latitude+two.latitude)/2.0,(one.longitude+two.longitude)/2.0);
	}
	
}
