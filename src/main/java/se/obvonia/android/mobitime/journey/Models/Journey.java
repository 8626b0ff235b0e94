/*
 * Models one planned journey as an ordered array of JourneyLink legs, together with scheduled and
 * real times, duration, change and zone counts, prices and a map path. It is filled either from a
 * ProtocolBufferInput keyed by the KEY_ tags or from a JsonObject through restore. Booking state
 * lives in two places: a journey-wide booking number and per-link order numbers. The order-number
 * helpers use a link index to choose between them, and a negative index selects the journey
 * itself. A link counts as bookable when its rtm_avail flag is set, and the booked check, the
 * bookable counters and the RTM map all key off that flag. Price helpers pick a price by the first
 * selected ticket code.
 */
package se.obvonia.android.mobitime.journey.Models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import se.obvonia.android.helpers.SerializableIntegerMap;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.JourneyPriceList;
import se.obvonia.android.mobitime.stoparea.Models.ScheduledTime;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class Journey implements Serializable
{
	private static final long serialVersionUID = 3249098415423473305L;

	/**
	 * Field tags looked up in the ProtocolBufferInput given to the protobuf constructor; each tag
	 * selects one nested message, array, number or string.
	 */
	private static final int KEY_SEQNR=1;
	private static final int KEY_DEP_TIME=2;
	private static final int KEY_ARR_TIME=3;
	private static final int KEY_REAL_DEP_TIME=4;
	private static final int KEY_REAL_ARR_TIME=5;
	private static final int KEY_DURATION=6;
	private static final int KEY_REAL_DURATION=7;
	private static final int KEY_ID=8;
	private static final int KEY_CHANGE_COUNT=9;
	private static final int KEY_ZONE_COUNT=10;
	private static final int KEY_ZONE_ID=11;
	private static final int KEY_PRICE_LIST=12;
	private static final int KEY_LINKS=13;
	private static final int KEY_MAP_PATH=14;
	public static final int KEY_JOURNEY_ORDER_ID=15;

	/**
	 * Both flags are set in the protobuf constructor by OR-ing over the links, so each is true
	 * when at least one link has notes or deviations.
	 */
	public boolean hasLineNotes;
	public boolean hasDeviations;

	/**
	 * Derived in the protobuf constructor from deptime's milliseconds, and only when a departure
	 * time is present; restore reads it as stored.
	 */
	public String depdate;
	public String ticketSession;

	/**
	 * These time getters return null when the time is absent and otherwise give the
	 * ScheduledTime's clock text, optionally in the given time zone.
	 */
	public String getDepTime()
	{
		return deptime != null ? deptime.toClock() : null;
	}
	public String getDepTime(TimeZone timezone)
	{
		return deptime != null ? deptime.toClock(timezone) : null;
	}
	public String getArrTime()
	{
		return arrtime != null ? arrtime.toClock() : null;
	}
	public String getArrTime(TimeZone timezone)
	{
		return arrtime != null ? arrtime.toClock(timezone) : null;
	}

	public String getDuration()
	{
		// The duration is held in seconds and is multiplied by 1000 to get milliseconds before
		// formatting, so 1800 s is passed as 1800000.
		return StringUtils.durationToText(duration*1000,12);
	}

	/**
	 * Two journeys are equal when departure date, departure and arrival times, duration, changes
	 * and zones all match; links, prices and booking numbers are not compared.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean equal=false;
		if(o instanceof Journey)
		{
			Journey j=(Journey) o;
			equal=XUtils.equals(depdate, j.depdate) && XUtils.equals(deptime, j.deptime) && changes==j.changes && zones==j.zones && XUtils.equals(arrtime, j.arrtime) && XUtils.equals(duration, j.duration);
		}
		return equal;
	}

	/**
	 * Stops at the first link with rtm_avail, so the result equals getNumberOfBookableLinks() > 0;
	 * links must be non-null.
	 */
	public boolean containsCallForTrafic()
	{
		boolean includesBookableLinks=false;
		for(int i=0;i<links.length;i++)
		{
			if(links[i].rtm_avail)
			{
				includesBookableLinks=true;
				break;
			}
		}
		return includesBookableLinks;
	}

	public ScheduledTime deptime;
	public ScheduledTime arrtime;
	public ScheduledTime realdeptime;
	public ScheduledTime realarrtime;
	/**
	 * Both durations are in seconds; realduration is 0 when the input lacks it.
	 */
	public int duration;		//sec
	public int realduration;	//sec
	public int changes;
	public int zones;
	public JourneyPriceList priceList;
	public JourneyLink links[];
	public int seqno;
	public JourneyMapPath path;
	// If the journey is included in a booking, this tells us the booking id.
	private String bookingNumber;

	/**
	 * Bit flags that combine into one state value; for example, 6 means canceled and ticket
	 * refunded, and 0 has no bits set.
	 */
	public static final int RTM_STATE_UNKNOWN = 0;
	public static final int RTM_STATE_ORDERD = 1; 
	public static final int RTM_STATE_CANCELED = 2;
	public static final int RTM_STATE_TICKET_REFUNDED = 4;
	/**
	 * Maps the index of each rtm_avail link to false; it is built by addRTMs at the end of the
	 * protobuf constructor.
	 */
	public SerializableIntegerMap linksWithRTM;

	/**
	 * Leaves every field at its default; restore and getFakeJourney start from this.
	 */
	public Journey()
	{
	}

	/**
	 * Each optional nested message leaves its field null when the tag is missing. addRTMs runs
	 * last because it reads links, which must be filled by then.
	 */
	public Journey(ProtocolBufferInput input)
	{
		ProtocolBufferInput item = input.getProtocolBufferInput(KEY_DEP_TIME);
		if(item != null)
		{
			deptime = new ScheduledTime(item);
			depdate = StringUtils.dateToText(deptime.getTimeMS(), 1408);
		}
		item = input.getProtocolBufferInput(KEY_ARR_TIME);
		if(item != null)
		{
			arrtime = new ScheduledTime(item);
		}
		item = input.getProtocolBufferInput(KEY_REAL_DEP_TIME);
		if(item != null)
		{
			realdeptime = new ScheduledTime(item);
		}
		item = input.getProtocolBufferInput(KEY_REAL_ARR_TIME);
		if(item != null)
		{
			realarrtime = new ScheduledTime(item);
		}
		// Duration is read without a default, while the counts default to 0 and seqno defaults to
		// -1 when absent.
		duration = input.getInt32(KEY_DURATION);
		realduration = input.getInt32(KEY_REAL_DURATION, 0);
		changes = input.getInt32(KEY_CHANGE_COUNT, 0);
		zones = input.getInt32(KEY_ZONE_COUNT, 0);
		seqno = input.getInt32(KEY_SEQNR, -1);

		ProtocolBufferInput priceData = input.getProtocolBufferInput(KEY_PRICE_LIST);
		if (priceData != null)
			priceList = new JourneyPriceList(priceData);

		ProtocolBufferInput items[] = input.getProtocolBufferInputArray(KEY_LINKS);
		if(items != null)
		{
			links = new JourneyLink[items.length];
			for(int i=0;i<items.length;i++)
			{
				links[i] = new JourneyLink(items[i]);
				// The |= accumulates across the loop, so a later link without notes cannot clear a
				// flag set by an earlier one.
				hasLineNotes |= links[i].hasNotes();
				hasDeviations |= links[i].deviations !=null;
			}
		}

		item = input.getProtocolBufferInput(KEY_MAP_PATH);
		if(item != null)
			path = new JourneyMapPath(item);

		// Restore an existing order for this journey
		bookingNumber = input.getString(KEY_JOURNEY_ORDER_ID);

		// Initialize RTM state hash map
		addRTMs();
	}

	public boolean hasPrices()
	{
		// True only when a price array exists and has at least one entry.
		return priceList != null && priceList.prices != null && priceList.prices.length>0;
	}
	
	public void setJourneyOrderNumber(String num)
	{		
		bookingNumber = num;
	}

	public String getJourneyOrderNumber()
	{
		return bookingNumber;
	}

	/**
	 * The rules are checked in order: a journey-wide booking number means booked, and zero
	 * bookable links also counts as booked. Otherwise every bookable link needs its own order
	 * number. For example, links [bookable+booked, not bookable, bookable+unbooked] give false.
	 */
	public boolean isJourneyBooked()
	{		
		boolean isBooked=false;
		// Was an order number set to the journey
		if(bookingNumber != null)
		{
			isBooked = true;
		}
		else if(getNumberOfBookableLinks() == 0)
		{
			isBooked = true; // Journey is not bookable
		}
		// Return the link state
		else
		{
			boolean allBooked = true;
			for(JourneyLink link : links)
			{
				if(link.isBookable() && link.isBooked() == false)
				{
					allBooked = false;
					break;
				}					
			}
			isBooked = allBooked;
		}
		return isBooked;
	}

	public static boolean isJourneyOrderCanceledAndTicketRefunded(long bitState)
	{
		// Both bits must be set: a state of 6 gives true, and a state of 2 gives false.
		return isJourneyOrderCanceled(bitState) && isJourneyTicketRefunded(bitState);
	}

	public static boolean isJourneyOrderCanceled(long bitState)
	{
		return (bitState & RTM_STATE_CANCELED) != 0;
	}

	public static boolean isJourneyTicketRefunded(long bitState)
	{
		return (bitState & RTM_STATE_TICKET_REFUNDED) != 0;
	}

	// Find index of the link matching the first link of the given journey
	public int indexOfLink(Journey newJourneyInfo)
	{
		// Returns -1 for a null journey, for a journey without links, or when no link equals its
		// first link.
		int linkIndex = -1;
		// Check if the list needs to be checked by journey
		if(newJourneyInfo != null)
		{
			if(newJourneyInfo.getJourneyOrderNumber() != null)
			{
				// -2 marks a journey-wide order. Passed on, it sends setOrderNumberToLinkOrJourney
				// to the journey branch and makes getOrderNumberForLink return bookingNumber.
				linkIndex = -2; // Set easy to handle index
			}
			// If the journey order number is not set, look up its first link
			else if(newJourneyInfo.links != null && newJourneyInfo.links.length > 0)
			{
				linkIndex = indexOfLink(newJourneyInfo.links[0]);
			}
		}	
		return linkIndex;
	}

	/**
	 * Clears every link order number that equals sessionId; the journey-wide bookingNumber is left
	 * unchanged.
	 */
	public void removeLinkOrderNumbersWhereMatch(String sessionId)
	{
		if(links != null)
		{
			for(JourneyLink link : links)
			{
				if(XUtils.equals(link.getBookedOrderNumber(), sessionId))
					link.setOrderNumber(null);
			}
		}
	}

	// Find index of first link equal to the given link
	public int indexOfLink(JourneyLink newLink)
	{
		// Matching uses JourneyLink.equals, so a link matches when its line and its from and to
		// nodes are equal, whatever its booking state.
		if(links != null && newLink != null)
		{
			int length = links.length;
			for(int i=0;i<length;i++)
			{
				if(XUtils.equals(links[i], newLink))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * A link's own order number overrides the journey's. Any index outside 0..links.length-1, such
	 * as -1 or -2, falls back to bookingNumber.
	 */
	public String getOrderNumberForLink(int linkIndex)
	{
		String orderNumber = bookingNumber;
		if(links != null && linkIndex >= 0 && linkIndex < links.length)
		{
			String orderNumberLink = links[linkIndex].getBookedOrderNumber();
			if(orderNumberLink != null)
				orderNumber = orderNumberLink;
		}		
		return orderNumber;
	}

	public void setOrderNumberToLinkOrJourney(int linkIndex, String orderNumber)
	{
		// Set order number to link
		if(links != null && linkIndex >= 0)
		{
			links[linkIndex].setOrderNumber(orderNumber);
		}
		// Or to journey
		else
		{
			setJourneyOrderNumber(orderNumber);
		}
	}

	/**
	 * Counts the links with rtm_avail, the same flag that isBookable reports; links must be
	 * non-null.
	 */
	public int getNumberOfBookableLinks()
	{
		int numberOfBookableLinks=0;
		for(int i=0;i<links.length;i++)
		{
			if(links[i].rtm_avail)
			{
				numberOfBookableLinks++;
			}
		}
		return numberOfBookableLinks;
	}

	public ArrayList<Integer> getBookableLinkIndexes()
	{
		// Indexes come out in ascending order and refer to the same links that
		// getNumberOfBookableLinks counts.
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		for(int i=0;i<links.length;i++)
		{
			if(links[i].rtm_avail)
			{
				indexes.add(i);
			}
		}
		return indexes;
	}

	private void addRTMs()
	{
		// Every bookable link starts with the value false; the map is keyed by index, so the
		// reverse loop does not change its contents.
		linksWithRTM = new SerializableIntegerMap();
		// Go from last link to first
		for(int i=links.length-1;i>=0;i--)
		{
			if(links[i].rtm_avail)
				linksWithRTM.put(i, false);
		}
	}

	/**
	 * Only the first selected code is used. With price types [A, B], a selection of B gives 1, a
	 * selection of C or an empty selection gives 0, and an empty price array gives -1.
	 */
	public int getPriceIndex(List<RegionJourneyTicketCode> selectedTicketCodes)
	{
		if(priceList==null || priceList.prices==null)
			return -1;
		String ticketcode;
		try{
			if(selectedTicketCodes!=null && selectedTicketCodes.size()>0)
			{
				ticketcode=selectedTicketCodes.get(0).ticketcode;
				for(int i=0;i<priceList.prices.length;)
				{
					JourneyPrice jp=priceList.prices[i];
					// A null ticket code matches the first price.
					if(ticketcode==null || ticketcode.equals(jp.type))
					{
						return i;
					}
					i++;
				}
			}
		}catch(ArrayIndexOutOfBoundsException ex){}
		if(priceList.prices.length>0)
			return 0;
		return -1;
	}
	public JourneyPrice getPrice(List<RegionJourneyTicketCode>  list)
	{
		if(priceList==null || priceList.prices==null)
		{
			return null;
		}

		// The index is -1 only when the price array is empty, and this returns null in that case.
		int index = getPriceIndex(list);

		return index == -1 ? null : priceList.prices[index];
	}


	public String getPriceString(List<RegionJourneyTicketCode> selectedTicketCodes)
	{
		if(priceList==null || priceList.prices==null)
			return null;
		// Building and rendering the string is left to JourneyPriceCart, which is given every
		// price and the selection.
		JourneyPriceCart priceCart=new JourneyPriceCart(priceList.prices);
		priceCart.init(selectedTicketCodes);
		return priceCart.getPriceString();
	}

	public String getQuantityTypeAndPriceString(List<RegionJourneyTicketCode> selectedTicketCodes)
	{
		if(priceList==null || priceList.prices==null)
			return null;
		JourneyPriceCart priceCart=new JourneyPriceCart(priceList.prices);
		priceCart.init(selectedTicketCodes);
		return priceCart.toString();
	}

	public String getJourneyPriceString()
	{
		// Uses only the first price, rendered by toStringInverse, and returns null when there is
		// none.
		if(priceList == null || priceList.prices == null || priceList.prices.length <= 0)
			return null;
		
		return priceList.prices[0].toStringInverse();
	}

	public static Journey getFakeJourney()
	{
		Journey journey=new Journey();
		return journey;
	}

	/**
	 * A Journey deserializer copies each known key from jobj only when the key is present, so
	 * absent keys keep their constructor defaults. Nested times, prices, links and path are parsed
	 * with a plain Gson, and depdate and both flags are taken as stored rather than recomputed.
	 */
	public static Journey restore(final JsonObject jobj)
	{
		return new GsonBuilder().registerTypeAdapter(Journey.class,
				new JsonDeserializer<Journey>(){
					@Override
					public Journey deserialize(JsonElement json, Type typeOfT,
							JsonDeserializationContext context) throws JsonParseException
					{
						Gson gson=new Gson();
						Journey object=new Journey();
						if(jobj.has("depdate"))
							object.depdate=jobj.get("depdate").getAsString();
						if(jobj.has("deptime"))
							object.deptime=(ScheduledTime)gson.fromJson(jobj.getAsJsonObject("deptime"), ScheduledTime.class);
						if(jobj.has("arrtime"))
							object.arrtime=(ScheduledTime)gson.fromJson(jobj.getAsJsonObject("arrtime"), ScheduledTime.class);
						if(jobj.has("realdeptime"))
							object.realdeptime=(ScheduledTime)gson.fromJson(jobj.getAsJsonObject("realdeptime"), ScheduledTime.class);
						if(jobj.has("realarrtime"))
							object.realarrtime=(ScheduledTime)gson.fromJson(jobj.getAsJsonObject("realarrtime"), ScheduledTime.class);
						if(jobj.has("duration"))
							object.duration=jobj.get("duration").getAsInt();
						if(jobj.has("realduration"))
							object.realduration=jobj.get("realduration").getAsInt();
						if(jobj.has("changes"))
							object.changes=jobj.get("changes").getAsInt();
						if(jobj.has("zones"))
							object.zones=jobj.get("zones").getAsInt();
						if(jobj.has("priceList"))
							object.priceList=(JourneyPriceList)gson.fromJson(jobj.getAsJsonObject("priceList"), JourneyPriceList.class);
						if(jobj.has("links"))
							object.links=(JourneyLink[])gson.fromJson(jobj.getAsJsonArray("links"), JourneyLink[].class);
						if(jobj.has("seqno"))
							object.seqno=jobj.get("seqno").getAsInt();
						if(jobj.has("path"))
							object.path=(JourneyMapPath)gson.fromJson(jobj.getAsJsonObject("path"), JourneyMapPath.class);
						if(jobj.has("ticketSession"))
							object.ticketSession=jobj.get("ticketSession").getAsString();
						if(jobj.has("bookingNumber"))
							object.bookingNumber=jobj.get("bookingNumber").getAsString();
						if(jobj.has("hasLineNotes"))
							object.hasLineNotes=jobj.get("hasLineNotes").getAsBoolean();
						if(jobj.has("hasDeviations"))
							object.hasDeviations=jobj.get("hasDeviations").getAsBoolean();
						return object;
					}
				}).create().fromJson(jobj, Journey.class);
	}

	public boolean isPartOfJourneyCanceled()
	{
		boolean isCanceled = false;
		// True when any link is canceled and false for null links; the loop has no break, but that
		// does not change the result.
		if(links != null)
		{
			for(JourneyLink link : links)
			{
				if(link.is_canceled)
				{
					isCanceled = true;
				}
			}
		}
		return isCanceled;
	}
}
