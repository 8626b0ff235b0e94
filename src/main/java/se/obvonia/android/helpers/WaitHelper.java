package se.obvonia.android.helpers;

/**
 * Helper class to make the calling thread to "wait" on an action.
 */
public class WaitHelper {
    private final Object LOCK;
    private boolean complete;
    public WaitHelper(Object notifyFor){
        this.LOCK = notifyFor;
    }
    public void Wait(){
        synchronized (LOCK){
            // complete is never reset, so a Notify before Wait is not lost, and the loop re-checks
            // after spurious wakeups.
            while(!complete){
                try{
                    LOCK.wait();
                }catch (InterruptedException ex) {ex.printStackTrace();}
            }
        }
    }
    public void Notify(){
        synchronized (LOCK){
            complete = true;
            LOCK.notifyAll();
        }
    }
}
