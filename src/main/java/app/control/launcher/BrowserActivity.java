package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BrowserActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Forwards to the browser page of the main activity, passing along any VIEW URL.
        Intent main = new Intent(this, MainActivity.class);
        main.putExtra(MainActivity.EXTRA_PAGE, MainActivity.PAGE_BROWSER);
        Intent launch = getIntent();
        if (launch != null && Intent.ACTION_VIEW.equals(launch.getAction()) && launch.getData() != null) {
            main.putExtra(MainActivity.EXTRA_URL, launch.getData().toString());
        }
        startActivity(main);
        finish();
    }
}
