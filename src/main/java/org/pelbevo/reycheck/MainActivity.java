/*
 * Hosts the server's web interface in a WebView and exposes a JavaScript bridge through which the
 * page checks and requests device permissions, starts scanners, submits a passport and starts
 * work-profile creation. Bridge calls queue their work on one background thread, and each result
 * returns to the page as a call to its rayResult function, evaluated on the UI thread. At startup
 * the activity also installs crash reporting and checks the server's version manifest; when the
 * manifest has a newer code, it offers to download, hash-check and install the APK. A profile
 * owner skips all of this and goes straight to ZoneActivity.
 */
package org.pelbevo.reycheck;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

// Тонкая обёртка: интерфейс — страница с сервера, открытая в WebView. Наружу через мост:
//   - hasPerm/requestPerm — проверка и запрос прав на устройстве;
//   - runCheck(kind, id)  — запуск сканера, результат уходит обратно на страницу.
public class MainActivity extends Activity {
  private WebView web;
  /**
   * One worker thread, so update checks, downloads, scans and submissions run one after another in
   * the order they were queued; this is also why startUpdate's task can read update, which was
   * written earlier on the same thread.
   */
  private final ExecutorService pool =
      Executors.newSingleThreadExecutor();
  /**
   * The only host whose https pages stay inside the WebView; get and post also build their URLs
   * from it.
   */
  private static final String HOST = "app-server.example";
  private static final String HOME = "https://" + HOST + "/";

  // ------- авто-обновление -------
  // version.json и RayChecker.apk лежат на том же сервере, что и страница.
  private JSONObject update;        // манифест свежей версии, найденный при проверке

  /**
   * Set only after the install receiver is registered, so onDestroy unregisters it only on the
   * path that registered it; the profile-owner path finishes earlier and leaves it false.
   */
  private boolean listening;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Called before anything else, so a crash later in onCreate is also recorded.
    Report.install(this);

    // Владелец профиля — сразу в ZoneActivity, веб ему не нужен.
    if (Zone.owner(this)) {
      startActivity(new Intent(this, ZoneActivity.class));
      finish();
      return;
    }

