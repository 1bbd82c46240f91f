// Stand-in for the ad network's banner: a view that shows nothing, at the standard banner height of 50dp.
package com.adnetwork;

public class AdView extends android.view.View {
    public AdView(android.content.Context context) {
        super(context);
    }

    public int getHeightInPixels() {
        return Math.round(50 * getResources().getDisplayMetrics().density);
    }
}
