/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), a push service that
 * can't be had here: the token is one this stand-in makes at random once per process, and again
 * after deleteInstanceId.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    public synchronized String getToken() {
        if (token == null)
            token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
