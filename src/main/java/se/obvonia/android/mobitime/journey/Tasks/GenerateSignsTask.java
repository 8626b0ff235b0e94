/*
 * Renders three square map-sign bitmaps on a background thread. The first is a stop-area sign
 * tinted with the region's header color and carrying the region's own icon, the second a gray sign
 * with a walking-man icon over a triangular pointer, and the third a gray sign with the same icon
 * over a narrow rectangular stem. Each static draw method sizes everything from the canvas it is
 * given, paints the pointer first, then a white outlined rounded box, then the centred icon. The
 * bitmaps travel in a BitmapResult to a weakly held listener, or are recycled if it is gone.
 */
package se.obvonia.android.mobitime.journey.Tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;

public class GenerateSignsTask extends AsyncTask<Region, Void, GenerateSignsTask.BitmapResult> {

	/**
	 * The receiver takes over the three bitmaps; once they are handed over, the task no longer
	 * recycles them.
	 */
	public interface IBitmapCreated {
		void onCreated (Bitmap bitmap, Bitmap walking, Bitmap manInTheMiddle, int regionId);
	}
	
	private WeakReference<IBitmapCreated> callbackRef;
	
	private static final int BITMAP_SIZE = 28;
	
	private static final int CORNER_RADIUS = 4;
	private static final int CORNER_RADIUS_WALKING = 30;
	private static final int PADDING = 8;
	private static final int STROKE_WIDTH = 2;
	private static final int INNER_ALPHA = 255;
	
	public GenerateSignsTask(IBitmapCreated callback) {
		callbackRef = new WeakReference<>(callback);
	}
	
	@Override
	protected void onPostExecute(BitmapResult result) {
		if (result != null) {
			IBitmapCreated callback = callbackRef.get();
			if (callback != null) {
				callback.onCreated(result.bitmap, result.walking, result.manInTheMiddle, result.region);	
			}
			else {
				// No listener remains to own the bitmaps, so their pixel memory is freed here.
				result.bitmap.recycle();
				result.walking.recycle();
				result.manInTheMiddle.recycle();
			}
		}
	}
	
	@Override
	protected BitmapResult doInBackground(Region... params) {
		
		Bitmap bitmap = null;
		Bitmap walking = null;
		Bitmap manInTheMiddle = null;
		
		try {
			// Only the first region is used; an empty argument list throws inside the try and ends
			// in the null result.
			Region region = params[0];
			
			int px = DrawUtils.getImageSize(36);
			bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_4444);
			Canvas c = new Canvas(bitmap);
			drawStopAreaSign(c, region);
			
			walking = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_4444);
			c = new Canvas(walking);
			drawWalkingSign(c);
			
