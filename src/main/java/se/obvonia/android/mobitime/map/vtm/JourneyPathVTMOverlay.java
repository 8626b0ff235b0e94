/*
 * Builds one vtm PathLayer for each journey link that has coordinates, colouring walking links
 * gray and other links green or red by the parity of their index. addPath prepares one XPaint and
 * passes it to drawJourneyMapPath, which changes the paint's colour before each link.
 * DrawPathSegment then copies the current colour and width into a fresh LineStyle for that layer.
 * The layers are returned without being added to the map. Any link whose child path is missing or
 * empty gets no layer, so the list can be shorter than links and its indices need not match link
 * indices.
 */
package se.obvonia.android.mobitime.map.vtm;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.map.Map;
import org.oscim.theme.styles.LineStyle;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;

public class JourneyPathVTMOverlay
{
	public static final int COLOR_ONE = Color.argb(255, 56, 142, 60);//dark green
	public static final int COLOR_TWO = Color.argb(255, 211, 47, 47);//dark red

	private JourneyPathVTMOverlay()
	{
	}

	/**
	 * Creates one PathLayer per journey link; the layers are not added to the map here.
	 */
	public static List<PathLayer> addPath(
			final Map journeymap, 
			final JourneyMapPath path,
			final JourneyLink[] links
			)
	{
		// One paint is shared by every segment of this call, and its colour is overwritten for
		// each link.
		XPaint paint = new XPaint(XPaint.p);
		paint.setStrokeWidth(DrawUtils.getImageSize(2.3f));
		paint.setAntiAlias(true);
		paint.setDither(true);
		
		// These four calls only log sizes and do not affect drawing.
		LogUtils.d((Float.toString(DrawUtils.getImageSize(3))));
		LogUtils.d((Float.toString(DrawUtils.getImageSize(2))));
		LogUtils.d((Float.toString(DrawUtils.getImageSize(2.3f))));
		LogUtils.d((Float.toString(DrawUtils.getImageSize(2.5f))));
		
		return drawJourneyMapPath(journeymap, paint, path, links);
	}
	
	private static List<PathLayer> drawJourneyMapPath(
			final Map journeymap,
			final XPaint paint, 
			final JourneyMapPath path,
			final JourneyLink[] links )
	{
		// Built from the paint's starting colour and used only to construct each layer.
		// DrawPathSegment replaces it with the layer's real style.
		LineStyle polylineStyle = new LineStyle(
	            0,
	            "",
	            paint.getColor(),
	            paint.getStrokeWidth(), // strokeWidth 
	            Paint.Cap.BUTT,
	            true, // fixed
	            1,
	            0,
	            0,
	            0,
	            -1,
	            0,
	            false,
	            null,
	            true,
	            null,
	            30f,
	            200f,
	            false);
		
		
		List<PathLayer> pathLayers = new ArrayList<PathLayer>();
		
		for (int i = 0; i < links.length; i++)
		{			
			try
			{
				// The same index i is used on path.childs. An index beyond childs throws
				// ArrayIndexOutOfBoundsException, which the catch below turns into a skip.
				GeoPoint[] vtmPathPositions = path.childs[i].getVTMCoordinates();
				if (vtmPathPositions != null && vtmPathPositions.length >= 1)
				{
					PathLayer pl = new PathLayer(journeymap, polylineStyle);
					// The layer joins the result before it is styled, so if DrawPathSegment fails
					// internally, an empty layer is still returned.
					pathLayers.add(pl);
					if (isWalkingLink(links, i))
					{
						paint.setColor(Color.GRAY);
					}
					else
					{
						// Parity counts walking links too. For bus (0), walk (1) and train (2),
						// both the bus and the train get COLOR_ONE.
						if (i % 2 == 0) {
							paint.setColor(COLOR_ONE);
						} else {
							paint.setColor(COLOR_TWO);
						}
					}
					DrawPathSegment(pl, vtmPathPositions, paint);
				}
				else {
					// Sends null or empty coordinates through the same catch as a missing child,
					// so both cases skip the link.
					throw new ArrayIndexOutOfBoundsException("No positions provided");
				}
			}
			catch(ArrayIndexOutOfBoundsException ex) {
				// Only prints the trace; the loop goes on to the next link.
				ex.printStackTrace();
			}
		}
		
		return pathLayers;
	}
	
	/**
	 * @return wheter the link is a walkinglink or not
	 */
	private static boolean isWalkingLink(JourneyLink[] links, int linkIndex)
	{
		// A NullPointerException here is not the exception the caller catches, so it propagates
		// out of addPath.
		return links[linkIndex].journeyLine.isWalkingLink();
	}

	private static void drawJourneyMapPathPart(
			final PathLayer pl,
			final XPaint paint, 
			final JourneyMapPath pathpart)
	{
		GeoPoint[] vtmPathPositions = pathpart.getVTMCoordinates();
		if (vtmPathPositions != null && vtmPathPositions.length >= 1)
		{
			DrawPathSegment(pl, vtmPathPositions, paint);
		}
	}

	/**
	 * Draw a Part of a Path for a PathLayer
	 * @param pathLayer layer which the Path should be drawn onto
	 * @param drawPoses points that should be drawn
	 * @param paint the paint to paint with the Path
	 */
	public static void DrawPathSegment(		
		PathLayer pathLayer, 
		GeoPoint[] drawPoses,
		XPaint paint
			)
		{

		// Any failure is logged, and the layer keeps whatever style and points it already had.
		try
		{
			List<GeoPoint> pos_list = new ArrayList<GeoPoint>();

	        // A new style per call freezes the paint's colour at this moment, so later colour
	        // changes to the shared paint do not recolour earlier layers.
	        LineStyle polylinestyle = new LineStyle(
	                0,
	                "",
	                paint.getColor(),
	                paint.getStrokeWidth(), // strokeWidth 
	                Paint.Cap.BUTT,
	                true, // fixed
	                1,
					0,
					0,
					0,
	                -1,
	                0,
	                false,
	                null,
	                true,
	                null,
	                30f,
	                200f,
	                false);
	        
	        pathLayer.setStyle(polylinestyle);
			
			for (GeoPoint p : drawPoses)
			{
				pos_list.add(p);
			}
			pathLayer.addPoints(pos_list);
		}
		catch(Exception ex)
		{
			LogUtils.print_stacktrace(ex);
		}
	}
}
