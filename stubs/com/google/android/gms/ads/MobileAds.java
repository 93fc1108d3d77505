// Stand-in for the ads SDK's MobileAds (stubs/): initialising does nothing, as no ad is ever fetched.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
