/*
 * One stop of a journey: the stop area with a scheduled time and an optional real-time value. It
 * is built either from a keyed protocol-buffer message or from a stop area plus an "HH:mm" clock
 * string. The getters pass through to the stop area or time objects and return null when that part
 * is missing, so callers must handle null.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.journey.Models.JourneyStopArea;
import se.obvonia.android.mobitime.stoparea.Models.RealTime;
import se.obvonia.android.mobitime.stoparea.Models.ScheduledTime;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class JourneyNode implements Serializable{
	private static final int KEY_STOP_AREA = 1;
	private static final int KEY_SCHEDULED_TIME = 2;
	private static final int KEY_REAL_TIME = 3;
	public JourneyStopArea stop_area;
	public RealTime realtime;
	public ScheduledTime time;

	/**
	 * The clock is parsed in the device's default time zone with no day of its own, so the stored
	 * millisecond value carries only the hour and minute.
	 */
	public JourneyNode(JourneyStopArea stopa, String clock){
		this.stop_area = stopa;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			Date date = dateFormat.parse(clock);
			this.time = new ScheduledTime(date.getTime(), true);

		}catch(ParseException pe){
			LogUtils.d("JourneyNode", "Could not parse time");
		}
	}

	public JourneyNode(ProtocolBufferInput pbi){
		// Each of the three parts is optional; an absent key leaves that field null.
		ProtocolBufferInput input = pbi.getProtocolBufferInput(KEY_STOP_AREA);
		if(input!=null)
			this.stop_area= new JourneyStopArea(input);

		input= pbi.getProtocolBufferInput(KEY_SCHEDULED_TIME);
		if(input!=null)
			this.time= new ScheduledTime(input);

		input= pbi.getProtocolBufferInput(KEY_REAL_TIME);
		if(input!=null)
			this.realtime= new RealTime(input);
	}

	/**
	 * Does nothing when no scheduled time is set.
	 */
	public void setIsApproximated(boolean isA){
		if(time!=null)
			time.setIsApproximated(isA);
	}

	public String getName(){
		return stop_area!=null?stop_area.name:null;
	}

	public String getStopPoint(){
		return stop_area!=null?stop_area.stoppoint:null;
	}

	public String getTime(){
		return this.time!=null?this.time.toClock():null;
	}

	public String getDate(){
		return this.time!=null?this.time.toDate():null;
	}

	public String getTime(TimeZone timeZone){
		return this.time!=null?this.time.toClock(timeZone):null;
	}

	public String getDate(TimeZone timeZone){
		return this.time!=null?this.time.toDate(timeZone):null;
	}

	public String getRealTime(byte realTimeStatus){
		return this.realtime!=null?this.realtime.toClock(realTimeStatus):null;
	}

	@Override
	public boolean equals(Object obj) {
		if(this==obj)
			return true;
		// Two nodes are equal only when stop area, scheduled time and real time all match through
		// XUtils.equals.
		if(obj instanceof JourneyNode){
			JourneyNode Current = (JourneyNode) obj;
			if(!XUtils.equals(this.stop_area, Current.stop_area))
				return false;
			if(!XUtils.equals(this.time, Current.time))
				return false;
			if(!XUtils.equals(this.realtime, Current.realtime))
				return false;
		}else
			return false;
		
		return true;
	}
}
