// Stand-in for the Google Mobile Ads request: carries nothing, since no ad is fetched.
// Members are only those the app calls.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
