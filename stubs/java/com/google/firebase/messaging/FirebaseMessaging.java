/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not served by the registry): only the
 * members the project calls (getInstance, getToken). The token is made locally: a random UUID,
 * made once per process and kept in memory, so every call returns the same token. getToken()
 * returns an already completed gms Task (play-services-tasks), whose listeners run as gms runs them.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** A successful task holding this process's token. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
