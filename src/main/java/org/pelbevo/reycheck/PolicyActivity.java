/*
 * Short-lived activity for work-profile provisioning: it either answers the system's
 * provisioning-mode query or passes its intent to Zone.setup, then returns RESULT_OK and finishes
 * at once.
 */
package org.pelbevo.reycheck;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

// Активити для провижининга рабочего профиля: отвечает на запрос режима
// или завершает настройку через Zone.setup.
public class PolicyActivity extends Activity {
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    Intent r = new Intent();

    // Система спрашивает режим провижининга — отвечаем «рабочий профиль»
    // и возвращаем admin extras, если они пришли.
    if (DevicePolicyManager.ACTION_GET_PROVISIONING_MODE.equals(getIntent().getAction())) {
      // Copies the admin extras bundle back unchanged when the query supplied one.
      r.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
          DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE);
      PersistableBundle extras = getIntent()
          .getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
      if (extras != null) r.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
    } else {
      Zone.setup(this, getIntent());
    }

    // In the setup branch the result intent carries no extras.
    setResult(RESULT_OK, r);
    finish();
  }
}
