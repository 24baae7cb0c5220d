/*
 * An engine-internal hook that is run with a Context; its init has an empty body.
 */
package com.selrodor.engine;

import android.content.Context;

/**
 * User data kept by the engine. Nothing is stored yet.
 */
class UserData {
    static void init(Context context) {
    }
}
