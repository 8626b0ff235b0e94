/*
 * Models a map path: an array of LatLng points with optional integer bounds and recursively nested
 * child paths. It can be built from given points, from a length-prefixed key/value ByteArrayInput
 * stream, or from a ProtocolBufferInput message with delta-encoded coordinates. The points are
 * converted lazily into cached GeoPoint arrays for the map layers. Because gps is transient,
 * custom writeObject and readObject carry it through Java serialization as microdegree int pairs.
 */
package se.obvonia.android.mobitime.journey.Models;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import org.oscim.core.GeoPoint;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

public class JourneyMapPath implements Serializable
{
   private static final long serialVersionUID = -3888252358132985077L;

   public static final int VERSION = 1;	
   
   /**
    * KEY_BOUNDS and KEY_COORDINATES tag records in the ByteArrayInput constructor.
    * KEY_COORDINATES, KEY_CHILD and KEY_PB_BOUNDS tag fields in the ProtocolBufferInput
    * constructor.
    */
   public static final byte KEY_BOUNDS      = 0x00;
   public static final byte KEY_COORDINATES = 0x01;
   
   public static final byte KEY_PB_BOUNDS = 0x06;
   
   /**
    * Holds four microdegree values that getBounds reads as lat1, lng1, lat2, lng2. It stays null
    * unless a constructor finds a bounds field, and getBounds needs it to be set.
    */
   public int[] bounds;
   
   // Coordinates
   public transient LatLng[] gps;
   /**
    * Filled by getCoordinates on first use. Being transient, it is null again after
    * deserialization and gets rebuilt on demand.
    */
   public transient GeoPoint[] gpsConverted;
   
   /**
    * Separate cache for getVTMCoordinates, filled and rebuilt the same way as gpsConverted.
    */
   private transient GeoPoint[] gpsVtm;
   
   /**
    * Keeps the delta-encoded values exactly as the ProtocolBufferInput constructor received them.
    * It is not transient, so default serialization writes it as well.
    */
   private int[] coords;
   
   public final static byte KEY_CHILD = 0x05;
   
   public JourneyMapPath[] childs;
   
   /**
    * Two paths are equal when both have child arrays and, for each child of this path, the other
    * has a child at the same index whose first VTM coordinate matches. When either side has no
    * coordinates, the coordinate counts must match instead. Extra children on the other side are
    * ignored. An empty child array on this side yields false, because isSame is only set inside
    * the loop.
    */
   @Override
   public boolean equals(Object o)
   {
	   if ( o == null )
		   return false;
	   
	   if ( !(o instanceof JourneyMapPath) )
		   return false;
	   
	   JourneyMapPath mpath = (JourneyMapPath) o;
	 
	   boolean isSame = false;
	   
	   if ( childs == null || mpath.childs == null )
		   return false;
	   
	   for ( int i = 0; i < childs.length; i ++ )
	   {
		   // Compare coordinates
		   
		   JourneyMapPath child1 = childs[i];
		   // The other path having fewer children makes them unequal.
		   if ( i >= mpath.childs.length )
			   return false;
		   JourneyMapPath child2 = mpath.childs[i];
		   
		   GeoPoint gps1[] = child1.getVTMCoordinates();
		   GeoPoint gps2[] = child2.getVTMCoordinates();
		  
		   // Compare the first coordinate
		   if ( gps1.length > 0 && gps2.length > 0 )
		   {
			   if ( ! gps1[0].equals(gps2[0]) )
				   return false;
		   }
		   else
		   {
			   // Compare the coordinate length
			   if ( gps1.length != gps2.length ) return false;
		   }
		   
		   // So far so good.
		   isSame = true;
	   }
	   
	   return isSame;
   }
   
   /**
    * Returns null while gps is null. Otherwise it builds the GeoPoint array once and returns that
    * same cached array on every later call. Replacing gps afterwards does not refresh the cache.
    */
   public GeoPoint[] getCoordinates()
   {
	   if ( gps == null ) return null;
	   
	   // Convert once
	   if ( gpsConverted == null )
	   {
		   gpsConverted = new GeoPoint[gps.length];
		   int cnt = 0;
		   
		   for ( LatLng latLng : gps )
		   {
			   gpsConverted[cnt ++] = new GeoPoint(latLng.latitude, latLng.longitude);
		   }
	   }
	   
	   return gpsConverted;
   }
   
