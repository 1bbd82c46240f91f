// Stand-in for the GameAnalytics service's Android SDK, which no registry here serves:
// it sends nothing and writes each design event to the log.
package com.gameanalytics.android;

public class GameAnalytics {
    public void newDesignEvent(String eventId, Float eventValue, String area, Float x, Float y, Float z) {
        android.util.Log.i("GameAnalytics", "design event " + eventId + " value " + eventValue
                + " area " + area + " at " + x + ", " + y + ", " + z);
    }
}
