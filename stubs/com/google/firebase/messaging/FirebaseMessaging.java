// Stands in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which is not served here: with no
// messaging service to register with, getToken() fails as it does on a device without one.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("Firebase messaging is not served"));
    }
}
