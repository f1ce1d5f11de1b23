// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads SDK):
// the stand-in SDK has no adapters, so the status carries nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
