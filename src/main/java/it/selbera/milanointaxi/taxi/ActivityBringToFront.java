package it.selbera.milanointaxi.taxi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ActivityBringToFront extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.i("MilanoInTaxi.ActivityBringToFront.onCreate", String.format("Starting activity: %1$s",getClass().getName()));
    super.onCreate(savedInstanceState);
    // Launches the wrapped intent passed in the "intent" extra when it targets an activity of this
    // application, then closes this trampoline activity
    Intent intent = (Intent) this.getIntent().getParcelableExtra("intent");
    if (intent != null) {
      ComponentName target = intent.resolveActivity(getPackageManager());
      // Null means nothing resolves the intent; only this package's activities are started.
      if (target != null && getPackageName().equals(target.getPackageName())) {
        // Clears the URI grant flags so the forwarded intent passes no read or write access on its
        // data.
        intent.setFlags(intent.getFlags()
            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        startActivity(intent);
      }
    }
    // Runs even when nothing was launched.
    finish();
  }

  
  

}
