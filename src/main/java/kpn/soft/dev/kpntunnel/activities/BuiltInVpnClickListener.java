package kpn.soft.dev.kpntunnel.activities;

import android.view.View;

import kpn.soft.dev.kpntunnel.App;

class BuiltInVpnClickListener implements View.OnClickListener {

    final MainActivity activity;

    BuiltInVpnClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        boolean state = activity.builtInVpn.isChecked();

        if (state) {
            App.showMessage(v, "Run built-in POWER VPN");
        }

        App.setBuiltInVpn(state);
    }
}
