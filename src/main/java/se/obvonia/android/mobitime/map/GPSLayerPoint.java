/*
 * Represents the device's GPS position as a LayerPoint with the fixed id "*GPS", type WGS84 and a
 * localized name from the application instance, so that instance must exist before one is
 * constructed or printed.
 */
package se.obvonia.android.mobitime.map;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.XUtils;

/**
 * Class used to represent the GPS layer point
 *
 */
class GPSLayerPoint extends LayerPoint
{	
	public GPSLayerPoint()
	{
		this.layerpointId = "*GPS";
		this.type = "WGS84";
		this.name = MobiTimeApplication.instance.getString(R.string.tr_16_205);
		this.coordType = 1;
	}
	
	@Override
	public String toString()
	{
		return MobiTimeApplication.instance.getString(R.string.tr_16_205);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		
		// Any LayerPoint with a matching type and id counts as equal, not only a GPSLayerPoint,
		// and the name is not compared.
		if((obj instanceof LayerPoint)) {
			LayerPoint other = (LayerPoint)obj;
			
			return isTypeEquals(this.type, other.type) && XUtils.equals(this.layerpointId, other.layerpointId);
		}
		
		return false;
	}
}
