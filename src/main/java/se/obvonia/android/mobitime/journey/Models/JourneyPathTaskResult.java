/*
 * Pairs an int result code, whose two named values are CODE_ERROR and CODE_SUCCESS, with an Object
 * payload that readers must cast to its actual type.
 */
package se.obvonia.android.mobitime.journey.Models;

public class JourneyPathTaskResult
{
    public final static int CODE_ERROR   = 0;
    public final static int CODE_SUCCESS = 1;
    
    public int resultCode;
    public Object data;
    
    
    public JourneyPathTaskResult(int resultCode, Object data)
    {
        this.resultCode = resultCode;
        this.data       = data;
    }
}
