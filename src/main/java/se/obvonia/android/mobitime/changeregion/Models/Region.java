/*
 * Region is one transit region: its identity, name, feature and flag bit masks, colours, validity
 * times, stop area, preferences and web links. It moves between three forms. The binary
 * constructor and getByteArrayOutput read and write a keyed, length-prefixed stream. The cursor
 * constructor and Create load and store a row in the regions table together with its related rows.
 * The static finders build instances through the helper's factory callback, which calls the cursor
 * constructor. Deleting a row fires the trigger, which clears dependent preference, web-link and
 * stop-area rows; cleanUpDeletedRegion clears further cached tables, keyed by regionId.
 */
package se.obvonia.android.mobitime.changeregion.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.internalweblink.Models.WebLink;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.util.FileCache;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class Region extends DBItem implements Serializable
	{
		 public static final String TABLE_NAME	= "regions";

		public static final String ON_DELETE_TRIGGER_NAME							= "delete_region_data";
		/**
		 * Runs after each deleted regions row and uses the old row's values. The layer point is
		 * matched by its _ID against the region's stopareaid, while preferences and web links are
		 * matched on regionid against the region column.
		 */
		public static final String TRIGGER_ON_DELETE_CREATE							= "CREATE TRIGGER if not exists " + ON_DELETE_TRIGGER_NAME + 
																					  "  AFTER DELETE " + 
																					  " ON[" + TABLE_NAME + "] " + 
																					  " for each row " +
																					  " BEGIN " +
																					  "   delete from layerpointsmultible " + 
																					  "  WHERE " + 
																					  BaseColumns._ID + " = old." + Region.COLUMN_STOP_AREA_ID + "; " + 
																					  "\tdelete from regionpreferences" +  
																					  "\tWHERE regionid = old."+ Region.COLUMN_REGION_ID +"; " + 
																					  "\tdelete from weblinks" +  
																					  "\tWHERE regionid = old."+ Region.COLUMN_REGION_ID +"; " + 
					
																					  " END;";

		/**
		 * Seven days in milliseconds. The product is 604800000, which fits in an int, so the
		 * multiplication does not overflow before it is widened to long.
		 */
		public static final long DEFAULT_TABLE_VALID_OVERLAP						= 7*24*60*60*1000;
		
		public static final String COLUMN_NAME										= "name";
		public static final String COLUMN_REGION_ID									= "region";
		public static final String COLUMN_FEATURES									= "features";
		public static final String COLUMN_FEATURES_VEHICLE_MAP						= "featuresVehicleMap";
		public static final String COLUMN_FLAGS										= "flags";
		public static final String COLUMN_VALID_BYTES								= "validsbytes";
		public static final String COLUMN_SMS_NUMBER 								= "smsnumber";
		public static final String COLUMN_STOP_AREA_ID 								= "stopareaid";
		public static final String COLUMN_COLOR_BYTES								= "colorbytes";
		public static final String COLUMN_TIMEZONE_INDEX							= "timezoneindex";

		
		/**
		 * The UNIQUE constraint on the region column lets at most one row exist per region id, so
		 * inserting the same regionId a second time makes Create's insert fail.
		 */
		public static final String TABLE_CREATE =
			           "CREATE TABLE " + TABLE_NAME + " ( " +
			           				     BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement" +
			           				     "," + COLUMN_NAME +" TEXT" +
			           				     ", " + COLUMN_REGION_ID + " INTEGER" +
			           				     ", " + COLUMN_FEATURES + " INTEGER" +
			           				     ", " + COLUMN_FEATURES_VEHICLE_MAP + " INTEGER" +
			           				     ", " + COLUMN_FLAGS + " INTEGER" +
			           				     ", " + COLUMN_SMS_NUMBER + " TEXT" +
			           				     ", " + COLUMN_STOP_AREA_ID + " INTEGER" + 
			           				     ", " + COLUMN_COLOR_BYTES + " BLOB" + 
			           				     ", "+ COLUMN_VALID_BYTES + " BLOB" +
			           				     ", " + COLUMN_TIMEZONE_INDEX + " INTEGER" +  
	
		            					 ", UNIQUE ("+COLUMN_REGION_ID+")" + 
		            				");";

		
		
		/**
		 * Projection handed to the helper's factories. The cursor constructor looks each column up
		 * by name, so the order here does not affect reading.
		 */
		public static final String COLUMS[] = new String[] { 
															 BaseColumns._ID, 
															 COLUMN_NAME, 
															 COLUMN_REGION_ID, 
															 COLUMN_FEATURES, 
															 COLUMN_FEATURES_VEHICLE_MAP,
															 COLUMN_FLAGS, 
															 COLUMN_SMS_NUMBER, 
															 COLUMN_STOP_AREA_ID, 
															 COLUMN_COLOR_BYTES, 
															 COLUMN_VALID_BYTES, 
															 COLUMN_TIMEZONE_INDEX,   
									                       };
		
		/**
		 * Bit masks. Several values repeat across constants, such as 0x0002, 0x0004 and 0x0040, so
		 * a bit only has one meaning once it is known which mask it is tested against. In this
		 * class only FEATURE_CHANGE is ever set, on the features field.
		 */
		public static final int FEATURE_TIMETABLES					= 0x0001;
		public static final int FLAG_TRAFFICINFO					= 0x0002;
		public static final int FEATURE_STOPAREAS					= 0x0200;
		public static final int FEATURE_STOPAREAS_OLD				= 0x0002;
		public static final int FLAG_VERIFY_TABLE					= 0x0004;
		public static final int FEATURE_JOURNEYS					= 0x0004;
		public static final int FLAG_JOURNEY_PATH					= 0x0008;
		public static final int FEATURE_TICKETS						= 0x0010;
		public static final int FLAG_SHARE_SOCIAL_OBJECT			= 0x0020;
		public static final int FEATURE_MAP							= 0x0400;
		public static final int FEATURE_MAP_OLD						= 0x0020;
		public static final int FLAG_TIMETABLE_PATH					= 0x0040;	
		public static final int FEATURE_CARDINFO					= 0x0040;
		public static final int FEATURE_BUYTICKET					= 0x0800;
		public static final int FEATURE_BUYTICKET_OLD				= 0x0080;
		public static final int FEATURE_CHANGE						= 0x0100;
		
		public static final int FEATURE_ACCOUNT						= 0x1000;
		public static final int FLAG_SEARCH_AND_BUY_JOURNEY_IN_MENU	= 0x0800;
		public static final int FLAG_TIMETABLE_SA_SEARCH = 0x0100;
		public static final int FLAG_SMS_TICKET_ORDERS = 0x0200;
		/**
		 * Despite its prefix, this is used as an item key in the binary stream, value 8, alongside
		 * the KEY_ constants rather than as a bit.
		 */
		public static final int		KEY_BUY_SMSNUMBER = 0x0008;
		public static final int FLAG_JOURNEY_USE_LINE_TYPES = 0x0400;
		public static final int FLAG_POINT_TYPE_PHONE_NUMBER = 0x0080;
		public static final int FEATURE_BUYJOURNEY = 0x2000;
		public static final int FEATURE_BUYJOURNEY_OLD = 0x0008;
		public static final int FEATURE_DEVIATIONS = 0x4000;
		
		public static final int     FLAG_NAME_FAVORITES        			= 0x2000;
		
		public static final int FLAG_STOPAREA_MAP_IN_MENU = 0x4000;
		
		public static final int FEATURE_RTM                     = 0x8000;
		public static final int FLAG_GDPR_PREMIUM   = 0x1000;
		
		public static final int FEATURE_USER_ACCOUNT = 0x10000;
		
		
		/**
		 * Indices into valids, whose length is VALID_COUNT. readValids drops any incoming index
		 * outside 0..VALID_COUNT-1.
		 */
		public static final int VALID_STOPAREAS 			= 4;
		public static final int VALID_COUNT 					= 5;
		public static final int VALID_TABLE_OVERLAP 			= 3;

		//itemKeys in region object
		public static final int		KEY_COLORS 				= 0;
		public static final int		KEY_HOMEPAGE 			= 1;
		public static final int		KEY_COORDINATES			= 2;
		public static final int		KEY_SMSTICKET			= 3;
		public static final int		KEY_FLAGS 				= 4;
		public static final int		KEY_TRAFFICURL			= 5;
		public static final int		KEY_VALID				= 6;

		public static final int		KEY_STOPAREA_WGS84		= 9;
		public static final int		KEY_STOPAREA			= 7;
		public static final int KEY_FEATURES_VEHICLE_MAP    = 10;
		public static final int		REGION_KEY_WEB_LINK_LIST= 11;
		public static final int		REGION_KEY_TIMEZONE     = 13;
		public static final int		REGION_KEY_TIME_ZONE_INDEX = 14;
		
		protected static final String ATTRIBUTES_STORE = "ra";
		
		public static final FileCache ATTRIBUTES_CACHE = new FileCache( ATTRIBUTES_STORE );
		
		public static final String ICON_NAME					= DrawUtils.getImageName( "", 16, 16);
		public static final String HEADER_ICON_NAME				= DrawUtils.getImageName( "g/hi/", 16, 16);
		public static final String MAIN_ICON_NAME				= DrawUtils.getImageName( "g/hi/", 32, 32);
		public static final String MAIN_ICON_NAME_NORMAL		= DrawUtils.getImageName( "", 32, 32);
		public static final String LARGE_ICON_NAME				= DrawUtils.getImageName( "", 96, 96);
		public static final String LARGE_ICON_NAME_HEADER		= DrawUtils.getImageName( "g/hi/", 96, 96);
		public static final String BG_IMAGE_NAME		    	= DrawUtils.getImageName( "bg/",400, 160 );
		
		public static final transient String DEFAULT_NAME 	= "unknown region";
		
		public Region()
			{
				this(-1);
			}
		
		/**
		 * Builds a placeholder that isDefaultInstance recognises. For example, id 12 gives the
		 * name "unknown region 12" and features equal to FEATURE_CHANGE alone, since features
		 * starts at zero.
		 */
		public Region(int region_id)
			{
				this.regionId 		= region_id;
				this.name			= DEFAULT_NAME + " " + region_id;
				this.colors			= RegionColorExtractor.COLORS_DEFAULT;
				this.features 		|= FEATURE_CHANGE;
				this.preferences	= new RegionPreferences(region_id);
				this.timeZoneIndex  = 0;
			}
		
		public Region(ByteArrayInput bis)
			{
				// Set before parsing, so a stream without a KEY_VALID item, or one whose valid
				// list lacks index 3, keeps the seven-day default.
				valids[VALID_TABLE_OVERLAP] = DEFAULT_TABLE_VALID_OVERLAP;
				this.regionId = (int)bis.readUPacked();
				this.features = (int)bis.readUPacked();
				this.name	  = bis.readString();
				
				// The remaining bytes are a single counted block of items. Each item is a packed
				// key followed by its own counted payload, so keys without a branch below are
				// skipped whole and parsing stays aligned.
				ByteArrayInput pcounted = bis.readPCountedByteArrayInput();
				
				// This constructor never creates preferences, so preferences stays null and Create
				// skips inserting a preferences row for regions built from a stream.
				if ( pcounted != null )
					{
						while( pcounted.remaining() > 0 )
							{
								int itemKey 	 	    = (int)pcounted.readUPacked();
								ByteArrayInput bistmp 	= pcounted.readPCountedByteArrayInput();
								
								if ( itemKey == KEY_COLORS )
									{
										readColors( bistmp );
									}
								else if ( itemKey == KEY_FLAGS )
									{
										this.flags = (int)bistmp.readUPacked();
									}
								else if ( itemKey == KEY_VALID )
									{
										readValids( bistmp );
									}
								else if ( itemKey == KEY_STOPAREA_WGS84 )
									{
										try 
											{
												// Reads the stop area with version byte 1 and tags
												// it with this region's id. A NoClassDefFoundError
												// is swallowed, which leaves stoparea null.
												this.stoparea = LayerPoint.readLayerPoint(bistmp, (byte)1 );
										
												this.stoparea.region = regionId;
											}
										catch( java.lang.NoClassDefFoundError e )
											{
											}
									}	
								else if ( itemKey == KEY_BUY_SMSNUMBER )
									{
										this.smsnumber = bistmp.readString();
									}
								else if ( itemKey == KEY_FEATURES_VEHICLE_MAP )
									{
										this.featuresVehicleMap = (int)bistmp.readUPacked();
									}
								else if ( itemKey == REGION_KEY_WEB_LINK_LIST )
									{
										try
											{
												// The payload is a run of counted protocol-buffer
												// messages, each becoming one WebLink. Any exception
												// stops the loop, keeping the links already added
												// and logging the trace.
												while ( bistmp.remaining() > 0)
													{
														ProtocolBufferInput pbiStopArea = new ProtocolBufferInput( bistmp.readPCountedByteArray() );
														
														WebLink weblink = new WebLink( regionId,pbiStopArea );
													
														this.webLinkList.add( weblink );
													}
											}
										catch ( Exception e )
											{
												e.printStackTrace();
											}
									}
								else if( itemKey == REGION_KEY_TIME_ZONE_INDEX)
									{
										this.timeZoneIndex = (int)bistmp.readUPacked();
									}
								
							}
					}
			}	
		
		/**
		 * Reads scalar columns by name, then decodes the colour and validity blobs. It then loads
		 * the linked stop area, preferences and web links through db using the stored stopAreaId
		 * and regionId.
		 */
		public Region(SQLiteDatabase db, Cursor cursor)
			{
				super( cursor );
				
				this.name					= cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
				this.regionId				= cursor.getInt(cursor.getColumnIndex(COLUMN_REGION_ID));
				this.features				= cursor.getInt(cursor.getColumnIndex(COLUMN_FEATURES));
				this.featuresVehicleMap     = cursor.getInt(cursor.getColumnIndex(COLUMN_FEATURES_VEHICLE_MAP));
				this.flags					= cursor.getInt(cursor.getColumnIndex(COLUMN_FLAGS));
				this.timeZoneIndex          = cursor.getInt(cursor.getColumnIndex(COLUMN_TIMEZONE_INDEX));
				this.smsnumber				= cursor.getString(cursor.getColumnIndex(COLUMN_SMS_NUMBER));
				this.stopAreaId				= cursor.getLong(cursor.getColumnIndex(COLUMN_STOP_AREA_ID));
				
				byte[] colorbytes			= cursor.getBlob(cursor.getColumnIndex(COLUMN_COLOR_BYTES));
				byte[] validsbytes			= cursor.getBlob(cursor.getColumnIndex(COLUMN_VALID_BYTES));
				
				this.colors					= RegionColorExtractor.getColors(colorbytes,RegionColorExtractor.COLORS_DEFAULT);
				
				// Takes the same index/seconds pairs that getValidBytes writes, so each stored
				// value comes back converted to milliseconds.
				readValids( new ByteArrayInput( validsbytes ) );
				
				this.stoparea				= LayerPoint.FindFromMulti(db, this.stopAreaId);							
				this.preferences			= RegionPreferences.Find(db, this.regionId);
				this.webLinkList            = WebLink.FindAll(db, regionId);
				
				// When no preferences row exists, one is created and inserted, so loading a region
				// can write to db.
				if ( this.preferences == null )
					{
						this.preferences = new RegionPreferences( this.regionId );
						this.preferences.Create(db);
					}
			}

		// Removes the region's cached queries, timetables and layer points
		public void cleanUpDeletedRegion(MobiTimeDBOpenHelper helper)
			{
				try
					{
						SQLiteDatabase db = helper.getWritableDatabase();
						db.execSQL(String.format("delete from journeyqueries WHERE regionid=%d;", this.regionId));
						db.execSQL(String.format("delete from timetablereferences WHERE region=%d;", this.regionId));
						db.execSQL(String.format("delete from layerpointsmultible WHERE regionid=%d;", this.regionId));
						db.execSQL(String.format("delete from layerpointssingle WHERE regionid=%d;", this.regionId));
					}
				catch ( SQLException e )
					{
						LogUtils.print_stacktrace(e);
					}
			}

		/**
		 * A FindAll with a null selection returns every regions row. The factory turns each row
		 * into a Region through the cursor constructor, and the loop keeps only the items that
		 * really are Regions.
		 */
		public static List<Region> getRegions(MobiTimeDBOpenHelper helper)
			{
				List<DBItem> items = helper.FindAll(TABLE_NAME, null, null, null, null, new MobiTimeDBOpenHelper.IDBFactory()
					{
						@Override
						public String[] getColums()
							{
								return COLUMS;
							}

						@Override
						public DBItem Construct(SQLiteDatabase db, Cursor cursor)
							{
								return new Region(db, cursor);
							}
					});
				
				List<Region> regions = new ArrayList<Region>();
				
				for (DBItem item : items)
					{
						if ( item instanceof Region )
							regions.add((Region) item);
					}
				
				return regions;
			}

		public static Region getRegion(MobiTimeDBOpenHelper helper, int region_id)
			{
				// Matches on the region column, not _ID. Because of the UNIQUE constraint at most
				// one row can match.
				return (Region) helper.Find(TABLE_NAME, COLUMN_REGION_ID + " = ?", new String[]{ Integer.toString(region_id) }, new MobiTimeDBOpenHelper.IDBFactory()
					{
						@Override
						public String[] getColums()
							{
								return COLUMS;
							}

						@Override
						public DBItem Construct(SQLiteDatabase db, Cursor cursor)
							{
								return new Region(db, cursor);
							}
					});
			}

		@Override
		public long Create(SQLiteDatabase db)
			{
				ContentValues newValues = new ContentValues();
			
				// The stop area is inserted first so its new row id can be stored in stopareaid.
				// With no stop area, stopAreaId keeps its current value, which defaults to -1.
				if ( this.stoparea != null )
					{
						stopAreaId = this.stoparea.Create(db);
					}
				
				newValues.put(COLUMN_NAME, 		 			this.name );
				newValues.put(COLUMN_REGION_ID,	 			this.regionId );
				newValues.put(COLUMN_FEATURES, 	 			this.features );
				newValues.put(COLUMN_FEATURES_VEHICLE_MAP, 	this.featuresVehicleMap );
				newValues.put(COLUMN_TIMEZONE_INDEX, 	    this.timeZoneIndex );
				newValues.put(COLUMN_FLAGS, 	 			this.flags );
				newValues.put(COLUMN_SMS_NUMBER, 			this.smsnumber );
				newValues.put(COLUMN_STOP_AREA_ID,   		this.stopAreaId);
				newValues.put(COLUMN_COLOR_BYTES,   		RegionColorExtractor.getColorBytes(this.colors));
				newValues.put(COLUMN_VALID_BYTES, 			getValidBytes() );
				
				// SQLiteDatabase.insert returns -1 on failure, for example when the regionId
				// already exists. The preferences and web links below are still created in that
				// case.
				this.id = db.insert(TABLE_NAME, null, newValues);
	
				if ( this.preferences != null )
					{
						this.preferences.Create(db);
					}
				
				if( this.webLinkList != null )
					{
						for (WebLink webLink : webLinkList)
							{
								webLink.Create( db );
							}
					}
				
				return this.id;
			}

		@Override
		public int Update(SQLiteDatabase db)
			{
				throw new RuntimeException("Not implemented");
			}
		
		@Override
		public int Delete(SQLiteDatabase db)
			{
				// Deletes by the row id, not by regionId, so id must come from a loaded or
				// inserted row. The delete trigger then removes the dependent rows.
				return( db.delete(TABLE_NAME, BaseColumns._ID+" = ?", new String[]{ Long.toString( id)}));
			}
		
        /**
         * Entries are in milliseconds, but they are stored and streamed as whole seconds, so
         * sub-second parts are lost on a round trip.
         */
        public long[] valids  = new long[VALID_COUNT];
        public int regionId; 
        public String name;
        public int features;
        public int flags;
        public int timeZoneIndex;
        public int featuresVehicleMap; 
        public String smsnumber;
        public LayerPoint stoparea;
        /**
         * Starts at -1, meaning no stop-area row. It is replaced when Create inserts a stop area
         * or a row is loaded.
         */
        public long stopAreaId = -1;
        /**
         * Holds the same array reference as COLORS_DEFAULT until other colours are read.
         */
        public int colors[] = RegionColorExtractor.COLORS_DEFAULT;
        public RegionPreferences preferences; 
        public  List<WebLink> webLinkList = new ArrayList<WebLink>();
        

        /**
         * Reads pairs of a packed index and an unsigned 32-bit seconds value until the input is
         * empty. For example, index 3 with 604800 becomes valids[3] = 604800000 ms.
         */
        public void readValids( ByteArrayInput bi)
            {
                while( bi.remaining()>0)
                {
                    int vi = (int)bi.readUPacked();
                    long vl = bi.readU32()*1000L;
                    if (vi >= 0 && vi < VALID_COUNT)
                        valids[vi] = vl;
                }
            }

        public void readColors( ByteArrayInput bi )
            {
            	colors = XUtils.readColors(bi, RegionColorExtractor.COLORS_DEFAULT );
            }

        /**
         * Writes every slot, VALID_COUNT pairs, including zeros, as an index followed by the
         * seconds value. For example, 604800000 ms is written as 604800.
         */
        public byte[] getValidBytes()
            {
            	ByteArrayOutput bo = new ByteArrayOutput();
                
            	if ( valids != null )
            		{
	    				for (int i=0; i<valids.length; i++)
			                {
			                    bo.writeUPacked( i );
			                    bo.writeU32( valids[i]/1000 );
			                }
            		}
            	
                return(bo.toByteArray());
            }
        
        /**
         * Writes the layout that the stream constructor parses: id, features and name, then one
         * counted block of keyed, counted items.
         */
        public ByteArrayOutput getByteArrayOutput()
            {
                ByteArrayOutput bo= new ByteArrayOutput();
                bo.writeUPacked(regionId);
                bo.writeUPacked(features);
                bo.writeString(name);

                ByteArrayOutput bos = new ByteArrayOutput();

                if (colors!=null)
                {
                    bos.writeUPacked(KEY_COLORS);
                    ByteArrayOutput bosi = new ByteArrayOutput();
                    XUtils.writeColors(bosi,colors);
                    bos.writePCountedByteArrayOutput(bosi);
                }
                
                // Flags are always written, even when they are zero.
                bos.writeUPacked(KEY_FLAGS);
                ByteArrayOutput bosi = new ByteArrayOutput();
                bosi.writeUPacked(flags);
                bos.writePCountedByteArrayOutput(bosi);

                if (valids!=null)
                    {
                        bos.writeUPacked(KEY_VALID);
                        bosi = new ByteArrayOutput();
                        for (int i=0;i<valids.length;i++)
                        {
                            // Same pair encoding as getValidBytes.
                            bosi.writeUPacked(i);
                            bosi.writeU32(valids[i]/1000);
                        }
                        bos.writePCountedByteArrayOutput(bosi);
                    }

                // Written under the same key the reader uses for its version-1 stop-area read.
                if (this.stoparea != null )
                    {
                        bos.writeUPacked(KEY_STOPAREA_WGS84);
                        bos.writePCountedByteArrayOutput(this.stoparea.getByteArrayOutput());	
                    }
                
                if ( this.smsnumber != null )
                    {
                        bos.writeUPacked(KEY_BUY_SMSNUMBER);
	                    ByteArrayOutput bosl = new ByteArrayOutput();
	                    bosl.writeString( this.smsnumber );
	                    bos.writePCountedByteArrayOutput(bosl);
                    }
                
                    {
                        bos.writeUPacked(KEY_FEATURES_VEHICLE_MAP);
                        ByteArrayOutput bosn = new ByteArrayOutput();
                        bosn.writeUPacked( this.featuresVehicleMap );
                        bos.writePCountedByteArrayOutput(bosn);

                    }
                
                // An empty list still writes the key with an empty payload, which the reader turns
                // into no links.
                if ( webLinkList != null )
                	{
	            		bos.writeUPacked( REGION_KEY_WEB_LINK_LIST );
	    		    	ByteArrayOutput link = new ByteArrayOutput();
	
	    		    	// Each link is wrapped in its own count, matching the reader's
	    		    	// readPCountedByteArray loop.
	    		    	for(int i = 0; i < this.webLinkList.size();i++)
                            {
                                link.writePCountedByteArray(this.webLinkList.get(i).getProtocolBufferOutput().toByteArray());
                            }
	    		    	
	    		    	bos.writePCountedByteArrayOutput(link);
                	}
                
            	// Always written, so a stream from this method restores timeZoneIndex.
            	bos.writeUPacked( REGION_KEY_TIME_ZONE_INDEX );
            	ByteArrayOutput timezone = new ByteArrayOutput();
            	timezone.writeUPacked(timeZoneIndex);
    		    
            	bos.writePCountedByteArrayOutput(timezone);
            	
                bo.writePCountedByteArrayOutput(bos);

                return bo;
            }
		
		/**
		 * Identity is regionId alone, matching hashCode, so two instances with different names but
		 * the same id compare equal.
		 */
		@Override
		public boolean equals(Object o)
			{
				if ( o instanceof Region )
					return ((Region) o).regionId == this.regionId;
				
				return(false);
			}
		
		/**
		 * True only for placeholders as built by Region(int): an exact "unknown region <id>" name
		 * and features equal to FEATURE_CHANGE with no other bits. A null region or null name
		 * throws inside the try, which is logged and gives false.
		 */
		public static boolean isDefaultInstance( Region region )
			{
				boolean result = false;
				
				try
					{
						result = region.name.equals(DEFAULT_NAME + " " + region.regionId ) && region.features == FEATURE_CHANGE;
					}
				catch(Exception e)
					{
						LogUtils.print_stacktrace(e);
					}
				
				return ( result );
			}
		
		@Override
		public int hashCode()
			{
				return regionId;
			}

		@Override
		public String toString() 
			{
				// Returns the name as is, which can be null for a row with a null name.
				String Name = name;
				 
				return Name;
			}
		
		/**
		 * Prefixes the resource with the region id, so id 12 and "logo.png" give "12/logo.png".
		 */
		public String getResourceName(String resource)
			{
				return regionId + "/" + resource;
			}
		
		/**
		 * One colour entry, as an id and a colour value.
		 */
		public static class Color implements Serializable
			{
				public static final int	KEY_ID		= 0x1;
				public static final int	KEY_COLOR 	= 0x2;
				
				public static final int COLOR_SCREEN1	= 0x51;
				public static final int COLOR_SCREEN2	= 0x52;
				
				public int id, color;
				
				public Color()
					{
						
					}
				
				public Color( int id, int color )
					{
						this.id    = id;
						this.color = color;
					}
				
				/**
				 * Reads protocol-buffer field 1 as an int32 id and field 2 as a fixed 32-bit
				 * colour.
				 */
				public Color(ProtocolBufferInput pbi)
					{
						this.id   	 = pbi.getInt32( KEY_ID );
						this.color = pbi.getFixedInt32( KEY_COLOR );
					}
			}
	}
