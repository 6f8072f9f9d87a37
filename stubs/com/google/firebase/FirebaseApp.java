// Stand-in for Firebase core (FirebaseApp): gives the other Firebase stand-ins the application context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Like the real library's start-up provider, takes the context of the running application. */
    public static FirebaseApp getInstance() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app == null) throw new IllegalStateException("No application is running");
            return new FirebaseApp((Context) app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Context getApplicationContext() {
        return context;
    }
}
