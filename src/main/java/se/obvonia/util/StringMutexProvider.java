package se.obvonia.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Provides string based mutexes. 
 */
public class StringMutexProvider
{
    /**
     * Callers synchronize on the returned object; it has no methods.
     */
    public static interface Mutex
    {
    }
    
    /**
     * The value is a WeakReference to the key itself, because a strong value would keep the key
     * reachable and the entry would never be cleared. The mutex for a string lasts only while some
     * caller still references it.
     */
    private final Map mutexMap = new WeakHashMap();
    /**
     * Gets a mutex for the specified string. The mutex will be the same as long as the string is equals.
     */
    public Mutex getMutex(String string)
    {
        // Throws NullPointerException for null before any map access.
        string.getClass(); //Verify that string is not null
        StringMutex stringMutex = new StringMutex(string);
        synchronized(mutexMap)
        {
            WeakReference sharedStringMutex = (WeakReference) mutexMap.get(stringMutex);
            if(sharedStringMutex == null)
            {
                // The same new object is both the key and the returned mutex.
                mutexMap.put(stringMutex, new WeakReference(stringMutex));
                return stringMutex;
            }
            Mutex result = (Mutex) sharedStringMutex.get();
            if(result == null)
            {
                //Referent already collected but entry not yet cleaned up. Replace it with the created mutex.
                mutexMap.put(stringMutex, new WeakReference(stringMutex));
                return stringMutex;
            }
            return result;
        }
    }

    private static class StringMutex implements Mutex 
    {
        private final String string;

        private StringMutex(String string)
        {
            this.string = string;
        }

        @Override
        public boolean equals(Object other)
        {
            if(other instanceof StringMutex)
            {
                // Equality and hashCode both depend only on the string, so equal strings find the
                // same entry.
                return string.equals(other.toString());
            }
            return false;
        }
        
        @Override
        public int hashCode()
        {
            return string.hashCode();
        }
        
        @Override
        public String toString()
        {
            return string;
        }
    }
}
