/*
 * A run of a ticket's validity: a start time, an optional end time, and a count that defaults to
 * 1. Lists of intervals are stored as one byte blob, with each interval nested under field 50.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class ValidInterval implements Serializable
{
    private static final byte KEY_START = 1;
    private static final byte KEY_END   = 2;
    private static final byte KEY_COUNT = 3;
    
    public long start;
    public long end;
    public int count;
    

    /**
     * Sets end to 0 and count to 1.
     */
    public ValidInterval(long start_)
    {
        this(start_, 1);
    }
    public ValidInterval(long start_, int count_)
    {
        this(start_, 0, count_);
    }
    public ValidInterval(long start_, long end_, int count_)
    {
        start = start_;
        end = end_;
        count = count_;
    }
    /**
     * A missing end reads as 0 and a missing count as 1, which matches what
     * getProtocolbufferOutput leaves out.
     */
    public ValidInterval(ProtocolBufferInput pb)
    {
        start = pb.getInt64(KEY_START);
        end = pb.getInt64(KEY_END, 0);
        count = pb.getInt32(KEY_COUNT, 1);
    }
    
    /**
     * A null list gives a null blob, and an empty list gives an empty message.
     */
    public static byte[] getBlob(List<ValidInterval> validIntervals)
    {
        if (validIntervals == null)
        {
            return null;
        }
        ProtocolBufferOutput pb = new ProtocolBufferOutput();
        for (ValidInterval vi : validIntervals)
        {
            pb.write(50, vi.getProtocolbufferOutput());
        }
        return pb.toByteArray();
    }
    public static List<ValidInterval> getList(byte[] blob)
    {
        if (blob == null)
        {
            return null;
        }
        return getList(new ProtocolBufferInput(blob));
    }
    /**
     * Returns an empty list when field 50 is absent. Only a null blob in the other overload gives
     * null.
     */
    public static List<ValidInterval> getList(ProtocolBufferInput pb)
    {
        List<ValidInterval> intervals = new ArrayList<ValidInterval>();
        ProtocolBufferInput[] pbArray = pb.getProtocolBufferInputArray(50);
        if (pbArray != null)
        {
            intervals = new ArrayList<ValidInterval>();
            for (int i = 0; i < pbArray.length; i++)
            {
                intervals.add(new ValidInterval(pbArray[i]));
            }
        }
        return intervals;
    }
    
    public ProtocolBufferOutput getProtocolbufferOutput()
    {
        ProtocolBufferOutput pb = new ProtocolBufferOutput();
        pb.write(KEY_START, start);
        // An end of 0 or less is not written, and it reads back as 0.
        if (end > 0)
        {
            pb.write(KEY_END, end);
        }
        pb.write(KEY_COUNT, count);
        return pb;
    }
}
