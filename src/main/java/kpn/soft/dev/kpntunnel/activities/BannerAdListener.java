package kpn.soft.dev.kpntunnel.activities;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class BannerAdListener extends AdListener {

    final AdLoadHandler handler;

    BannerAdListener(AdLoadHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // A failed banner leaves no empty space because the whole container is hidden.
        handler.activity.adContainer.setVisibility(View.GONE);
    }
}
