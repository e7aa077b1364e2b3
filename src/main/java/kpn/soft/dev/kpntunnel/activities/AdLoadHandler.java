package kpn.soft.dev.kpntunnel.activities;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import kpn.soft.dev.kpntunnel.natives.KPNCore;
import kpn.soft.dev.kpntunnel.b.Constants;

class AdLoadHandler extends Handler {

    final MainActivity activity;

    AdLoadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        activity.adView = new com.google.android.gms.ads.AdView(this.activity);
        activity.adContainer.removeAllViews();
        activity.adContainer.setVisibility(View.VISIBLE);
        activity.adContainer.addView(this.activity.adView);
        activity.adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        KPNCore.parseValidate(Constants.validationData);
        activity.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        activity.adView.setAdListener(new BannerAdListener(this));
        activity.adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    }
}
