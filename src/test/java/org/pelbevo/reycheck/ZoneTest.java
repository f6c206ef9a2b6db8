/*
 * Runs Zone.sync inside a provisioned profile and checks the rent state the Server records for
 * each device situation, from bad through ready and warn to violation, then missing and gone.
 */
package org.pelbevo.reycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.Server;

/** Zone.sync's states inside the profile, as the server stand-in hears them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {stub.ProvisioningShadow.class, stub.InstallShadow.class})
public class ZoneTest {
  private final Start s = new Start();

  // The returned status text becomes the assert message, which shows why a state differed.
  private String sync(String state) {
    String why = Zone.sync(s.app, false);
    assertEquals(why, state, Server.states.get("RENT1"));
    return why;
  }

  private void adb(int on) {
    Settings.Global.putInt(s.app.getContentResolver(), Settings.Global.ADB_ENABLED, on);
  }

  @Test public void badReadyWarnViolation() throws Exception {
    s.boot(true);
    Start.install(s.app, "com.tencent.ig");  // the game as the profile's screen installs it
    sync("bad");
    // Removing this package and switching to a store-installed game clears what made the first
    // sync bad.
    shadowOf(s.app.getPackageManager()).deletePackage("com.topjohnwu.magisk");
    shadowOf(s.app.getPackageManager()).deletePackage("com.tencent.ig");
    PackageInfo game = new PackageInfo();
    game.packageName = "com.pubg.imobile";
    game.applicationInfo = new ApplicationInfo();
    game.applicationInfo.packageName = game.packageName;
    shadowOf(s.app.getPackageManager()).installPackage(game);
    shadowOf(s.app.getPackageManager()).setInstallSourceInfo("com.pubg.imobile", "com.android.vending", "com.android.vending");
    Zone.prefs(s.app).edit().putString("game", "com.pubg.imobile").commit();
    assertTrue(sync("ready").startsWith("Готово"));
    adb(1);
    sync("warn");
    adb(0);
    sync("ready");
    // ADB on a second time, after a ready state, gives violation instead of warn and wipes the
    // profile once.
    adb(1);
    assertTrue(sync("violation").startsWith("Обнаружен обход защиты"));
    assertEquals(1, shadowOf(s.app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());
  }

  @Test public void missingAndEnd() throws Exception {
    s.boot(true);
    shadowOf(s.app.getPackageManager()).deletePackage("com.topjohnwu.magisk");
    // The game is absent from the profile and armed says protection was already on, so sync
    // reports missing.
    Zone.prefs(s.app).edit().putBoolean("armed", true).commit();
    assertTrue(sync("missing").contains("удалена из профиля"));
    // A rent marked end on the Server ends the cycle with gone.
    Server.rents.getJSONObject("RENT1").put("end", true);
    assertEquals("Аренда завершена", sync("gone"));
  }
}
