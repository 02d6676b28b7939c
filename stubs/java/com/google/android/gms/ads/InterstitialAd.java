// Stand-in for the Google Mobile Ads InterstitialAd: there is never an ad, so loadAd reports
// no fill (error code 3) to the listener, isLoaded() is false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
  private static final int ERROR_CODE_NO_FILL = 3;

  private AdListener listener;

  public InterstitialAd(Context context) {}

  public void setAdUnitId(String adUnitId) {}

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
  }

  public boolean isLoaded() {
    return false;
  }

  public void show() {}
}