   /**
    * Builds the same conversion as getCoordinates but keeps it in its own cache, so the two
    * getters return distinct array instances.
    */
   public GeoPoint[] getVTMCoordinates()
   {
	   if ( gps == null ) return null;
	   
	   // Convert once
	   if ( gpsVtm == null )
	   {
		   gpsVtm = new GeoPoint[gps.length];
		   int cnt = 0;
		   
		   for ( LatLng latLng : gps )
		   {
			   gpsVtm[cnt ++] = new GeoPoint(latLng.latitude, latLng.longitude);
		   }
	   }
	   
	   return gpsVtm;
   }
   
   /**
    * Bounds and childs stay null for a path built from raw points.
    */
   public JourneyMapPath(LatLng[] gps) 
   {
		super();
		this.gps = gps;
   }

   
   /**
    * Reads one counted block of records, each an unsigned packed key followed by a counted value.
    * If bytes remain after that block, a second counted block holds the children. Each child is
    * itself a counted block that the recursive call parses the same way.
    */
   public JourneyMapPath(ByteArrayInput input)
   {
	   ByteArrayInput bai = input.readPCountedByteArrayInput();
	   
	   while ( bai.remaining() > 0 )
	   {
		   int key = bai.readUPacked();
		   // The value is consumed before the switch, so records with unknown keys are skipped
		   // without losing the stream position.
		   ByteArrayInput val = bai.readPCountedByteArrayInput();
		   
		   switch ( key )
		   {
			   case KEY_BOUNDS:
					bounds = readIntegerArray(val);
				   break;
			   case KEY_COORDINATES:
					// The values come as lat,lng pairs in microdegrees; for example, 59329300
					// becomes 59.3293.
					gps = getGeoPointArray(readIntegerArray(val));
				   break;
		   }
	   }
	   
	   if ( input.remaining() > 0 )
	   {
		   ByteArrayInput bai2 = input.readPCountedByteArrayInput();
		   
		   if ( bai2 !=  null )
		   {
			   Vector vec = new Vector();
			   
			   while ( bai2.remaining() > 0 )
			   {
			   	   // Each child gets its own counted sub-block, and the recursive constructor
			   	   // opens that sub-block again with readPCountedByteArrayInput.
			   	   vec.addElement(new JourneyMapPath(bai2.readPCountedByteArrayInput()));
			   }

			   childs = new JourneyMapPath[vec.size()];
			   vec.copyInto(childs);
		   }
	   }
   }
   
   
   private void swap(int[] arr, int index1, int index2)
   {
	   int tmp = arr[index1];
	   arr[index1] = arr[index2];
	   arr[index2] = tmp;
   }
   
   
   /**
    * Reads a path with delta encoded coordinates, its child paths and its bounding box.
    * 
    * @param pbi
    */
   public JourneyMapPath(ProtocolBufferInput pbi)
   {
	   coords = pbi.getSInt32Array(KEY_COORDINATES);
	   
	   if ( coords != null )
	   {
		   // Each pair of values gives one point, and an odd trailing value is dropped.
		   LatLng befGps [] = new LatLng[coords.length >> 1];
		   
		   int prevLat = 0;
		   int prevLng = 0;
		   int cnt = 0;
		   
		   try
		   {
			   // The loop has no bound check; it ends when indexing past coords throws, and the
			   // empty catch is its normal exit.
			   while ( true )
			   {	   
				   // Each pair holds deltas added to running sums. The first value accumulates in
				   // prevLat but becomes the longitude, and the second becomes the latitude.
				   // Example: pairs (18000000, 59000000) and (1000, -500) give LatLng(59.0, 18.0)
				   // and then LatLng(58.9995, 18.001).
				   prevLat += coords[cnt];
				   prevLng += coords[cnt + 1];
				   befGps[cnt >> 1] = new LatLng(prevLng / 1000000.0, prevLat / 1000000.0);   

				   // Go to the next pair
				   cnt += 2;
			   }
		   }
		   catch ( ArrayIndexOutOfBoundsException ex)
		   {
		   }
		   
		   this.gps = befGps;
	   }
	   
	   // Child messages are parsed recursively. The loop ends when childs[cnt] runs past the array
	   // and throws.
	   ProtocolBufferInput childs[] = pbi.getProtocolBufferInputArray(KEY_CHILD);
	   
	   if ( childs != null )
	   {
		   
		   JourneyMapPath[] tmpChilds = new JourneyMapPath[childs.length];
		   
		   int cnt = 0;
		   
		   try
		   {
			   while ( true )
		   		   tmpChilds[cnt] = new JourneyMapPath(childs[cnt ++]);
		   }
		   catch ( ArrayIndexOutOfBoundsException ex )
		   {
		   }
		   
		   this.childs = tmpChilds;
	   }
	   
	   // Bounds are delta-summed like coordinates, then the two values in each pair are exchanged
	   // to give the lat,lng order that getBounds reads. Example: [18000000, 59000000, 1000, 500]
	   // sums to [18000000, 59000000, 18001000, 59000500] and swaps to [59000000, 18000000,
	   // 59000500, 18001000].
	   int bbx[] = pbi.getSInt32Array(KEY_PB_BOUNDS);
	   
	   if ( bbx != null )
	   {
		   bounds = getAbsoluteCoordinates(bbx);
		   swap(bounds, 0, 1);
		   swap(bounds, 2, 3);
	   }
   }

