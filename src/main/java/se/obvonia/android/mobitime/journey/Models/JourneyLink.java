/*
 * Models one leg of a journey: its start and end nodes, optional intermediate nodes, the line,
 * deviations, a map path and booking flags. It is filled from a ProtocolBufferInput by KEY_ tags,
 * and any missing nested message leaves its field null. That is why the time, date and line
 * getters check for null and return null. Booking is derived from two fields: rtm_avail means
 * bookable and a non-null order number means booked. Journey reads both when counting and checking
 * bookings.
 */
package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;
import java.util.TimeZone;
import java.util.Vector;

import se.obvonia.android.mobitime.Deviations.Models.Deviation;
import se.obvonia.android.mobitime.journey.JourneyLine;
import se.obvonia.android.mobitime.journey.JourneyNode;
import se.obvonia.android.mobitime.stoparea.Models.RealTime;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class JourneyLink implements Serializable
{
	private static final long serialVersionUID = -5302516290642339803L;

	/**
	 * Tags that select each nested message, array, boolean or string from the protobuf input.
	 */
	private static final int KEY_FROM=1;
	private static final int KEY_TO=2;
	private static final int KEY_LINE=3;
	private static final int KEY_DEVIATION=4;
	private static final int KEY_ZONE_ID = 5;
	private static final int KEY_MAP_PATH = 6;
	private static final int KEY_CALL_TRIP = 7;
	private static final int KEY_RTM_AVAIL = 8;
	private static final int KEY_ORDER_ID = 9;
	private static final int KEY_INTERMEDIATE_NODE = 10;
	private static final int KEY_IS_CANCELED = 12;

	public JourneyNode from;
	public JourneyNode to;
	public JourneyLine journeyLine;
	public Deviation[] deviations;
	public JourneyMapPath mapPath;
	public JourneyNode intermediate_node[];
	/**
	 * Null means this leg is not booked; it is set from KEY_ORDER_ID or through setOrderNumber.
	 */
	private String booked_order_nr;
	public boolean call_trip;
	public boolean rtm_avail;
	public boolean is_canceled;

	public static final int FLAG_DEP_APPROX=1;
	public static final int FLAG_ARR_APPROX=2;
	public static final int FLAG_RTM_AVAILABLE = 4;

	public static final int DEVIATION_NONE=0;
	public static final int DEVIATION_PASSED = 1;
	public static final int DEVIATION_NON_CRITICAL=2;
	public static final int DEVIATION_CRITICAL=3;

	public JourneyLink(){}

	public String getBookedOrderNumber()
	{
		return booked_order_nr;
	}

	public void setOrderNumber(String orderId)
	{
		booked_order_nr = orderId;
	}

	/**
	 * Booleans default to false and the order number to null when their tags are absent; absent
	 * nested messages leave their fields null.
	 */
	public JourneyLink(ProtocolBufferInput input)
	{
		ProtocolBufferInput item = input.getProtocolBufferInput(KEY_FROM);
		if(item != null)
			from = new JourneyNode(item);

		item = input.getProtocolBufferInput(KEY_TO);
		if(item != null)
			to = new JourneyNode(item);

		ProtocolBufferInput items[] = input.getProtocolBufferInputArray(KEY_INTERMEDIATE_NODE);
		if(items != null)
		{
			intermediate_node = new JourneyNode[items.length];
			for(int i=0;i<items.length;i++)
			{
				intermediate_node[i] = new JourneyNode(items[i]);
			}
		}

		item = input.getProtocolBufferInput(KEY_LINE);
		if(item != null)
			journeyLine = new JourneyLine(item);

		items = input.getProtocolBufferInputArray(KEY_DEVIATION);
		if(items != null)
		{
			deviations = new Deviation[items.length];
			for(int i=0;i<items.length;i++)
			{
				deviations[i] = new Deviation(items[i]);
			}
		}

		item = input.getProtocolBufferInput(KEY_MAP_PATH);
		if(item != null)
			mapPath = new JourneyMapPath(item);

		// This flag is what isBookable reports and what Journey uses to count bookable links.
		rtm_avail = input.getBoolean(KEY_RTM_AVAIL, false);
		call_trip = input.getBoolean(KEY_CALL_TRIP, false);

		// Restore an existing order for this link
		booked_order_nr = input.getString(KEY_ORDER_ID, null);
		is_canceled = input.getBoolean(KEY_IS_CANCELED, false);
	}

	public RealTime getDepRealtime()
	{
		return from != null ? from.realtime : null;
	}

	public RealTime getArrRealtime()
	{
		return to != null ? to.realtime : null;
	}

	public String getDeptime()
	{
		return from != null ? from.getTime() : null;
	}
	public String getDeptime(TimeZone timezone)
	{
		return from != null ? from.getTime(timezone) : null;
	}

	public String getDepdate()
	{
		return from != null ? from.getDate() : null;
	}

	public String getArrtime()
	{
		return to != null ? to.getTime() : null;
	}
	public String getArrtime(TimeZone timezone)
	{
		return to != null ? to.getTime(timezone) : null;
	}

	public String getArrdate()
	{
		return to != null ? to.getDate() : null;
	}

	public String getLine()
	{
		return journeyLine != null ? journeyLine.name : null;
	}

	public String getLineTypename()
	{
		return journeyLine != null ? journeyLine.type_name : null;
	}

	public String getTowards()
	{
		return journeyLine != null ? journeyLine.towards : null;
	}

	public String getLineString()
	{
			return journeyLine != null ? journeyLine.getLineString() : null;
	}

	public Note[] getNotes()
	{
		return journeyLine == null ? null : journeyLine.notes;
	}

	/**
	 * A missing node or a missing time also counts as approximated, so unknown times are treated
	 * as approximate.
	 */
	public boolean isDepApproximated()
	{
		return from == null || from.time == null || from.time.isApproximated();
	}

	public boolean isArrApproximated()
	{
		return to == null || to.time == null || to.time.isApproximated();
	}

	/**
	 * Dotted only when a line exists but has no type name; a link without any line is not dotted.
	 */
	public boolean isLinkDotted()
	{
		return journeyLine != null && journeyLine.type_name == null;
	}

	@Override
	public String toString()
	{
		return journeyLine != null ? journeyLine.toString() : "";
	}

	/**
	 * Equal when it is the same instance, or when line, from and to are all equal; deviations and
	 * order number are ignored. Journey.indexOfLink finds links this way.
	 */
	public boolean equals(Object o)
	{
		boolean equal=false;
		if(o==this)
			equal=true;
		else
		if(o instanceof JourneyLink)
		{
			JourneyLink jl=(JourneyLink) o;
			equal=XUtils.equals(journeyLine, jl.journeyLine) && XUtils.equals(from, jl.from) && XUtils.equals(to, jl.to);
		}
		return equal;
	}

	/**
	 * Reads notes one after another until the input has no bytes left, each from the sub-input
	 * returned by readPCountedByteArrayInput. Empty input gives an empty array, not null.
	 */
	public static Note[] readNotes(ByteArrayInput input)
	{
		Vector vec=new Vector();
		while(input.remaining()>0)
		{
			ByteArrayInput noteInput=input.readPCountedByteArrayInput();
			Note note=new Note(noteInput);
			vec.addElement(note);
		}
		Note notes[]=new Note[vec.size()];
		vec.copyInto(notes);
		return notes;
	}

	public boolean hasIntermediateNodes()
	{
		// True whenever the array was created, even if it has no entries.
		return intermediate_node != null;
	}

	public boolean hasNotes()
	{
		return journeyLine != null && journeyLine.notes != null;
	}

	public boolean isBookable()
	{
		return rtm_avail;
	}

	public boolean isBooked()
	{
		return booked_order_nr != null;
	}


	/**
	 * Builds a sample bookable link whose start and end use the same stop, with fixed clock times
	 * and a sample line.
	 */
	public static JourneyLink getFakeLink()
	{
		JourneyLink link=new JourneyLink();

		JourneyStopArea departureStop=new JourneyStopArea();
		departureStop.name="Juneporten";

		link.from=new JourneyNode(departureStop, "10:02");
		link.to=new JourneyNode(departureStop, "16:03");
		link.call_trip=true;
		link.rtm_avail=true;

		link.journeyLine=JourneyLine.getFakeJourneyLine();

		return link;
	}
}
