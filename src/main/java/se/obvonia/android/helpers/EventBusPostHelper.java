/*
 * Posts an EventBus event off the calling thread, first waiting until the bus has a subscriber.
 * `post(event)` starts the wait through Async, and `post(event, tryNumber)` checks the bus and
 * calls itself again after each wait.
 */
package se.obvonia.android.helpers;

import de.greenrobot.event.EventBus;

import se.obvonia.android.events.AppInBackgroundEvent;
import se.obvonia.android.events.NewPopUpLinkMessage;
import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.ResourceValidityUpdatedEvent;
import se.obvonia.android.events.TicketCountChangedEvent;

public class EventBusPostHelper {

    private static final int RETRY_LIMIT = 20;

    public static void post(final Object event) {
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                post(event, 0);
            }
        });
    }

    /**
     * Waits until at least one of the five listed event types has a subscriber, whatever the type
     * of `event` is. Calls with `tryNumber` 0 through 20 each sleep 500 ms on failure, so that is
     * up to 21 checks and 10.5 seconds of sleep before the event is silently dropped. Called
     * directly, this sleeps on the caller's thread.
     */
    public static void post(final Object event, final int tryNumber) {
        if (tryNumber > RETRY_LIMIT) return;

        try {
            if (!EventBus.getDefault().hasSubscriberForEvent(NewPopUpLinkMessage.class) &&
                    !EventBus.getDefault().hasSubscriberForEvent(NewRegionsFetchedEvent.class) &&
                    !EventBus.getDefault().hasSubscriberForEvent(ResourceValidityUpdatedEvent.class) &&
                    !EventBus.getDefault().hasSubscriberForEvent(TicketCountChangedEvent.class) &&
                    !EventBus.getDefault().hasSubscriberForEvent(AppInBackgroundEvent.class)) {
                LogUtils.d("NewPopUpLinkMessage is not registered yet! Try number: " + tryNumber);
                Thread.sleep(500);
                post(event, tryNumber + 1);
            } else {
                LogUtils.d("We have event for NewPopUpLinkMessage!");
                EventBus.getDefault().post(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
