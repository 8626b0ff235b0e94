/*
 * Plain holder pairing a drawable with a name, text size and region ID; it does not extend
 * ListData.
 */
package se.obvonia.customui.listdata;

import android.graphics.drawable.Drawable;

public class DrawableTextData {
	public Drawable image;
	public String name;
	public float mTextSize;
	public int regionID;
	
	public DrawableTextData(Drawable drawable, String name, float textSize, int regionID){
		this.image = drawable;
		this.name = name;
		this.mTextSize = textSize;
		this.regionID = regionID;
	}
	
	
}
