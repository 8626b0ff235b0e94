/*
 * Plain holder for a text with its size and color, set by the constructor; not a ListData
 * subclass.
 */
package se.obvonia.customui.listdata;

public class FindStopAreaByTextParrentData {
	public String mText;
	public float mTextSize;
	public int mColor;
	public FindStopAreaByTextParrentData(String text, float textSize, int color){
		this.mColor = color;
		this.mTextSize = textSize;
		this.mText = text;
	}

}
