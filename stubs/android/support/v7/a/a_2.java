package android.support.v7.a;

import android.app.ActionBar;

/** Stand-in for the support library's action bar: hands on to the platform's ActionBar. */
public class a_2 {

    private final ActionBar bar;

    a_2(ActionBar bar) {
        this.bar = bar;
    }

    public void a(boolean showUp) {
        bar.setDisplayHomeAsUpEnabled(showUp);
    }
}
