package android.support.v7.app;

import android.app.Activity;

/** Stand-in for the support library's activity base: hands on to the platform's Activity. */
public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
