/*
 * Holds the shared state of one Swish payment. That state covers the scenario state, the server
 * response, the cancel and app-installed flags, a timer value and the payment method, plus a
 * pending Intent or Runnable. It can be passed between components as a Parcelable. Every state
 * accessor synchronizes on the static WAIT_LOCK. cancelSwish and setSwishInstalledFlag call
 * notifyAll on it so threads waiting on that lock wake up. State changes are forwarded to an
 * optional listener while the lock is held.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import se.obvonia.android.mobitime.payment.Activities.SwishActivity;

public class SwishCommunication implements Parcelable {


    private boolean isSwishInstalledFlag;
    private boolean isCanceled;
    private long awaitTimer;

    private final PaymentMethod paymentMethod;

    /**
     * Not written to the parcel, so an instance rebuilt from a parcel has no listener and
     * onStateChanged only stores the state.
     */
    private transient IOnSwishStateChanged stateChangeListener;
    private SwishActivity.EScenarioState state = SwishActivity.EScenarioState.NOT_STARTED;
    private SwishServerResponse swishServerResponse;

    /**
     * Not written to the parcel either. After a restore, the awaiting Intent or Runnable is null,
     * while the request code survives.
     */
    private transient Object awaitingObject;
    private int awaitinIntentRequestCode = -1;

    /**
     * Lock guarding the shared state; waiters are notified on cancel and install flag changes
     */
    public static final Object WAIT_LOCK = new Object();


    /**
     * Must read fields in exactly the order writeToParcel writes them. Changing one side without
     * the other corrupts every field after the change.
     */
    private SwishCommunication(Parcel source) {
        isSwishInstalledFlag = valueOfByte(source.readByte());
        isCanceled = valueOfByte(source.readByte());
        state = (SwishActivity.EScenarioState)source.readSerializable();
        swishServerResponse = (SwishServerResponse)source.readSerializable();
        awaitinIntentRequestCode = source.readInt();
        awaitTimer = source.readLong();
        paymentMethod = (PaymentMethod)source.readSerializable();
    }

    public SwishCommunication(IOnSwishStateChanged stateChangeListener, PaymentMethod paymentMethod) {
        this.stateChangeListener = stateChangeListener;
        this.paymentMethod = paymentMethod;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as 1 or 0; valueOfByte reads only 1 as true.
        dest.writeByte(valueOfBool(isSwishInstalledFlag));
        dest.writeByte(valueOfBool(isCanceled));
        dest.writeSerializable(state);
        dest.writeSerializable(swishServerResponse);
        dest.writeInt(awaitinIntentRequestCode);
        dest.writeLong(awaitTimer);
        // The payment method goes through Java serialization, so its transient icon is not carried
        // over.
        dest.writeSerializable(paymentMethod);
    }

    public static final Parcelable.Creator<SwishCommunication> CREATOR = new Parcelable.Creator<SwishCommunication>() {
        @Override
        public SwishCommunication createFromParcel(Parcel source) {
            return new SwishCommunication(source);
        }

        @Override
        public SwishCommunication[] newArray(int size) {
            return new SwishCommunication[size];
        }
    };

    /**
     * Stores the Intent and its request code together. setRunnable replaces the object but leaves
     * the last request code in place.
     */
    public void setIntent(Intent intent, int code) {
        awaitingObject = intent;
        awaitinIntentRequestCode = code;
    }

    public void setRunnable(Runnable run) {
        awaitingObject = run;
    }

    /**
     * Casts the stored object. If a Runnable is stored, this throws ClassCastException; if nothing
     * is stored, it returns null.
     */
    public Intent getAwaitingIntent() {
        return (Intent)getAwaitingObject();
    }

    public Runnable getAwaitingRunnable() {
        return (Runnable)getAwaitingObject();
    }

    public Object getAwaitingObject() {
        return awaitingObject;
    }

    public int getAwaitinIntentRequestCode() {
        return awaitinIntentRequestCode;
    }

    public boolean canBeCanceled() {
        synchronized (WAIT_LOCK) {
            // Relies on the declaration order of EScenarioState. Cancelling is allowed only in
            // states declared before PAYING_WITH_SWISH.
            return state.compareTo(SwishActivity.EScenarioState.PAYING_WITH_SWISH) < 0;
        }
    }

    public void cancelSwish(Context context) {
        // Clears the stored server response, sets the cancel flag and wakes every thread waiting
        // on WAIT_LOCK, all under the lock.
        synchronized (WAIT_LOCK) {
            delete(context);
            isCanceled = true;
            WAIT_LOCK.notifyAll();
        }
    }

    public boolean isCanceled() {
        synchronized (WAIT_LOCK) {
            return isCanceled;
        }
    }

    public void onStateChanged(SwishActivity.EScenarioState state) {
        synchronized (WAIT_LOCK) {
            this.state = state;
            if (stateChangeListener != null) {
                // The listener runs while WAIT_LOCK is held.
                stateChangeListener.onStateChanged(state);
            }
        }
    }

    public SwishActivity.EScenarioState getState() {
        synchronized (WAIT_LOCK) {
            return state;
        }
    }

    public boolean hasValidServerResponse() {
        synchronized (WAIT_LOCK) {
            return swishServerResponse != null && swishServerResponse.isValid();
        }
    }

    public void setSwishServerResponse(SwishServerResponse swishServerResponse) {
        synchronized (WAIT_LOCK) {
            this.swishServerResponse = swishServerResponse;
        }
    }

    public SwishServerResponse getSwishServerResponse() {
        synchronized (WAIT_LOCK) {
            return swishServerResponse;
        }
    }

    public void save(Context context) {
        synchronized (WAIT_LOCK) {
            // Only the server response is persisted. With no response, nothing is saved.
            if (swishServerResponse != null) {
                swishServerResponse.save(context);
            }
        }
    }

    public void delete(Context context) {
        synchronized (WAIT_LOCK) {
            // Removes the persisted response and then clears the field, so a later
            // hasValidServerResponse returns false.
            if (swishServerResponse != null) {
                swishServerResponse.delete(context);
                swishServerResponse = null;
            }
        }
    }

    public boolean isCompleted() {
        synchronized (WAIT_LOCK) {
            return SwishActivity.EScenarioState.PURCHASE_DONE.equals(state);
        }
    }

    public void setSwishInstalledFlag(boolean isSwishInstalledFlag) {
        synchronized (WAIT_LOCK) {
            this.isSwishInstalledFlag = isSwishInstalledFlag;
            // Wakes threads waiting on WAIT_LOCK so they can re-check the installed flag.
            WAIT_LOCK.notifyAll();
        }
    }

    public boolean isSwishInstalledFlag() {
        synchronized (WAIT_LOCK) {
            return isSwishInstalledFlag;
        }
    }

    public boolean hasStartedPurchase() {
        synchronized (WAIT_LOCK) {
            // True for FETCHING_PAYMENT_STATUS and for every state declared after it.
            return SwishActivity.EScenarioState.FETCHING_PAYMENT_STATUS.compareTo(state) <= 0;
        }
    }

    public boolean hasStartedSwishPayment() {
        synchronized (WAIT_LOCK) {
            // True only in the PAYING_WITH_SWISH state itself, unlike the ordered comparison in
            // hasStartedPurchase.
            return SwishActivity.EScenarioState.PAYING_WITH_SWISH.equals(state);
        }
    }

    public void setAwaitTimer(long awaitTimer) {
        synchronized (WAIT_LOCK) {
            this.awaitTimer = awaitTimer;
        }
    }

    public long getAwaitTimer() {
        synchronized (WAIT_LOCK) {
            return awaitTimer;
        }
    }

    public PaymentMethod getPaymentMethod() {
        synchronized (WAIT_LOCK) {
            return paymentMethod;
        }
    }

    public static interface IOnSwishStateChanged {
        void onStateChanged(SwishActivity.EScenarioState newState);
    }


    private static byte valueOfBool(final boolean v) {
        return (v) ? (byte)1 : 0;
    }

    private static boolean valueOfByte(byte b) {
        return b == 1;
    }
}
