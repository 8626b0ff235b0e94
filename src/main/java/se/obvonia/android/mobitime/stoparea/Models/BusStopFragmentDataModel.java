/*
 * Holds the regions and map layer points used together, starting either as two new empty lists or
 * as lists handed in by the caller.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.map.LayerPoint;

public class BusStopFragmentDataModel {

	public static final int REGION_ALL = -1;
	public List<Region> regions;
	public List<LayerPoint> layerPoints;
	
	public BusStopFragmentDataModel() {
		regions = new ArrayList<Region>();
		layerPoints = new ArrayList<LayerPoint>();
	}
	
	/**
	 * Stores the given lists by reference, so later changes the caller makes to them show here,
	 * and null arguments stay null.
	 */
	public BusStopFragmentDataModel(List<Region> regions, List<LayerPoint> layerPoints) {
		this.regions = regions;
		this.layerPoints = layerPoints;
	}
}