   /**
    * Including both corners in the builder makes the result span them whichever corner is
    * south-west.
    */
   public LatLngBounds getBounds()
   {
	   LatLng p1 = new LatLng(bounds[0] / 1000000.0, bounds[1] / 1000000.0);
	   LatLng p2 = new LatLng(bounds[2] / 1000000.0, bounds[3] / 1000000.0);
	   
	   LatLngBounds.Builder bld = new LatLngBounds.Builder();
	   bld.include(p1);
	   bld.include(p2);
	   
	   return bld.build();
   }
   
   /**
    * Keeps separate running sums for even and odd positions, turning deltas into absolute values.
    * Example: [10, 20, 3, -5] becomes [10, 20, 13, 15]. An odd-length input still fills its last
    * slot before the next read throws and ends the loop.
    */
   public static int[] getAbsoluteCoordinates(int[] coords1)
   {
	   int befCoord[] = new int[coords1.length];
	  
	   int lat = 0;
	   int lng = 0;
	   int cnt = 0;
	   
	   try
	   {
		   while ( true )
		   {	   
			   lat += coords1[cnt];
			   befCoord[cnt++] = lat;
			   lng += coords1[cnt];
			   befCoord[cnt++] = lng;
		   }
	   }
	   catch ( ArrayIndexOutOfBoundsException ex )
	   {
	   }
		   
	   return befCoord;
   }
   
   /**
    * Sizes the array as remaining bytes divided by four, so 10 bytes give 2 slots. It then reads
    * signed 32-bit values until an IndexOutOfBoundsException arises, either from the reader or
    * from the full array, since ArrayIndexOutOfBoundsException is a subclass.
    */
   protected static int[] readIntegerArray(ByteArrayInput bai)
   {
	  int tmp[] = new int[bai.remaining() >> 2];
	  
	  int cnt = 0;
	  
	  try
	  {
		  while ( true )
			tmp[cnt ++] = bai.readS32(); 
	  }
	  catch ( IndexOutOfBoundsException ex)
	  {
	  }
	  
	  return tmp;
   }
   
   /**
    * Writes the default fields first, then gps as an int[] of lat,lng microdegree pairs, or null
    * when gps is null. The int cast truncates, so 59.32931234 becomes 59329312. readObject must
    * read the values back in this same order.
    */
   private void writeObject(ObjectOutputStream oos)
   throws
      IOException
   {
	  
	  // Default serialization first
	  oos.defaultWriteObject();

	  int tmp[];
	  
	  if ( gps != null )
	  {
		  tmp = new int[gps.length * 2];
		  int cnt = 0;
		  
		  try
		  {
			  while ( true )
			  {
				  LatLng ll = gps[cnt >> 1];
				  tmp[cnt ++] = (int) (ll.latitude * 1000000.0);
				  tmp[cnt ++] = (int) (ll.longitude * 1000000.0);
			  }
		  }
		  catch ( ArrayIndexOutOfBoundsException ex)
		  {
		  }
	  }
	  else
	     tmp = null;
	  
	  oos.writeObject(tmp);
   }
   
   /**
    * Restores gps from the int pairs. gpsConverted and gpsVtm come back null, so the getters
    * rebuild them.
    */
   private void readObject(ObjectInputStream ois)
   throws
      IOException,
      ClassNotFoundException
   {
	   // Default deserialization
	   ois.defaultReadObject();
	   int tmp[] = (int[])ois.readObject();
	   
	   if ( tmp != null )
	   {
		   gps = getGeoPointArray(tmp);
	   }
   }
   
   /**
    * Takes pairs in lat,lng order, unlike the lng-first delta stream in the ProtocolBufferInput
    * constructor. An odd trailing value is ignored.
    */
   private LatLng[] getGeoPointArray(int[] details)
   {
	   LatLng tmp[] = new LatLng[details.length >> 1];
	   int cnt = 0;
	   
	   try
	   {
		   while ( true )
		   {
			   tmp[cnt >> 1] = new LatLng(details[cnt] / 1000000.0, details[cnt+1] / 1000000.0);
			   cnt += 2;
		   }
	   }
	   catch ( ArrayIndexOutOfBoundsException ex)
	   {
	   }
	   
	   return tmp;
   }
   
   
}
