/*
 * The start command's host (see README): runs the real app under Robolectric, its host on this
 * machine, with the server stand-in, and stands in for the server's page, whose JavaScript does not
 * run here. Each line read from stdin is one call on the page's RayNative bridge, or one step that a
 * device or the user would take; what the app answers, toasts, shows or starts is printed.
 */
package org.pelbevo.reycheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stub.Server;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {stub.ProvisioningShadow.class, stub.InstallShadow.class})
public class Start {
  public static void main(String[] args) {
    System.setProperty("start.profile", String.valueOf(Arrays.asList(args).contains("--profile")));
    Result r = JUnitCore.runClasses(Start.class);
    r.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  Application app;
  MainActivity main;
  ZoneActivity zone;
  private int toasts;
  private final java.util.Set<Integer> sessions = new java.util.HashSet<>();
  AlertDialog dialog;
  String js, status;
  Object ret;  // the last bridge call's value or DeepService's reply

  @Test public void run() throws Exception {
    boot(Boolean.getBoolean("start.profile"));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      try {
        command(line.trim().split("\\s+"));
      } catch (java.lang.reflect.InvocationTargetException e) {
        System.out.println("! " + e.getCause());
        e.getCause().printStackTrace(System.out);
      } catch (Exception e) {
        System.out.println("! " + e);
      }
      settle();
    }
  }

  /** Starts the server stand-in and the app, as profile owner when asked (also used by the tests). */
  void boot(boolean profile) throws Exception {
    Server.start(17, Paths.get("target/app.ap_"));
    app = RuntimeEnvironment.getApplication();
    device(app);
    if (profile) {
      JSONObject r = Server.rents.getJSONObject("RENT1");
      PersistableBundle extras = new PersistableBundle();
      extras.putString("rent", "RENT1");
      extras.putString("token", r.getString("token"));
      extras.putString("game", "com.tencent.ig");
      extras.putStringArray("apks",
          new String[] {app.getPackageManager().getApplicationInfo("com.tencent.ig", 0).sourceDir});
      provision(extras);
    }
    launch();
  }

  /** Installed packages come from the same data as the pm stand-in. */
  static void device(Application app) throws Exception {
    for (String l : Files.readAllLines(DEVICE))
      if (l.startsWith("package ")) install(app, l.substring(8));
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
    org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");  // the phone's shared storage
    shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
  }

  static final java.nio.file.Path DEVICE = Paths.get("stubs", "data", "device.txt");

  /** Puts a package of the device data on the phone; its APK is the file the data names, if any. */
  static void install(Application app, String pkg) throws Exception {
    PackageInfo p = new PackageInfo();
    p.packageName = pkg;
    p.applicationInfo = new android.content.pm.ApplicationInfo();
    p.applicationInfo.packageName = pkg;
    p.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
    for (String l : Files.readAllLines(DEVICE))
      if (l.startsWith("apk " + pkg + " "))
        p.applicationInfo.sourceDir = Paths.get(l.substring(5 + pkg.length())).toAbsolutePath().toString();
    shadowOf(app.getPackageManager()).installPackage(p);
  }

  void launch() {
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
  }

