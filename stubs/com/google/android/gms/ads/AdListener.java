// Stand-in for the ad SDK's AdListener: the callback an ad calls when it is closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
