package kpn.soft.dev.kpntunnel.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.R;

public class PayloadGenerator extends android.support.v7.app.AppCompatActivity {

    private String[] methods = {"CONNECT", "GET", "POST", "PUT", "HEAD", "TRACE", "OPTIONS", "PATCH", "PROPPATCH", "DELETE", "MOVE"};
    String defaultUrl = "http://tunnel-host.example/";
    EditText url;

    String method = "CONNECT";
    private String payload = "[raw]";

    private RadioButton normalInject;
    private RadioButton frontInject;
    private RadioButton backInject;
    private CheckBox userAgent;
    private CheckBox keepAlive;
    private CheckBox host;
    private CheckBox onlineHost;
    private CheckBox reverse;
    private CheckBox split;
    CheckBox backQuery;
    CheckBox frontQuery;
    CheckBox repeat;
    CheckBox random;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payload_generator);

        android.support.v7.app.ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(true);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        random = findViewById(R.id.payload_random);
        repeat = findViewById(R.id.payload_repeat);
        split = findViewById(R.id.payload_spit);
        Spinner method = findViewById(R.id.payload_method);
        url = findViewById(R.id.payload_url);

        normalInject = findViewById(R.id.payload_normal_inject);
        frontInject = findViewById(R.id.payload_front_inject);
        backInject = findViewById(R.id.payload_back_inject);
        frontQuery = findViewById(R.id.payload_front_query);
        backQuery = findViewById(R.id.payload_back_query);
        keepAlive = findViewById(R.id.payload_keep_alive);
        host = findViewById(R.id.payload_host);
        onlineHost = findViewById(R.id.payload_online_host);
        reverse = findViewById(R.id.payload_reverse);
        userAgent = findViewById(R.id.payload_user_agent);

        Button generate = findViewById(R.id.payload_generate);

        method.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, methods));
        method.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PayloadGenerator.this.method = methods[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                PayloadGenerator.this.method = methods[0];
            }
        });

        random.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (random.isChecked()) {
                    repeat.setEnabled(false);
                } else {
                    repeat.setEnabled(true);
                }
            }
        });

        repeat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (repeat.isChecked()) {
                    random.setEnabled(false);
                } else {
                    random.setEnabled(true);
                }
            }
        });

        frontQuery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frontQuery.isChecked()) {
                    backQuery.setEnabled(false);
                } else {
                    backQuery.setEnabled(true);
                }
            }
        });

        backQuery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backQuery.isChecked()) {
                    frontQuery.setEnabled(false);
                } else {
                    frontQuery.setEnabled(true);
                }
            }
        });

        generate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                generate();
            }
        });
    }

    final void generate() {
        String query = url.getText().toString();
        String payload;

        if (query.equals("") && !normalInject.isChecked()) {
            App.showMessage(null, "URL is empty");
        } else {
            if (random.isChecked() && query.contains(";")) {
                String[] urls = query.split(";");
                int pos = 0;
                payload = "";

                for (String q : urls) {
                    payload += buildPayload(q);
                    pos++;

                    if (pos < urls.length) {
                        payload += "[random]";
                    }
                }
            } else if (repeat.isChecked() && query.contains(";")) {
                String[] urls = query.split(";");
                int pos = 0;
                payload = "";

                for (String q : urls) {
                    payload += buildPayload(q);
                    pos++;

                    if (pos < urls.length) {
                        payload += "[repeat]";
                    }
                }
            } else {
                payload = buildPayload(query);
            }

            App.setPayload(payload.trim());
            App.showMessage(null, "Payload generated");
            finish();
        }
    }

    private String buildPayload(String query) {
        String hostPort = query.replace("http://", "").replace("https://", "");
        String head;
        String req;

        if (hostPort.contains("/")) {
            hostPort = hostPort.split("/")[0];
        }

        if (frontQuery.isChecked()) {
            payload = "[method] [host_port] [protocol]";
            payload = payload.replace("[host_port]", hostPort + "@[host_port]");
        } else if (backQuery.isChecked()) {
            payload = "[method] [host_port] [protocol]";
            payload = payload.replace("[host_port]", "[host_port]" + "@" + hostPort);
        } else {
            payload = "[raw]";
        }

        head = "METHOD URL HTTP/1.1";
        head = head.replace("METHOD", method);
        head = head.replace("URL", query);

        if (host.isChecked()) {
            head += "[crlf]Host: " + hostPort;
        }

        if (onlineHost.isChecked()) {
            if (!head.contains("Host: ")) {
                head += "[crlf]Host: " + hostPort;
            }
            head += "[crlf]X-Online-Host: " + hostPort;
        }

        if (reverse.isChecked()) {
            if (!head.contains("Host: ")) {
                head += "[crlf]Host: " + hostPort;
            }
            head += "[crlf]X-Forwarded-For: " + hostPort;
        }

        if (userAgent.isChecked()) {
            head += "[crlf]User-Agent: [ua]";
        }

        if (keepAlive.isChecked()) {
            payload += "[crlf]Connection: Keep-Alive[crlf]Proxy-Connection: Keep-Alive[crlf*2]";
            req = head + "[crlf]Connection: Keep-Alive[crlf]Proxy-Connection: Keep-Alive[crlf*2]";
        } else if (frontQuery.isChecked() || backQuery.isChecked()) {
            payload += "[crlf*2]";
            req = head + "[crlf*2]";
        } else {
            payload = "[real_raw]";
            req = head + "[crlf*2]";
        }

        if (normalInject.isChecked()) {
            return payload;
        } else if (frontInject.isChecked()) {
            if (split.isChecked()) {
                return req + "[split]" + payload;
            }
            return req + payload;
        } else if (backInject.isChecked()) {
            if (split.isChecked()) {
                return payload + "[split]" + req;
            }
            return payload + req;
        }
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        if (random.isChecked() || repeat.isChecked()) {
            url.setHint("http://tunnel-host.example/;https://bug2.com/;etc");
        } else {
            url.setHint(defaultUrl);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
