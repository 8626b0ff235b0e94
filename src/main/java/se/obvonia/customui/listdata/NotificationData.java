/*
 * Plain holder for one notification row: five text strings, a town, text size, bold and active
 * flags, and two region numbers.
 */
package se.obvonia.customui.listdata;

public class NotificationData  {

    public String[] mText = new String[5];
    public boolean mActive;
    public String mTown;
    public float mTextSize;
    public int mRegionID;
    public boolean mBold;
    public int mMessageRegion;
    
    public NotificationData(String[] text, String town, float textSize, boolean bold, boolean active, int regionID, int messageRegion){
    	// Copies exactly five entries into this object's own array, so later changes to the
    	// caller's array do not reach it. The caller's array needs at least five elements, or this
    	// throws ArrayIndexOutOfBoundsException; any extra entries are ignored.
    	this.mText[0] = text[0];
    	this.mText[1] = text[1];
    	this.mText[2] = text[2];
    	this.mText[3] = text[3];
    	this.mText[4] = text[4];
    
    	this.mActive = active;
    	this.mTown = town;
    	this.mTextSize = textSize;
    	this.mRegionID = regionID;
    	this.mBold = bold;
    	this.mMessageRegion = messageRegion;
    }
}
