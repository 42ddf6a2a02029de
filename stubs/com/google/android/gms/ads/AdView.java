// Stand-in for the Google Mobile Ads banner view: no ad service is reached. loadAd starts a
// request that the stand-in never fills: the view takes the banner's size and shows a plain grey
// placeholder. Members are only those the
// app calls, plus the constructors layouts need.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdSize adSize;
    private String adUnitId;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Starts a request: afterwards isLoading() is true and the view takes the ad size. */
    public void loadAd(AdRequest adRequest) {
        loaded = true;
        requestLayout();
    }

    /** True once loadAd was called, as the real view is right after it. */
    public boolean isLoading() {
        return loaded;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        if (loaded) {
            canvas.drawColor(0xFFDDDDDD);
        }
    }

    /** The ad size (a banner where the layout sets none) once an ad was loaded, otherwise 0x0. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        int h = 0;
        if (loaded) {
            AdSize size = adSize != null ? adSize : AdSize.BANNER;
            float density = getResources().getDisplayMetrics().density;
            w = Math.round(size.widthDp * density);
            h = Math.round(size.heightDp * density);
        }
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }
}
