// Stand-in for Google Mobile Ads' ad listener (not served as a jar).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
