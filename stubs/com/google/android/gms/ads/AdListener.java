// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only a test's own call fires it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