  /** What the system does with a provisioning request: it asks PolicyActivity, makes the profile
   *  (this process becomes its owner, the game is not in it) and hands the admin extras to the app
   *  inside it. */
  private void provision(PersistableBundle extras) {
    Intent mode = new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
        .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
    PolicyActivity p = Robolectric.buildActivity(PolicyActivity.class, mode).setup().get();
    System.out.println("PolicyActivity: result " + shadowOf(p).getResultCode() + ", mode "
        + shadowOf(p).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, 0));
    // Here the same process only takes a uid in user 10, while Android makes a separate user for
    // the profile and runs the app there as another process.
    ShadowProcess.setUid(10 * 100000 + android.os.Process.myUid() % 100000);
    shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
    shadowOf(app.getSystemService(DevicePolicyManager.class))
        .setProfileOwner(new ComponentName(app, AdminReceiver.class));
    shadowOf(app.getPackageManager()).removePackage(extras.getString("game"));
    Intent done = new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
        .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
    new AdminReceiver().onReceive(app, done);
    System.out.println("профиль: владелец " + Zone.owner(app) + ", задача "
        + app.getSystemService(JobScheduler.class).getPendingJob(1));
  }

  void command(String[] w) throws Exception {
    switch (w[0]) {
      case "launch": launch(); return;
      case "provision": {
        org.robolectric.shadows.ShadowActivity.IntentForResult r =
            shadowOf(main).getNextStartedActivityForResult();
        Intent req = r == null ? null : r.intent;
        if (req == null) { System.out.println("нет запроса профиля: сначала startZone"); return; }
        shadowOf(main).receiveResult(req, android.app.Activity.RESULT_OK, null);
        provision(req.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE));
        return;
      }
      case "check": case "remove":
        click(w[0].equals("check") ? "Проверить снова" : "Удалить профиль");
        return;
      case "job": {
        ZoneJob job = Robolectric.setupService(ZoneJob.class);
        // Null is passed where the system scheduler would always supply JobParameters.
        job.onStartJob(null);
        for (int i = 0; i < 300 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(100);
        System.out.println("ZoneJob закончена: " + shadowOf(job).getIsJobFinished());
        return;
      }
      case "crash": {
        Thread t = new Thread(() -> { throw new IllegalStateException("сбой"); });
        t.start();
        t.join();
        return;
      }
      case "installed": {
        // The installer's result broadcast, as the system sends it after Installer's commit; on
        // success the packages of the sessions are on the phone, installed by this app.
        int st = w[1].equals("pending") ? PackageInstaller.STATUS_PENDING_USER_ACTION
            : w[1].equals("ok") ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE;
        if (st == PackageInstaller.STATUS_SUCCESS)
          for (PackageInstaller.SessionInfo i : app.getPackageManager().getPackageInstaller().getAllSessions())
            if (!Zone.installed(app, i.getAppPackageName())) {
              install(app, i.getAppPackageName());
              shadowOf(app.getPackageManager())
                  .setInstallSourceInfo(i.getAppPackageName(), app.getPackageName(), app.getPackageName());
            }
        // Android adds EXTRA_INTENT only to a pending-user-action result, but this broadcast
        // carries a confirm intent with every status.
        app.sendBroadcast(new Intent(Installer.DONE).setPackage(app.getPackageName())
            .putExtra(PackageInstaller.EXTRA_STATUS, st)
            .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        return;
      }
      case "allow":  // the user allows installs from this app on the settings screen
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        return;
      case "dialog":
        dialog.getButton(w[1].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
            .performClick();
        pool();
        return;
      case "deep": {
        // As the Shizuku user-service host: SCAN with the game title and the cached rules.
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeString(w[1]);
        data.writeByteArray(Deep.gzip(
            app.getSharedPreferences("rules", Context.MODE_PRIVATE).getString("json", "{}")));
        new DeepService().transact(DeepService.SCAN, data, reply, 0);
        reply.readException();
        System.out.println("DeepService: " + (ret = reply.readString()));
        return;
      }
      case "server": {
        Object v = w[3].equals("true") || w[3].equals("false") ? Boolean.valueOf(w[3]) : w[3];
        Server.rents.getJSONObject(w[1]).put(w[2], v);
        return;
      }
      default:
    }
    Object bridge = shadowOf((WebView) field("web")).getJavascriptInterface("RayNative");
    for (Method m : bridge.getClass().getDeclaredMethods()) {
      if (!m.getName().equals(w[0]) || m.getParameterCount() != w.length - 1) continue;
      m.setAccessible(true);
      Object r = m.invoke(bridge, (Object[]) Arrays.copyOfRange(w, 1, w.length));
      ret = r;
      if (m.getReturnType() != void.class) System.out.println("= " + r);
      pool();
      return;
    }
    System.out.println("нет такой команды");
  }

  private Object field(String name) throws Exception {
    Field f = MainActivity.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(main);
  }

  /** Waits for the bridge's worker to finish what was queued. */
  private void pool() throws Exception {
    for (int i = 0; i < 2; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      ((ExecutorService) field("pool")).submit(() -> {}).get(120, TimeUnit.SECONDS);
    }
  }

  void click(String text) {
    ViewGroup root = (ViewGroup) zone.findViewById(android.R.id.content);
    root = (ViewGroup) root.getChildAt(0);
    for (int i = 0; i < root.getChildCount(); i++) {
      View v = root.getChildAt(i);
      if (v instanceof Button && text.contentEquals(((Button) v).getText())) v.performClick();
    }
  }

  /** Runs the main looper until the app is quiet, printing what it showed or started. */
  void settle() {
    long quiet = 0;
    for (int i = 0; i < 300 && quiet < 8; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean any = false;
      if (ShadowToast.shownToastCount() > toasts) {
        toasts = ShadowToast.shownToastCount();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        any = true;
      }
      for (PackageInstaller.SessionInfo n : app.getPackageManager().getPackageInstaller().getAllSessions())
        if (sessions.add(n.getSessionId())) {
          System.out.println("установка: сессия " + n.getSessionId() + " " + n.getAppPackageName());
          any = true;
        }
      AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
      if (d != null && d != dialog) {
        dialog = d;
        System.out.println("dialog: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage()
            + " [dialog ok | dialog later]");
        any = true;
      }
      for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; any = true) {
        System.out.println("intent: " + it.toUri(0));
        ComponentName c = it.getComponent();
        if (c != null && c.getClassName().equals(ZoneActivity.class.getName()))
          zone = Robolectric.buildActivity(ZoneActivity.class, it).setup().get();
      }
      WebView web = main == null || main.isFinishing() ? null : main.findViewById(android.R.id.content) == null
          ? null : (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
      String last = web == null ? null : shadowOf(web).getLastEvaluatedJavascript();
      if (last != null && !last.equals(js)) {
        js = last;
        System.out.println("js: " + last);
        any = true;
      }
      if (zone != null) {
        ViewGroup root = (ViewGroup) ((ViewGroup) zone.findViewById(android.R.id.content)).getChildAt(0);
        String s = ((TextView) root.getChildAt(0)).getText().toString();
        if (!s.equals(status)) {
          status = s;
          System.out.println("экран профиля: " + s);
          any = true;
        }
        if (s.endsWith("…") && shadowOf(app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes() == 0)
          any = true;
      }
      quiet = any ? 0 : quiet + 1;
      try { Thread.sleep(150); } catch (InterruptedException e) { return; }
    }
  }
}
