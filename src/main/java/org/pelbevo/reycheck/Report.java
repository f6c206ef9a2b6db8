/*
 * Keeps crash descriptions for the server. A default uncaught-exception handler saves the
 * description to the crash preferences, and the next install call sends it to the report endpoint;
 * send reports a caught error at once on a new thread. Both paths use describe for the text and
 * post for the request.
 */
package org.pelbevo.reycheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

/** Отчёты о падениях: описание падения пишется в префы и отправляется на
 *  сервер при следующем запуске. */
final class Report {
  private static final class Catcher implements Thread.UncaughtExceptionHandler {
    final SharedPreferences prefs;
    final Thread.UncaughtExceptionHandler next;
    Catcher(SharedPreferences p, Thread.UncaughtExceptionHandler n) { prefs = p; next = n; }

    /**
     * The previous handler still runs afterwards, so the platform's normal crash handling goes on.
     */
    @Override public void uncaughtException(Thread t, Throwable e) {
      // Сначала — в постоянную память, синхронно: процесс сейчас умрёт.
      // Отчёт уйдёт при следующем запуске.
      prefs.edit().putString("err", describe(e)).commit();
      if (next != null) next.uncaughtException(t, e);
    }
  }

  /** Тип падения и первые шесть кадров из своего кода. */
  private static String describe(Throwable e) {
    // Frames outside the app's package are skipped, giving text such as
    // java.lang.IllegalStateException < Scanner.java:42 < MainActivity.java:88.
    StringBuilder s = new StringBuilder().append(e.getClass().getName());
    int shown = 0;
    for (StackTraceElement el : e.getStackTrace()) {
      if (!el.getClassName().startsWith("org.pelbevo.reycheck")) continue;
      // shown++ compares before incrementing, so the seventh matching frame breaks the loop.
      if (shown++ >= 6) break;
      s.append(" < ").append(el.getFileName()).append(':').append(el.getLineNumber());
    }
    return s.toString();
  }

  private static void post(Context app, String where, String err) {
    try {
      MainActivity.post("api/report", new JSONObject()
          .put("ver", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName)
          .put("where", where)
          .put("err", err)
          .put("phone", Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE)
          .toString());
    } catch (Exception ignored) {}
  }

  /** Отправить описание ошибки в фоне. */
  static void send(Context c, String where, Throwable e) {
    Context app = c.getApplicationContext();
    String err = describe(e);
    new Thread(() -> post(app, where, err)).start();
  }

  /** Отправить прошлое падение, если было, и поставить свой обработчик. */
  static void install(Context app) {
    app = app.getApplicationContext();
    SharedPreferences p = app.getSharedPreferences("crash", Context.MODE_PRIVATE);
    String old = p.getString("err", null);
    if (old != null) {
      // Cleared before the send, so a stored crash is sent at most once, even if the post fails.
      p.edit().clear().commit();
      final Context a = app;
      new Thread(() -> post(a, "падение", old)).start();
    }
    Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
    // Stops install from wrapping its own Catcher again when it runs on a later onCreate.
    if (prev instanceof Catcher) return;
    Thread.setDefaultUncaughtExceptionHandler(new Catcher(p, prev));
  }
}
