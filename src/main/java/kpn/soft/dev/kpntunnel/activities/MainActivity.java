package kpn.soft.dev.kpntunnel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.cores.SSHTunnelService;
import kpn.soft.dev.kpntunnel.cores.SocketService;

/**
 * The main screen: the SSH and remote-proxy inputs, the built-in VPN switch and the start/stop
 * button.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity {

    // the settings that the inputs show, in the order of their ids; the first four must be filled
    private static final String[] KEYS = {"ssh_host", "ssh_port", "ssh_user", "ssh_password",
            "remote_proxy_host", "remote_proxy_port", "payload"};
    /**
     * inputs[i] shows and saves KEYS[i].
     */
    private final EditText[] inputs = new EditText[KEYS.length];
    Button startButton;
    CheckBox builtInVpn;
    com.google.android.gms.ads.AdView adView;
    LinearLayout adContainer;
    private StatusHandler statusHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Same order as KEYS, because onResume and startWithMode pair inputs and keys by index.
        int[] ids = {R.id.ssh_host, R.id.ssh_port, R.id.ssh_user, R.id.ssh_password,
                R.id.remote_proxy_host, R.id.remote_proxy_port, R.id.payload};
        for (int i = 0; i < ids.length; i++) {
            inputs[i] = findViewById(ids[i]);
        }
        startButton = findViewById(R.id.start_button);
        builtInVpn = findViewById(R.id.built_in_vpn);
        adContainer = findViewById(R.id.ad_container);
        statusHandler = new StatusHandler(this);
        startButton.setOnClickListener(new StartStopClickListener(this));
        builtInVpn.setOnClickListener(new BuiltInVpnClickListener(this));
        // Runs on a thread of its own so the main thread isn't held up.
        new Thread(new BinaryInstallTask(this)).start();
        new AdLoadHandler(this).sendEmptyMessage(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < KEYS.length; i++) {
            inputs[i].setText(App.getString(KEYS[i]));
        }
        builtInVpn.setChecked(App.isBuiltInVpn());
        // 0 shows the running state and 1 the stopped one, the same codes toggleTunnel sends. A
        // reopened screen shows STOP while SocketService runs.
        statusHandler.sendEmptyMessage(SocketService.isRunning() ? 0 : 1);
    }

    void setInputsEnabled(boolean enabled) {
        for (EditText input : inputs) {
            input.setEnabled(enabled);
        }
        builtInVpn.setEnabled(enabled);
    }

    /**
     * Only the first four inputs are required, and spaces alone count as empty. The hint names the
     * field, as in "SSH host is empty".
     */
    boolean canStart(View v) {
        for (int i = 0; i < 4; i++) {
            if (inputs[i].getText().toString().trim().isEmpty()) {
                App.showMessage(v, inputs[i].getHint() + " is empty");
                return false;
            }
        }
        return true;
    }

    /**
     * Starting saves the inputs and starts SocketService before SSHTunnelService. Stopping ends
     * SSHTunnelService first, then SocketService.
     */
    void toggleTunnel(View v, boolean start) {
        if (start) {
            startWithMode();
            startService(new Intent(this, SSHTunnelService.class));
        } else {
            stopService(new Intent(this, SSHTunnelService.class));
            stopService(new Intent(this, SocketService.class));
            statusHandler.sendEmptyMessage(1);
        }
    }

    /**
     * The inputs are stored untrimmed before SocketService starts, so the service reads the values
     * just entered.
     */
    void startWithMode() {
        for (int i = 0; i < KEYS.length; i++) {
            App.putString(KEYS[i], inputs[i].getText().toString());
        }
        startService(new Intent(this, SocketService.class));
        statusHandler.sendEmptyMessage(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_payload_generator) {
            startActivity(new Intent(this, PayloadGenerator.class));
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menu_wifi_tether) {
            new Thread(new WifiTetherTask(this)).start();
        } else if (id == R.id.menu_crash_recovery) {
            new Thread(new CrashRecoveryTask(this)).start();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