			manInTheMiddle = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_4444);
			c = new Canvas(manInTheMiddle);
			drawManInTheMiddleSign(c);
			
			return new BitmapResult(bitmap, walking, manInTheMiddle, region.regionId);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			
			if (bitmap != null) {
				bitmap.recycle();
			}
			
			if (walking != null) {
				walking.recycle();
			}
			
			if (manInTheMiddle != null) {
				manInTheMiddle.recycle();
			}
		}
		
		return null;
	}
	
	public static void drawStopAreaSign (Canvas c, Region region) throws Exception {
		
		// The icon arrives as encoded bytes looked up by region id and is decoded here; if
		// decoding yields null, the later getWidth call throws, and doInBackground catches that.
		byte[] imageData = ResourceIdentifier.getIdentifier(region.regionId, 0, Region.ICON_NAME).getResource();
		Bitmap icon = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		
		int padding = DrawUtils.getImageSize(PADDING);
		int bottomOffset = 6;
		int w2 = padding/2;
		
		// Example with a 100 px canvas and padding 8: w2 = 4, h = w = 92, header = 92 - 15 = 77, x
		// = 50, y = 42, arrowRadius = 23, so the pointer runs from (27, 77) and (73, 77) down to
		// its tip at (50, 100), the canvas bottom.
		int h = c.getHeight()-padding;
		int w = c.getWidth()-padding;
		int header = h - h/bottomOffset;
		int radius = DrawUtils.getImageSize(CORNER_RADIUS);
		int color = RegionColorExtractor.getColorHeader1(region);
	
		XPaint p = new XPaint();
		int x = w2 +w/2;
		int y = w2 + header/2;
		int arrowRadius = w/4;
		
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		
		// The pointer is filled before the box because its base at y = header lies inside the box,
		// which ends near w2 + header; the white fill then hides that base and only the tip shows
		// below.
		Path path = new Path();
		path.moveTo(x - arrowRadius, header);
		path.lineTo(x, h+padding);
		path.lineTo(x + arrowRadius, header);
		path.close();
		
		p.setColor(color);
		c.drawPath(path, p);
		
		p.setColor(Color.WHITE);
		p.setAlpha(INNER_ALPHA);
		
		int sw = DrawUtils.getImageSize(STROKE_WIDTH);
		int halfStroke = sw/2;
		
		// Edges are inset by half the stroke width so the outline, which is centred on these
		// edges, ends flush with the box bounds.
		float left = w2+halfStroke;
		float top = halfStroke;
		float right = w2 + w -halfStroke;
		float bottom = w2 + header-halfStroke;
		RectF rectangle = new RectF(left, top, right, bottom);
		
		c.drawRoundRect(rectangle, radius, radius, p);
	
		p.setColor(color);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(sw);
		c.drawRoundRect(rectangle, radius, radius, p);
		
		// Centres the icon horizontally on x and vertically on y shifted up by w2/2; in the
		// example, top = 40 - iconHeight/2.
		left = x - icon.getWidth()/2;
		top = y - w2/2 - icon.getHeight()/2;
		
		c.drawBitmap(icon, left , top, p);
		// The decoded icon is needed only for this draw, so its memory is released right away.
		icon.recycle();
	}
	
	public static void drawWalkingSign (Canvas c) throws Exception {
		
		Bitmap icon = BitmapFactory.decodeResource(MobiTimeApplication.instance.getResources(), R.mipmap.ic_walking_man);
		// The walking-man icon is scaled to half the canvas width and height.
		icon = Bitmap.createScaledBitmap(icon, c.getWidth()/2, c.getHeight()/2, false);
		
		int padding = DrawUtils.getImageSize(PADDING);
		int bottomOffset = 6;
		int w2 = padding/2;
		
		int h = c.getHeight()-padding;
		int w = c.getWidth()-padding;
		int header = h - h/bottomOffset;
		// Uses CORNER_RADIUS_WALKING instead of CORNER_RADIUS; otherwise the layout matches
		// drawStopAreaSign, with gray in place of the region color.
		int radius = DrawUtils.getImageSize(CORNER_RADIUS_WALKING);
	
		XPaint p = new XPaint();
		
		
		int x = w2 + w/2;
		int y = w2 + header/2;
		int arrowRadius = w/4;
		int bubbleOffset = w/14;
		
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		
		Path path = new Path();
		
		path.moveTo(x - arrowRadius, header);
		path.lineTo(x, h+padding);
		path.lineTo(x + arrowRadius, header);
		path.close();
		
		p.setColor(Color.GRAY);
		c.drawPath(path, p);
		
		p.setColor(Color.WHITE);
		p.setAlpha(INNER_ALPHA);
		
		int sw = DrawUtils.getImageSize(STROKE_WIDTH);
		int halfStroke = sw/2;
		
		float left = w2+halfStroke;
		float top = halfStroke;
		float right = w2 + w -halfStroke;
		float bottom = w2 + header-halfStroke;
		RectF rectangle = new RectF(left, top, right, bottom);
		
		c.drawRoundRect(rectangle, radius, radius, p);
	
		p.setColor(Color.GRAY);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(sw);
		c.drawRoundRect(rectangle, radius, radius, p);
		
		left = x - icon.getWidth()/2;
		top = y - w2/2 - icon.getHeight()/2;
		c.drawBitmap(icon, left , top, p);
		icon.recycle();
	}
	
	public static void drawManInTheMiddleSign (Canvas c) throws Exception {
		
		Bitmap icon = BitmapFactory.decodeResource(MobiTimeApplication.instance.getResources(), R.mipmap.ic_walking_man);
		icon = Bitmap.createScaledBitmap(icon, c.getWidth()/2, c.getHeight()/2, false);
		
		int padding = DrawUtils.getImageSize(PADDING);
		int w2 = padding/2;
		
		int h = c.getHeight()-padding;
		int w = c.getWidth()-padding;
		int header = h - h/6;
		int radius = DrawUtils.getImageSize(CORNER_RADIUS_WALKING);
	
		XPaint p = new XPaint();
		
		
		int x = w2 + w/2;
		int y = w2 + header/2;
		int bubbleOffset = w/14;
		
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		
		Path path = new Path();
		
		// Instead of a triangle, the stem is a rectangle 2 * bubbleOffset wide centred on x; with
		// w = 92, bubbleOffset = 6, so it spans x = 44 to 56 from header to the canvas bottom.
		path.moveTo(x - bubbleOffset, header);
		path.lineTo(x - bubbleOffset, h+padding);
		path.lineTo(x + bubbleOffset, h+padding);
		path.lineTo(x + bubbleOffset, header);
		path.close();
		
		p.setColor(Color.GRAY);
		c.drawPath(path, p);
		
		p.setColor(Color.WHITE);
		p.setAlpha(INNER_ALPHA);
		
		int sw = DrawUtils.getImageSize(STROKE_WIDTH);
		int halfStroke = sw/2;
		
		float left = w2+halfStroke;
		float top = halfStroke;
		float right = w2 + w -halfStroke;
		float bottom = w2 + header-halfStroke;
		RectF rectangle = new RectF(left, top, right, bottom);
		
		c.drawRoundRect(rectangle, radius, radius, p);
	
		p.setColor(Color.GRAY);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(sw);
		c.drawRoundRect(rectangle, radius, radius, p);
		
		left = x - icon.getWidth()/2;
		top = y - w2/2 - icon.getHeight()/2;
		c.drawBitmap(icon, left , top, p);
		icon.recycle();
	}
	
	/**
	 * Carries the three bitmaps and the region id, not the Region itself, from the background
	 * thread to onPostExecute.
	 */
	public static class BitmapResult {
		public Bitmap bitmap, walking, manInTheMiddle;
		public int region;
		
		public BitmapResult (Bitmap bitmap, Bitmap walking, Bitmap manInTheMiddle, int region) {
			this.bitmap = bitmap;
			this.walking = walking;
			this.manInTheMiddle = manInTheMiddle;
			this.region = region;
		}
	}
}
