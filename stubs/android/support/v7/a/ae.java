package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;

/** Stand-in for the support library's activity base: hands on to the platform's Activity. */
public class ae extends Activity {

    public a_2 f() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a_2(bar);
    }
}
