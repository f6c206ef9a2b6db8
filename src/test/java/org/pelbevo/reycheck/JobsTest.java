/*
 * Runs each job end to end through Start, the same host that reads commands from stdin: a test
 * boots the app, sends command lines, and then asserts on what Start recorded (the bridge's return
 * value, the last evaluated JavaScript, the profile screen's text) or on preferences, install
 * sessions and the rent states the Server recorded.
 */
package org.pelbevo.reycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.res.Configuration;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.Server;

/** One test a job of PLAN.md, through the app as MainActivity joins it, against stubs/' server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {stub.ProvisioningShadow.class, stub.InstallShadow.class})
public class JobsTest {
  private final Start s = new Start();

  // Arguments are split on single spaces, so no argument may contain one; settle then waits until
  // the app is quiet, so the asserts see the finished result.
  private void run(String line) throws Exception {
    s.command(line.split(" "));
    s.settle();
  }

  @Test public void startOpensThePageWithTheBridge() throws Exception {
    s.boot(false);
    WebView web = (WebView) ((android.view.ViewGroup) s.main.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://app-server.example/"));
    run("ver");
    assertEquals(16, s.ret);
    // Turning the phone keeps the page and the bridge's worker.
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity before = c.get();
    Configuration turned = new Configuration(before.getResources().getConfiguration());
    turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // Swaps the screen width and height so the new configuration describes a real rotation, not
    // just a changed orientation flag.
    int width = turned.screenWidthDp;
    turned.screenWidthDp = turned.screenHeightDp;
    turned.screenHeightDp = width;
    c.configurationChange(turned);
    // Same instance and not destroyed means MainActivity handled the change itself instead of
    // being recreated.
    assertTrue(before == c.get() && !before.isDestroyed());
  }

  @Test public void permissions() throws Exception {
    s.boot(false);
    run("hasPerm apps");
    assertEquals(false, s.ret);
    run("requestPerm shizuku");
    // Here requestPerm ends in a toast, and the test only checks that one was shown.
    assertNotNull(ShadowToast.getTextOfLatestToast());
  }

  @Test public void deviceChecksAndRules() throws Exception {
    s.boot(false);
    run("runCheck root r1");
    // The result reaches the page as a JSON string inside the rayResult call, so its quotes appear
    // escaped; after the check, the rules JSON is also saved in the rules preferences.
    assertTrue(s.js, s.js.contains("rayResult(\"r1\"") && s.js.contains("\\\"status\\\":\\\"bad\\\""));
    assertTrue(s.app.getSharedPreferences("rules", Context.MODE_PRIVATE).getString("json", "")
        .contains("pkg"));
    run("runCheck nothing r2");
    assertTrue(s.js, s.js.contains("r2") && s.js.contains("skip"));
  }

  @Test public void passportStoresTheZoneToken() throws Exception {
    s.boot(false);
    // The last argument is the request id, as with runCheck; a known rent code stores the code and
    // the Server's token in Zone's preferences, while an unknown one gives ok false.
    run("submit RENT1 {\"q\":1} r3");
    assertTrue(s.js, s.js.contains("ok\\\":true"));
    assertEquals("RENT1", Zone.prefs(s.app).getString("rent", null));
    assertEquals("zt-7f3a91", Zone.prefs(s.app).getString("token", null));
    run("submit NOPE {} r4");
    assertTrue(s.js, s.js.contains("ok\\\":false"));
  }

  @Test public void gameAndRental() throws Exception {
    s.boot(false);
    run("setGame tetris");
    // The stored title differs from the setGame argument, so the argument is not stored as passed.
    assertEquals("pubg", Zone.prefs(s.app).getString("title", null));
    run("zoneAvailable");
    assertNotNull(s.ret);
  }

  @Test public void profileCreationAndProvisioning() throws Exception {
    s.boot(false);
    run("startZone");
    // startZone asks the system for a profile through startActivityForResult; the provision
    // command answers that request and runs the profile setup.
    assertNotNull(shadowOf(s.main).peekNextStartedActivityForResult());
    run("provision");
    assertTrue(Zone.owner(s.app));
    assertNotNull(s.app.getSystemService(JobScheduler.class).getPendingJob(1));
  }

  @Test public void profileCycleAndScreen() throws Exception {
    s.boot(true);
    assertNotNull(s.zone);
    assertFalse(s.status.isEmpty());
    Server.states.clear();
    run("job");
    // The screen is installing the game and has not synced, so the job syncs: the game is missing.
    assertEquals("setup", Server.states.get("RENT1"));
    run("remove");
    assertEquals("gone", Server.states.get("RENT1"));
    // Removing reports gone first, then wipes the profile exactly once.
    assertEquals(1, shadowOf(s.app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());
  }

  @Test public void profileInstallsTheGameFromItsApks() throws Exception {
    s.boot(true);
    // Booting inside the profile opens an install session for the game package at once, because
    // the profile lacks the game.
    assertEquals("com.tencent.ig",
        s.app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getAppPackageName());
    run("installed ok");
    assertTrue(s.status, s.status.contains("com.tencent.ig"));
  }

  @Test public void profileShowsAnUnreadableApk() throws Exception {
    s.boot(true);
    Zone.prefs(s.app).edit().putString("apks", "[\"/nonexistent/base.apk\"]").commit();
    run("check");
    assertTrue(s.status, s.status.contains("файл недоступен"));
    // There is still one session: the one from boot stays open, and the failed install leaves
    // none.
    assertEquals(1, s.app.getPackageManager().getPackageInstaller().getAllSessions().size());
  }

  @Test public void autoUpdateInstallsTheNewVersion() throws Exception {
    s.boot(false);
    run("allow");
    run("dialog ok");
    assertEquals(1, s.app.getPackageManager().getPackageInstaller().getAllSessions().size());
  }

  @Test public void crashIsReportedOnTheNextStart() throws Exception {
    Thread.setDefaultUncaughtExceptionHandler(null);  // a handler from an earlier test's app
    s.boot(false);
    run("crash");
    Server.reports.clear();
    run("launch");
    // The report goes out in the background, so the test polls for up to 5 seconds (50 × 100 ms).
    for (int i = 0; i < 50 && Server.reports.isEmpty(); i++) Thread.sleep(100);
    assertTrue(Server.reports.toString().contains("IllegalStateException"));
  }

  @Test public void deepScan() throws Exception {
    s.boot(false);
    // The root check runs first so that the rules preferences hold rules for the deep scan.
    run("runCheck root r1");
    run("deep pubg");
    assertTrue(String.valueOf(s.ret), String.valueOf(s.ret).startsWith("{"));
  }
}
