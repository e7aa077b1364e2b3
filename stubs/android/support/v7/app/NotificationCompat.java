package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;

/** Stand-in for the support library's notification builder: the platform's Notification.Builder, its actions kept in a list. */
public class NotificationCompat {

    public static class Builder extends Notification.Builder {

        public final ArrayList<Notification.Action> mActions = new ArrayList<>();

        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            mActions.add(new Notification.Action.Builder(icon, title, intent).build());
            return this;
        }

        @Override
        public Notification build() {
            setActions(mActions.toArray(new Notification.Action[0]));
            return super.build();
        }
    }
}
