/*
 * Caches stop-area lists by circular area ("disc") per region, so a position inside a recent disc
 * can reuse its stop areas. Discs are serialized as a version number followed by length-prefixed
 * disc records, each holding center, radius, creation time and length-prefixed LayerPoints. `save`
 * hands the bytes to WriteDiscTask, and the reading constructor parses the same layout.
 */
package se.obvonia.android.helpers;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Tasks.WriteDiscTask;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.XUtils;

public class DiscManager {
	
	public static final int VERSION = 1;
	private int region;
	private int version;
	private ArrayList<Disc> discs;
	
	public DiscManager(int region){
		discs = new ArrayList<Disc>();
		this.region = region;
		this.version = VERSION;
	}
	
	/**
	 * The stored version is read but not compared with VERSION. Disc records are read until the
	 * input is empty.
	 */
	public DiscManager(ByteArrayInput bai, int region){
		this.region = region;
		discs = new ArrayList<Disc>();
		version = bai.readS32();
		while(bai.remaining()>0){
			discs.add(new Disc(bai.readPCountedByteArrayInput()));
		}
	}
	
	public void save(){
		ByteArrayOutput baos = new ByteArrayOutput();
		baos.writeS32(version);
		// Writes discs from last to first. Reading appends them in file order, so the list order
		// is reversed after each save and load.
		for(int i=discs.size()-1;i>=0;i--){
			baos.writePCountedByteArrayOutput(discs.get(i).getByteArray());
		}
		new WriteDiscTask(region).execute(baos);
	}
	
	/**
	 * 
	 * @param position the position to search for
	 * @return the ArrayList with stopAreas belonging to the disc that the position is in. If position not in any disc null is returned.
	 */
	public ArrayList<LayerPoint> findDisc(LatLng position){
		// Searches from the most recently added disc and stops at the first disc containing the
		// position. If that disc is expired, it is removed and null is returned without checking
		// older discs that may also contain the position.
		for(int i=discs.size()-1;i>=0;i--){
			Disc disc = discs.get(i);
			if(disc.isPositionInsideDisc(position)){
				if(!disc.isToOld()){
					return disc.getStopAreas();
				}
				discs.remove(i);
				break;
			}
		}
		return null;
	}
	
	public void addDisc(LatLng position, int radius, ArrayList<LayerPoint> stopAreas){
		discs.add(new Disc(position,radius,stopAreas));
	}
	
	private class Disc{
		
		public final static int VERSION = 1;
		/**
		 * 1000*60*60*24 = 86,400,000, which is 24 hours in milliseconds. It is compared against
		 * XUtils.getTime in the same units.
		 */
		public final static long VALID_DURATION = 1000*60*60*24;
	
		private int version;
		private LatLng center;
		private int radius;
		private ArrayList<LayerPoint> stopAreas;
		private long creationTime;
		
		/**
		 * 
		 * @param center The center of the circle
		 * @param radius The radius of the circle
		 * @param stopAreas ArrayList with LayerPoints for the stop areas that is in the circle 
		 */
		public Disc(LatLng center, int radius, ArrayList<LayerPoint> stopAreas) {
			this.center = center;
			this.radius = radius;
			this.stopAreas = stopAreas;
			creationTime = XUtils.getTime();
			version = VERSION;
		}
		
		/**
		 * Fields must be read in the order `getByteArray` writes them: version, latitude,
		 * longitude, radius, creation time. Everything left in the record after that is
		 * LayerPoints.
		 */
		public Disc(ByteArrayInput bai){
			version = bai.readS32();
			center = new LatLng(bai.readDouble(), bai.readDouble());
			radius = bai.readS32();
			stopAreas = new ArrayList<LayerPoint>();
			creationTime = bai.readS64();
			while(bai.remaining()>0){
				stopAreas.add(LayerPoint.readLayerPoint(bai.readPCountedByteArrayInput()));
			}
		}

		public boolean isPositionInsideDisc(LatLng position){
			return SphericalUtil.computeDistanceBetween(center, position) <= radius;
		}
		
		/**
		 * True once a full VALID_DURATION has passed. For example, a disc created at time T is
		 * expired at exactly T + 86,400,000, because the check uses `>=`.
		 */
		public boolean isToOld(){
			return ((XUtils.getTime())-(VALID_DURATION))>=this.creationTime;
		}
		
		public ArrayList<LayerPoint> getStopAreas(){
			return stopAreas;
		}
		
		public ByteArrayOutput getByteArray(){
			ByteArrayOutput baos = new ByteArrayOutput();
			baos.writeS32(version);
			baos.writeDouble(center.latitude);
			baos.writeDouble(center.longitude);
			baos.writeS32(radius);
			baos.writeS64(creationTime);
			for(int i=stopAreas.size()-1;i>=0;i--){
				baos.writePCountedByteArrayOutput(stopAreas.get(i).getByteArrayOutput());
			}
			return baos;
		}
	}

}
