package kpn.soft.dev.kpntunnel.activities;

import android.view.View;

import kpn.soft.dev.kpntunnel.App;

class StartStopClickListener implements View.OnClickListener {

    final MainActivity activity;

    StartStopClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CharSequence startStop = this.activity.startButton.getText();

        if (startStop.equals("START")) {
            if (App.getMode().equals("2") && App.isModeEnabled()) {
                this.activity.startWithMode();
            } else {
                if (this.activity.canStart(v)) {
                    this.activity.toggleTunnel(v, true);
                }
            }
        } else if (startStop.equals("STOP")) {
            this.activity.toggleTunnel(v, false);
        }
    }
}
