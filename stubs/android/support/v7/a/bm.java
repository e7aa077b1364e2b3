package android.support.v7.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

/** Stand-in for the support library's notification builder: hands on to the platform's Notification.Builder. */
public class bm {

    public final ArrayList<Notification.Action> v = new ArrayList<>();
    private final Notification.Builder builder;

    public bm(Context context) {
        builder = new Notification.Builder(context);
    }

    public bm a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    public bm a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public bm b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    public bm c(CharSequence ticker) {
        builder.setTicker(ticker);
        return this;
    }

    public bm a(boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    public bm b(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    public bm a(Uri sound) {
        builder.setSound(sound);
        return this;
    }

    public bm a(int icon, CharSequence title, PendingIntent intent) {
        v.add(new Notification.Action.Builder(icon, title, intent).build());
        return this;
    }

    public bm a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public Notification a() {
        return builder.setActions(v.toArray(new Notification.Action[0])).build();
    }
}
