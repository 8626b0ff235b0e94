/*
 * Wraps a pattern ticket preview with a lock status, a lock end time and the index of the locked
 * device, for tickets shared between devices. It is read from and written to protocol buffer
 * messages, and it renders its state as text and as a colour. Lists of these tickets and lists of
 * device units are kept in two separate PbDB stores. Each store holds a "size" entry and then one
 * entry per position. getStateText and getStateColor look up the unit by reading the device store
 * again on each call, so they depend on saveDeviceList having run first.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.Models.Unit;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

public class SharedTicketPatternTicketPreview implements Serializable
{
	/**
	 * Field keys of the protocol buffer message. The constructor and getProtocolBufferOutput must
	 * agree on these.
	 */
	private static final int KEY_PREVIEW 				= 2;
	private static final int KEY_LOCK_ENDTIME 			= 3;
	private static final int KEY_STATUS 				= 1;
	private static final int KEY_LOCKED_DEVICE_INDEX 	= 4;
	
	public static final byte STATUS_LOCKED 			= 1;
	public static final byte STATUS_PENDING_LOCK	= 2;
	public static final byte STATUS_PENDING_RELEASE = 3;
	public static final byte STATUS_UNLOCKED 		= 0;
	public static final byte STATUS_LOCKED_OTHER_UNIT = 5;
	
	/**
	 * Means no device is locked. getUnitForTicket returns null for it, because negative indexes
	 * are rejected.
	 */
	public static final int DEFAULT_DEVICE_INDEX = -1;
	
	public PatternTicketPreview 	preview;
	public byte						status;
	public long						lock_endtime;
	public int						locked_device_index = DEFAULT_DEVICE_INDEX;
	
	/**
	 * When the preview field is absent, preview stays null. A missing lock end time reads as 0,
	 * and a missing device index reads as DEFAULT_DEVICE_INDEX.
	 */
	public SharedTicketPatternTicketPreview(long time, ProtocolBufferInput ticket)
	{
		ProtocolBufferInput pbi = ticket.getProtocolBufferInput(KEY_PREVIEW);
		if (pbi != null)
		{
			preview = new PatternTicketPreview(time, pbi, true);
		}
		status = (byte) ticket.getInt32(KEY_STATUS);
		lock_endtime = ticket.getInt64(KEY_LOCK_ENDTIME, 0);
		locked_device_index = ticket.getInt32(KEY_LOCKED_DEVICE_INDEX, DEFAULT_DEVICE_INDEX);
	}
	/**
	 * locked_device_index keeps its initial DEFAULT_DEVICE_INDEX here, so no unit is found for
	 * tickets built this way.
	 */
	public SharedTicketPatternTicketPreview(PatternTicketPreview preview, byte status, long lock_endtime)
	{
		this.preview = preview;
		this.status = status;
		this.lock_endtime = lock_endtime;
	}
	
	
	/**
	 * Two instances count as equal when their previews have equal sessions. Otherwise this falls
	 * back to identity. Both previews must be non-null.
	 */
	@Override public boolean equals(Object obj)
	{
		if (obj instanceof SharedTicketPatternTicketPreview)
		{
			if (preview.session.equals(((SharedTicketPatternTicketPreview)obj).preview.session))
			{
				return true;
			}
		}
		return super.equals(obj);
	}
	
	/**
	 * STATUS_UNLOCKED and any unknown status give an empty string. Each branch that uses a unit
	 * falls back to the tr_34_14 string when no unit or unit name exists.
	 */
	public String getStateText(Context ctx)
	{
		switch (status)
		{
			case STATUS_LOCKED_OTHER_UNIT:
				String format_text = ctx.getString(R.string.tr_16_798);
				Unit unit = getUnitForTicket(ctx);
				String unit_name = ctx.getString(R.string.tr_34_14);
				if (unit != null)
				{
					if (unit.unitname != null)
					{
						unit_name = unit.unitname;
					}
				}
				String new_text = 
						String.format(format_text, unit_name);
				return new_text;
			case STATUS_LOCKED:
			case STATUS_PENDING_RELEASE:
				// With no lock end time, a fixed text is shown, and no unit or date is formatted
				// in.
				if (lock_endtime == 0)
				{
					return ctx.getString(R.string.tr_16_796);
				}
				else
				{
					String locked_text = ctx.getString(R.string.tr_16_797);
					Unit un = getUnitForTicket(ctx);
					String unit_name2 = ctx.getString(R.string.tr_34_14);
					if (un != null)
					{
						if (un.unitname != null)
						{
							unit_name2 = un.unitname;
						}
					}
					locked_text = 
							String.format(locked_text, 
							unit_name2, 
							StringUtils.dateToText(lock_endtime, 1420));
					return locked_text;
				}
			// Unlike the locked branch, this one formats lock_endtime even when it is 0.
			case STATUS_PENDING_LOCK:
				String t = ctx.getString(R.string.tr_16_794);
				Unit u = getUnitForTicket(ctx);
				String un = ctx.getString(R.string.tr_34_14);
				if (u != null)
				{
					if (u.unitname != null)
					{
						un = u.unitname;
					}
				}
				t = String.format(t, un, StringUtils.dateToText(lock_endtime, 1420));
				return t;
		}
		return "";
	}
	public Unit getUnitForTicket(Context ctx)
	{
		return getUnitForTicket(this, ctx);
	}
	/**
	 * Returns the unit at locked_device_index in the saved device list, or null when the index is
	 * out of range. For example, index 2 with three saved units gives the third unit; with two
	 * units it gives null.
	 */
	private Unit getUnitForTicket(SharedTicketPatternTicketPreview item, Context ctx)
	{
		List<Unit> devices = getDeviceList(ctx);
		if (devices != null)
		{
			if (devices.size() > 0)
			{
				if (item != null)
				{
					if (item.locked_device_index >= 0)
					{
						if (item.locked_device_index < devices.size())
						{
							return devices.get(item.locked_device_index);
						}
					}
				}
			}
		}
		return null;
	}



	// If locked, this state should be false
	public boolean getStateButtonEnable()
	{
		return 	!(status == STATUS_LOCKED || status == STATUS_PENDING_LOCK);
	}
	

	/**
	 * A preview that is not valid always gets the future colour, whatever the lock status. Only
	 * STATUS_LOCKED and STATUS_PENDING_RELEASE get the valid colour.
	 */
	public int getStateColor(Context ctx)
	{
		if (!preview.isValid())
		{
			return ContextCompat.getColor(ctx, R.color.validinfutureticketcolor);
		}
		switch (status)
		{
			case STATUS_LOCKED:
			case STATUS_PENDING_RELEASE:
				return ContextCompat.getColor(ctx, R.color.validticketcolor);
			default:
		}
		return ContextCompat.getColor(ctx, R.color.validinfutureticketcolor);
	}

	
	@Override public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Preview: ").append(preview.toString());
		sb.append("\nLocked device index: ").append(locked_device_index);
		sb.append("\nStatus: ").append(status);
		sb.append("\nLock_endtime: ").append(lock_endtime).append("\n");
		return sb.toString();
	}
	
	/**
	 * preview must be non-null, because its own output is nested under KEY_PREVIEW.
	 */
	public ProtocolBufferOutput getProtocolBufferOutput()
	{
		ProtocolBufferOutput pb = new ProtocolBufferOutput();
		pb.write(KEY_PREVIEW, preview.getProtocolBufferOutput());
		pb.write(KEY_LOCK_ENDTIME, lock_endtime);
		pb.write(KEY_STATUS, status);
		pb.write(KEY_LOCKED_DEVICE_INDEX, locked_device_index);
		return pb;
	}
	
	/**
	 * The store is cleared first, so entries from a longer earlier list do not outlive a shorter
	 * one. Nothing is stored until commit.
	 */
	public static void saveList(Context ctx, List<SharedTicketPatternTicketPreview> list)
	{
		PbDB preferences = new PbDB(ctx, PbDB.NAME.SHARED_TICKETS);
		int listSize = list.size();
		preferences.clear();
		preferences.putInt("size", listSize);
		for(int listPos = 0; listPos < listSize; listPos++)
		{
			preferences.putProtocolBufferOutput(preferences.getKeyForSharedTicket(listPos), 
					list.get(listPos).getProtocolBufferOutput());
		}
		preferences.commit();
	}
	
	public static void clearList(Context ctx)
	{
		PbDB preferences = new PbDB(ctx, PbDB.NAME.SHARED_TICKETS);
		preferences.clear();
		preferences.commit();
	}
	
	public static void clearDeviceList(Context ctx)
	{
		PbDB preferences = new PbDB(ctx, PbDB.NAME.SHARED_TICKETS_DEVICES);
		preferences.clear();
		preferences.commit();
	}
	
	/**
	 * Each entry is built with time -1. If reading throws, the entries read so far are returned.
	 */
	public static List<SharedTicketPatternTicketPreview> getList(Context ctx)
	{
		List<SharedTicketPatternTicketPreview> list = new ArrayList<>();
		
		PbDB preferences = new PbDB(ctx, PbDB.NAME.SHARED_TICKETS);
		try 
		{
			int listSize = preferences.getInt("size", 0);
			for(int listPos = 0; listPos < listSize; listPos++)
			{
				list.add(new SharedTicketPatternTicketPreview(-1, 
						preferences.getProtocolBufferInput(
								preferences.getKeyForSharedTicket(listPos))));
			}
		} 
		catch (Exception e) {LogUtils.print_stacktrace(e);}
		
		return list;
	}
	/**
	 * Uses the same layout as saveList, in the device store that getUnitForTicket reads from.
	 */
	public static void saveDeviceList(Context ctx, List<Unit> list)
	{
		PbDB preferences = new PbDB(ctx, PbDB.NAME.SHARED_TICKETS_DEVICES);
		int listSize = list.size();
		preferences.clear();
		preferences.putInt("size", listSize);
		for(int listPos = 0; listPos < listSize; listPos++)
		{
			preferences.putProtocolBufferOutput(preferences.getKeyForDevice(listPos), 
					list.get(listPos).getProtocolBufferOutput());
		}
		preferences.commit();
	}
	private static List<Unit> getDeviceList(Context ctx)
	{
		List<Unit> list = new ArrayList<Unit>();
		
		PbDB preferences = new PbDB(ctx, PbDB.NAME.SHARED_TICKETS_DEVICES);
		
		int listSize = preferences.getInt("size", 0);
		for(int listPos = 0; listPos < listSize; listPos++)
		{
			list.add(new Unit(preferences.getProtocolBufferInput(preferences.getKeyForDevice(listPos))));
		}
		
		return list;
	}
}