    web = new WebView(this);
    web.setBackgroundColor(0xffd81f30);   // тот же цвет, что у страницы ошибки
    setContentView(web);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // Без доступа к локальным файлам и content://.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);

    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        // Внутри только свой домен. Любая ссылка наружу не поедет в нашей WebView,
        // а откроется снаружи: оттуда нельзя вызвать наш JS-мост.
        if ("https".equals(u.getScheme()) && HOST.equals(u.getHost())) {
          // Returning false lets the WebView load the URL itself; returning true below cancels the
          // load.
          return false;
        }
        // Links to https pages on other hosts and tg links go to an external app; any other scheme
        // is dropped, and a missing handler is ignored.
        if ("https".equals(u.getScheme()) || "tg".equals(u.getScheme())) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException ignored) {}
        }
        return true;
      }

      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        // Failed sub-resources are ignored; only a failed page load swaps in the inline error
        // page, whose link to HOME passes the same-host check and reloads inside the WebView.
        if (!r.isForMainFrame()) return;
        v.loadDataWithBaseURL(null,
            "<meta name=viewport content='width=device-width'><body style='background:#d81f30;color:#fff;font:18px sans-serif;text-align:center;padding-top:40vh'>"
                + "Нет связи с сервером<br><br><a style='color:#ff77ad' href='" + HOME + "'>Повторить</a>",
            "text/html", "utf-8", null);
      }
    });
    // The page reaches the Bridge methods as window.RayNative; these calls arrive on a WebView
    // background thread, not on the UI thread.
    web.addJavascriptInterface(new Bridge(), "RayNative");
    web.loadUrl(HOME);

    // Слушаем итог установки: нужен ли диалог подтверждения, удалось ли.
    Installer.listen(this, rx);
    listening = true;

    // Runs on the worker thread because it does network I/O.
    pool.execute(this::checkUpdate);
  }

  /** Длинный Toast из любого потока. */
  private void toast(final String s) {
    runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show());
  }

  /** GET к своему серверу с ограничением размера ответа. */
  static byte[] get(String path, int cap) throws IOException {
    // Reads the body in 16 KB chunks and aborts once the total exceeds cap: with cap 10_000, a
    // 12_000-byte body fails on the read that pushes the total past 10_000. Any status other than
    // 200 throws, and the connection is disconnected on every path.
    HttpURLConnection c = (HttpURLConnection) new URL(HOME + path).openConnection();
    try {
      c.setConnectTimeout(15_000); c.setReadTimeout(30_000);
      c.setUseCaches(false);
      if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[16_384];
      try (InputStream in = c.getInputStream()) {
        for (int n; (n = in.read(buf)) > 0; ) {
          out.write(buf, 0, n);
          if (out.size() > cap) throw new IOException("too large");
        }
      }
      return out.toByteArray();
    } finally { c.disconnect(); }
  }

  // ------- авто-обновление -------
  /** Есть новее — показать диалог с заметками. */
  private void checkUpdate() {
    try {
      // Bad JSON, a missing code field or a network error falls into the catch, and the check is
      // skipped without notice.
      JSONObject m = new JSONObject(new String(get("version.json", 10_000), StandardCharsets.UTF_8));
      int cur = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      // Only a strictly higher code counts: with cur 16, code 16 returns here and code 17 shows
      // the dialog.
      if (m.getInt("code") <= cur) return;
      update = m;
      runOnUiThread(() -> {
        // The activity may have closed while the manifest was being fetched, and a dialog can't be
        // shown then.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
            .setTitle("Вышла версия " + m.optString("name"))
            .setMessage(m.optString("notes"))
            .setPositiveButton("Обновить", (d, w) -> startUpdate())
            .setNegativeButton("Позже", null)
            .show();
      });
    } catch (Exception ignored) {
      // Нет сети или сайт недоступен — не страшно, спросим в следующий запуск.
    }
  }

  private void startUpdate() {
    // С Android 8 приложению нужно разрешение на установку из неизвестных источников.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !getPackageManager().canRequestPackageInstalls()) {
      toast("Разреши установку, вернись и открой Ray Checker заново");
      try {
        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getPackageName())));
      } catch (ActivityNotFoundException ignored) {}
      return;
    }

    toast("Скачиваю обновление…");
    // Файл кладём во внутренний кэш; в конце он удаляется.
    pool.execute(() -> {
      File out = new File(getCacheDir(), "update.apk");
      try {
        // Caps the APK at fifty megabytes; the whole file is held in memory so it can be hashed.
        byte[] apk = get("RayChecker.apk", 50_000_000);
        // Builds a lowercase hex digest: each of the 32 bytes becomes two characters, so a byte of
        // -1 gives ff and the full string has 64 characters. It must equal the manifest's sha256
        // field exactly, including case.
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(apk))
          hex.append(String.format("%02x", x));
        if (!hex.toString().equals(update.getString("sha256")))
          throw new IOException("файл повреждён");
        // Written to disk only after the hash matches, so a download with the wrong hash never
        // reaches the installer.
        try (OutputStream os = new FileOutputStream(out)) { os.write(apk); }
        Installer.install(this, getPackageName(), Collections.singletonList(out),
            succ -> {});
      } catch (Exception e) {
        toast("Не удалось обновить: " + e.getMessage());
      } finally {
        // Runs on success and on failure, so the task leaves no update.apk in the cache.
        out.delete();
      }
    });
  }

  /** Итог установки: запустить диалог подтверждения или сообщить, что вышло. */
  private final BroadcastReceiver rx = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent it) {
      // A broadcast without a status counts as a failure and is reported with a toast.
      int st = it.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
          android.content.pm.PackageInstaller.STATUS_FAILURE);
      if (st == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
        // The system needs the user to confirm the install; the intent it supplies opens that
        // confirmation screen.
        Intent ask = it.getParcelableExtra(Intent.EXTRA_INTENT);
        if (ask != null) startActivity(ask);
      } else if (st != android.content.pm.PackageInstaller.STATUS_SUCCESS) {
        toast("Обновление не установилось");
      }
    }
  };

  /**
   * web is null when onCreate handed off to ZoneActivity. Otherwise the focus event lets the page
   * recheck permissions when the user returns from a settings screen.
   */
  @Override protected void onResume() { super.onResume(); if (web == null) return; web.onResume(); refresh(); }

  @Override protected void onPause() { if (web != null) web.onPause(); super.onPause(); }

  @Override protected void onDestroy() {
    if (listening) unregisterReceiver(rx);
    // shutdownNow interrupts a running scan or download, and queued bridge tasks are dropped
    // without ever replying.
    pool.shutdownNow();
    if (web != null) web.destroy();
    super.onDestroy();
  }

  // После ответа на запрос прав — дать странице перепроверить их.
  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    super.onRequestPermissionsResult(code, perms, res);
    refresh();
  }

  private void refresh() {
    web.evaluateJavascript("window.dispatchEvent(new Event('focus'))", null);
  }

  // Своя кнопка «назад»: сначала закрываем открытое окно внутри страницы, а не
  // выходим из приложения.
  @Override public void onBackPressed() {
    // evaluateJavascript passes back the script's result JSON-encoded, so a closed modal arrives
    // as the string 1; 0, null, or a page without the modal finishes the activity.
    web.evaluateJavascript(
        "(function(){var m=document.getElementById('modal');"
        + "if(m&&!m.hidden){closeModal();return 1}return 0})()",
        v -> { if (!"1".equals(v)) finish(); });
  }

  // Ответ сканера — обратно на страницу, через единственную функцию в ней.
  private void reply(String id, JSONObject result) {
    // Both arguments are JSON-quoted, so the page gets the result as a string it must parse: id a1
    // with result {"ok":true} becomes rayResult("a1","{\"ok\":true}"). The window.rayResult&&
    // prefix skips the call when the page has not defined the function.
    final String call = "window.rayResult&&rayResult("
        + JSONObject.quote(id) + "," + JSONObject.quote(result.toString()) + ")";
    // Called from the worker thread, so the script is posted to the UI thread, and it is skipped
    // once the activity is destroyed.
    runOnUiThread(() -> { if (!isDestroyed()) web.evaluateJavascript(call, null); });
  }

  // Запрос права: Shizuku, доступ к файлам или настройки приложения.
  private void ask(String perm) {
    if ("shizuku".equals(perm)) {
      // A non-null return is a message to show the user; null means nothing is missing.
      String missing = Deep.request(this);
      if (missing != null)
        toast(missing);
      return;
    }
    Uri pkg = Uri.parse("package:" + getPackageName());
    // Below Android 11, file access is a runtime permission; the answer comes back through
    // onRequestPermissionsResult, which refreshes the page.
    if ("files".equals(perm) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      requestPermissions(new String[] {
          Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
      return;
    }
    try {
      // On Android 11 and later, files opens the all-files access screen and any other key opens
      // the app details page. If a device has no all-files screen, the catch falls back to app
      // details.
      startActivity(new Intent(
          "files".equals(perm)
              ? Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
              : Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg));
    } catch (ActivityNotFoundException e) {
      startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg));
    }
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // 7 is the request code startZone uses; any other result is ignored.
    if (req != 7) return;
    Toast.makeText(this,
        res == RESULT_OK
            ? "Профиль создаётся. Открой Ray Checker со значком портфеля"
            : "Профиль не создан", Toast.LENGTH_LONG).show();
  }

  // JSON-запрос на сервер; при ошибке сети — {ok:false, error}.
  static JSONObject post(String path, String body) {
    // Never throws: a network error or a body that is not a JSON object returns {ok:false, error}.
    // For status 400 and above, the error stream is read so the server's JSON error still reaches
    // the caller.
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL("https://" + HOST + "/" + path).openConnection();
      c.setConnectTimeout(15000); c.setReadTimeout(15000);
      c.setRequestMethod("POST"); c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream os = c.getOutputStream()) {
        os.write(body.getBytes(StandardCharsets.UTF_8));
      }
      InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] tmp = new byte[4096];
      // A null error stream leaves the body empty, and the JSON parse then fails into the catch.
      for (int r; is != null && (r = is.read(tmp)) > 0; ) buf.write(tmp, 0, r);
      return new JSONObject(buf.toString("UTF-8"));
    } catch (Exception e) {
      JSONObject fail = new JSONObject();
      try { fail.put("ok", false).put("error", "нет связи с сервером"); } catch (JSONException ignored) {}
      return fail;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  // Мост для страницы: права, запуск сканеров, отправка паспорта, профиль.
  private final class Bridge {
    /**
     * Runs directly on the bridge thread. Unknown keys return false, and apps is true only when at
     * least 15 installed packages are listed, so 14 gives false.
     */
    @JavascriptInterface public boolean hasPerm(String k) {
      if ("files".equals(k)) return Scanner.canReadFiles(MainActivity.this);
      if ("shizuku".equals(k)) return Deep.ready();
      return "apps".equals(k) && getPackageManager().getInstalledPackages(0).size() >= 15;
    }
    @JavascriptInterface public void requestPerm(String k) {
      // Permission screens and dialogs are started from the UI thread.
      runOnUiThread(() -> ask(k));
    }

    /** Запуск сканера по команде страницы. */
    @JavascriptInterface public void runCheck(final String key, final String reqId) {
      // Queued behind any running task; reqId is echoed back so the page can match the reply to
      // its request.
      pool.execute(() -> {
        // Перед проверкой root — обновить правила.
        if ("root".equals(key)) Attest.rules(MainActivity.this);
        reply(reqId, new Scanner(getApplicationContext()).run(key));
      });
    }

    /** Отправить паспорт на проверку и вернуть ответ на страницу. */
    @JavascriptInterface public void submit(final String token, final String passport, final String reqId) {
      pool.execute(() -> {
        // Both stores below require ok, so a failed or offline submit changes no preferences.
        JSONObject res = Attest.submit(MainActivity.this, token, passport);
        if (res.optBoolean("ok"))
          Attest.remember(MainActivity.this);
        // Сервер выдал токен зоны — сохраняем его в префах профиля.
        if (res.optBoolean("ok") && !res.optString("zone").isEmpty())
          Zone.prefs(MainActivity.this).edit()
              .putString("rent", token).putString("token", res.optString("zone"))
              .commit();
        // The preferences are committed synchronously first, so the page gets the reply only after
        // the zone token is stored.
        reply(reqId, res);
      });
    }

    /** Страница назвала игру — запомним, с чего начать профиль. */
    @JavascriptInterface public void setGame(String title) {
      SharedPreferences p = Zone.prefs(MainActivity.this);
      if (!Rules.known(title)) title = "pubg";   // неизвестную игру заменяем на pubg
      // commit writes synchronously, before the bridge call returns.
      p.edit().putString("title", title).commit();
    }

    /** Доступен ли новый профиль на этой системе. */
    @JavascriptInterface public boolean zoneAvailable() { return Zone.available(MainActivity.this); }

    /** Создать рабочий профиль; итог — в onActivityResult. */
    @JavascriptInterface public void startZone() {
      runOnUiThread(() -> {
        try {
          // If the device refuses, the exception is reported to the server and shown as a toast,
          // and onActivityResult is never reached.
          startActivityForResult(Zone.provision(MainActivity.this), 7);
        } catch (Exception e) {
          Report.send(MainActivity.this, "создание профиля", e);
          Toast.makeText(MainActivity.this, "Телефон не дал создать профиль", Toast.LENGTH_LONG).show();
        }
      });
    }

    /** Версия моста. */
    @JavascriptInterface public int ver() { return 16; }
  }
}
