package kpn.soft.dev.kpntunnel.activities;

import android.os.Handler;
import android.os.Message;

class StatusHandler extends Handler {

    final MainActivity activity;

    StatusHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 0:
                this.activity.startButton.setText("STOP");
                this.activity.setInputsEnabled(false);
                break;
            case 1:
                this.activity.startButton.setText("START");
                this.activity.setInputsEnabled(true);
                break;
        }
    }
}
