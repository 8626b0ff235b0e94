/*
 * Plain holder for one notification as shown to the user, with its time and id kept as strings.
 */
package se.obvonia.android.mobitime.notification.Models;

public class Notification {
    public String title;
    public String timeStamp;
    public String message;
    public int region;
    public boolean isRead;
    public String id;

    /**
     * The arguments come as title, message, then time stamp, which is not the field order.
     */
    public Notification(String title, String msg, String timeStamp, int region, boolean isRead, String id) {
        this.region = region;
        this.timeStamp = timeStamp;
        this.message = msg;
        this.title = title;
        this.isRead = isRead;
        this.id = id;
    }
}
