package clock;

import android.content.Context;

/**
 * Holds the application context, attached before the online services start.
 */
public final class ClockFace {
    private static Context appContext;

    private ClockFace() {
    }

    public static void attach(Context context) {
        appContext = context.getApplicationContext();
    }
}
