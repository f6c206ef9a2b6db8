/*
 * Runs a rental mode in which the game lives in a managed work profile owned by this app. Outside
 * the profile, available, supported and provision check that a profile can be created and build
 * the provisioning intent. That intent carries the rental id, token, game package and APK paths.
 * Inside the profile, setup stores those extras, applies enforce and schedules ZoneJob. Each
 * cycle, needSync decides cheaply whether a full sync is needed. sync then runs tamper checks,
 * enforces restrictions, suspends or releases the game and reports a state to the server. State
 * shared between calls is kept in the private "zone" preferences.
 */
package org.pelbevo.reycheck;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Режим аренды: игра живёт в рабочем профиле, где приложение — владелец профиля.
 * Здесь создание профиля, правила внутри него и отметки серверу аренды.
 */
final class Zone {
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("zone", Context.MODE_PRIVATE);
  }

  static DevicePolicyManager dpm(Context context) {
    return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
  }

  static ComponentName admin(Context context) {
    return new ComponentName(context, AdminReceiver.class);
  }

  static boolean owner(Context context) {
    DevicePolicyManager dpm = dpm(context);
    // Dividing the UID by Android's per-user range of 100000 gives the user id. A nonzero id means
    // the process runs in a secondary user or profile, so being profile owner counts only there,
    // not on the personal side.
    return dpm != null && android.os.Process.myUid() / 100000 != 0 && dpm.isProfileOwnerApp(context.getPackageName());
  }

  /** Аренда доступна, если профиль можно создать и есть токен аренды. */
  static boolean available(Context context) {
    // A missing token reads as the empty string, which makes rental unavailable.
    return supported(context) && !prefs(context).getString("token", "").isEmpty();
  }

  static boolean supported(Context context) {
    DevicePolicyManager dpm = dpm(context);
    // !owner limits the offer to the personal side, and game(context) != null requires an
    // installed package matching the chosen title.
    return dpm != null
        && !owner(context)
        && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)
        && dpm.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)
        && game(context) != null;
  }

  /** Название игры: в профиле по сохранённому пакету, снаружи из настроек (по умолчанию pubg). */
  static String title(Context context) {
    // Inside the profile the title comes from the game package stored by setup; with none stored,
    // the empty string is passed to Rules.title.
    if (owner(context)) return Rules.title(prefs(context).getString("game", ""));
    return prefs(context).getString("title", "pubg");
  }

  static String game(Context context) {
    // Several packages can map to one title, so the first installed match in the iteration order
    // of Rules.GAMES is returned; null when none of them is installed.
    for (String pkg : Rules.GAMES.keySet()) {
      if (Rules.title(pkg).equals(title(context))) {
        try {
          context.getPackageManager().getPackageInfo(pkg, 0);
          return pkg;
        } catch (PackageManager.NameNotFoundException ignored) {
          // этой версии на устройстве нет
        }
      }
    }
    return null;
  }

  /** Намерение создания профиля с нашим сервисом как хозяином и игрой внутри. */
  static Intent provision(Context context) throws Exception {
    String game = game(context);
    // Пути к APK игры (основной и сплиты) передаются в профиль.
    android.content.pm.ApplicationInfo app =
        context.getPackageManager().getApplicationInfo(game, 0);
    // The base APK comes first, then any split APKs, and setup stores them in this order under
    // "apks".
    java.util.List<String> parts = new java.util.ArrayList<>();
    parts.add(app.sourceDir);
    if (app.splitSourceDirs != null)
      parts.addAll(java.util.Arrays.asList(app.splitSourceDirs));
    // The keys put here are the ones setup reads back from the same admin extras bundle inside the
    // new profile.
    PersistableBundle extras = new PersistableBundle();
    extras.putString("rent", prefs(context).getString("rent", ""));
    extras.putString("token", prefs(context).getString("token", ""));
    extras.putString("game", game);
    extras.putStringArray("apks", parts.toArray(new String[0]));
    return new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)
        .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, admin(context))
        .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
  }

  /** В профиле: сохраняет данные аренды, включает правила, ставит периодическую задачу. */
  static void setup(Context context, Intent provisioning) {
    // Only the profile owner may apply policies, so outside the profile nothing happens.
    if (!owner(context)) return;
    PersistableBundle extras =
        provisioning.getParcelableExtra(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
    // Extras are saved only when a token arrived; otherwise earlier stored values stay and the
    // rules below are still applied. A null APK list is stored as an empty JSON array, and commit
    // writes synchronously so enforce sees the game at once.
    if (extras != null && extras.getString("token") != null) {
      String[] apks = extras.getStringArray("apks");
      prefs(context).edit()
          .putString("rent", extras.getString("rent"))
          .putString("token", extras.getString("token"))
          .putString("game", extras.getString("game"))
          .putString("apks", new org.json.JSONArray(
              java.util.Arrays.asList(apks == null ? new String[0] : apks)).toString())
          .commit();
    }
    try {
      // The profile name is the game name followed by " аренда"; a failure here does not stop
      // setup.
      dpm(context).setProfileName(admin(context), Rules.name(title(context)) + " аренда");
    } catch (RuntimeException ignored) {
      // имя не критично для проверки
    }
    // Restrictions are applied before setProfileEnabled, so the profile becomes usable with the
    // rules already in place.
    enforce(context);
    dpm(context).setProfileEnabled(admin(context));
    ((android.app.job.JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
        .schedule(new android.app.job.JobInfo.Builder(1, new ComponentName(context, ZoneJob.class))
            .setPeriodic(15 * 60 * 1000L)
            .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .build());
  }

  /**
   * On failure the restriction's name is added to failed instead of aborting, so one refused
   * restriction does not stop the rest.
   */
  private static void limit(Context context, String restriction, org.json.JSONArray failed) {
    try {
      dpm(context).addUserRestriction(admin(context), restriction);
    } catch (RuntimeException e) {
      failed.put(restriction);
    }
  }

  /** Применяет все правила. Список незакрытых пунктов уходит серверу как failed. */
  static org.json.JSONArray enforce(Context context) {
    // Outside the profile an empty array is returned, so nothing is reported as failed.
    org.json.JSONArray failed = new org.json.JSONArray();
    if (!owner(context)) return failed;
    DevicePolicyManager dpm = dpm(context);
    ComponentName admin = admin(context);
    limit(context, UserManager.DISALLOW_DEBUGGING_FEATURES, failed);
    limit(context, UserManager.DISALLOW_SHARE_INTO_MANAGED_PROFILE, failed);
    limit(context, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE, failed);
    try {
      // Снимает прежде поставленные разрешения на обмен из профиля.
      dpm.clearCrossProfileIntentFilters(admin);
    } catch (RuntimeException e) {
      // The marker "intents" stands for this step in the failed list; "accessibility" does the
      // same below.
      failed.put("intents");
    }
    try {
      // Пустой список: в профиле работают только системные accessibility-службы.
      if (!dpm.setPermittedAccessibilityServices(admin, Collections.emptyList())) {
        failed.put("accessibility");
      }
    } catch (RuntimeException e) {
      failed.put("accessibility");
    }
    String game = prefs(context).getString("game", "");
    // This grants notifications to this app itself, so the prompts posted by again can appear.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // На Android 13+ уведомления нужно разрешить явно.
      try {
        dpm.setPermissionGrantState(admin, context.getPackageName(),
            Manifest.permission.POST_NOTIFICATIONS,
            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
      } catch (RuntimeException ignored) {
      }
    }
    // App control is cleared on every run.
    free(context, UserManager.DISALLOW_APPS_CONTROL);
    // With no stored game the empty package is not installed, so the else branch runs. Once armed,
    // a missing game does not reopen installation.
    if (installed(context, game)) {
      // Игра стоит: закрываем установку из неизвестных источников.
      limit(context, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, failed);
      // Заранее выдаём игре файловые разрешения.
      for (String perm : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
        try {
          dpm.setPermissionGrantState(admin, game, perm,
              DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        } catch (RuntimeException ignored) {
        }
      }
    } else if (!armed(context)) {
      // Пока игры нет, установка разрешена, чтобы её можно было поставить.
      allowInstall(context);
    }
    // Файловые менеджеры в профиле скрываем.
    for (String p : new String[] {
        "com.android.documentsui", "com.google.android.documentsui",
        "com.huawei.hidisk", "com.huawei.filemanager",
        "com.sec.android.app.myfiles", "com.mi.android.globalFileexplorer",
        "com.android.fileexplorer"
    }) {
      // hide skips packages that are not present, so vendor-specific names are simply ignored.
      hide(context, p);
    }
    // Every non-system package except this app and the known games is hidden; this runs on each
    // enforce, so apps added later are hidden at the next cycle.
    for (android.content.pm.PackageInfo p :
        context.getPackageManager().getInstalledPackages(0)) {
      if (p.applicationInfo == null) continue;
      // Системные приложения не трогаем; остальные, кроме нас и игр, скрываем.
      if ((p.applicationInfo.flags
          & (android.content.pm.ApplicationInfo.FLAG_SYSTEM
              | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
        continue;
      if (p.packageName.equals(context.getPackageName())
          || Rules.GAMES.containsKey(p.packageName)) continue;
      hide(context, p.packageName);
    }
    // failed holds the names of refused restrictions plus the "intents" and "accessibility"
    // markers.
    return failed;
  }

  /** Снимает ограничение пользователя, ошибки игнорируются. */
  private static void free(Context context, String restriction) {
    try {
      dpm(context).clearUserRestriction(admin(context), restriction);
    } catch (RuntimeException ignored) {
    }
  }

  /** Разрешает установку приложений в профиле, в том числе из неизвестных источников. */
  static void allowInstall(Context context) {
    free(context, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
    free(context, UserManager.DISALLOW_INSTALL_APPS);
    // Before API 26, unknown-source installs are governed by the install_non_market_apps secure
    // setting rather than by a per-app permission.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      try {
        dpm(context).setSecureSetting(
            admin(context), Settings.Secure.INSTALL_NON_MARKET_APPS, "1");
      } catch (RuntimeException ignored) {
      }
    }
  }

  private static void hide(Context context, String pkg) {
    // Absent packages are skipped without a policy call.
    if (!installed(context, pkg)) return;
    try {
      dpm(context).setApplicationHidden(admin(context), pkg, true);
    } catch (RuntimeException ignored) {
    }
  }

  static boolean installed(Context context, String pkg) {
    try {
      context.getPackageManager().getPackageInfo(pkg, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * armed is set by sync once the game is installed and no debugging or external input is seen.
   */
  static boolean armed(Context context) {
    return prefs(context).getBoolean("armed", false);
  }

  /** Отладка по USB или по сети. */
  static boolean debugging(Context context) {
    // Either key set to 1 counts; a missing setting reads as 0.
    for (String key : new String[] {Settings.Global.ADB_ENABLED, "adb_wifi_enabled"}) {
      try {
        if (Settings.Global.getInt(context.getContentResolver(), key, 0) == 1)
          return true;
      } catch (RuntimeException ignored) {
      }
    }
    return false;
  }

  /** Запускает проверку; при статусе bad возвращает первую находку или имя проверки. */
  private static String bad(Context context, String check) {
    // A check counts only when status is "bad". The first entry of "finds" is formatted as "t: w",
    // falling back to the check name.
    JSONObject res = new Scanner(context).run(check);
    if (!"bad".equals(res.optString("status"))) return null;
    JSONObject find = res.optJSONArray("finds") != null
        ? res.optJSONArray("finds").optJSONObject(0) : null;
    return find == null ? check : find.optString("t") + ": " + find.optString("w");
  }

  /**
   * Проверки на вмешательство: root, хуки, приложения и игра всегда, файлы и cfg
   * только по запросу. Находка перепроверяется через 5 секунд.
   */
  private static String tamper(Context context, boolean withFiles) {
    java.util.List<String> checks =
        new java.util.ArrayList<>(java.util.Arrays.asList("root", "hooks", "apps"));
    if (installed(context, prefs(context).getString("game", "")))
      checks.add("game");
    if (withFiles && Scanner.canReadFiles(context)) {
      checks.add("files");
      checks.add("cfg");
    }
    // Each flagged check is re-run after 5 seconds, and only a repeat finding is returned. This
    // blocks the calling thread for up to 5 seconds per flagged check.
    for (String check : checks) {
      if (bad(context, check) == null) continue;
      SystemClock.sleep(5000);
      String again = bad(context, check);
      if (again != null) return again;
    }
    return null;
  }

  /** Дешёвый вопрос внутри профиля: нужен ли вообще полный цикл. */
  static boolean needSync(Context context) {
    // Checks run cheapest first, and any of them returning true skips the server poll.
    if (!owner(context)) return false;
    boolean dbg = debugging(context);
    boolean blocked = prefs(context).getBoolean("blocked", false);
    // Изменилось подключение устройств ввода с прошлого цикла.
    if ((Scanner.externalInput(context) != null)
        != prefs(context).getBoolean("inp", false)) return true;
    // Повторная проверка по таймеру, раз в полчаса.
    if (Math.abs(System.currentTimeMillis() - prefs(context).getLong("last", 0)) > 30 * 60_000)
      return true;
    // Под защитой: изменилась отладка или есть находка без файлов.
    if (armed(context) && (dbg != blocked || tamper(context, false) != null)) return true;
    // Restrictions are reapplied even when no full sync follows, but this result is not sent; poll
    // carries an empty failed list.
    enforce(context);
    // Иначе спрашиваем сервер, нужен ли полный цикл.
    JSONObject res = send(context, "poll", "", new org.json.JSONArray());
    again(context, res);
    // optBoolean returns false when the reply lacks "sync", so a missing answer means no full
    // cycle.
    return res.optBoolean("sync");
  }

  /** Приостанавливает или возвращает игру и запоминает это. */
  private static void block(Context context, String pkg, boolean blocked) {
    try {
      // The "blocked" flag is stored even if suspending fails, and needSync compares it with the
      // debugging state.
      dpm(context).setPackagesSuspended(admin(context), new String[] {pkg}, blocked);
    } catch (RuntimeException ignored) {
    }
    prefs(context).edit().putBoolean("blocked", blocked).commit();
  }

  /** Отправляет отметку; failed из нашего enforce едет в ней. Возвращает ответ сервера. */
  private static JSONObject send(
      Context context, String state, String detail, org.json.JSONArray failed) {
    // A JSONException leaves a partial body that is still sent.
    JSONObject body = new JSONObject();
    try {
        body.put("rent", prefs(context).getString("rent", ""))
            .put("token", prefs(context).getString("token", ""))
            .put("state", state)
            .put("why", detail)
            .put("failed", failed);
    } catch (JSONException ignored) {
    }
    // Данные устройства необязательны.
    try {
      body.put("dev", Attest.device(context));
    } catch (Exception ignored) {
    }
    // Callers read the reply only through opt methods, checking "ok" before acting on server
    // fields.
    return MainActivity.post("api/zone", body.toString());
  }

  /**
   * The same id is used to post and cancel the prompt, so a new code replaces the old
   * notification.
   */
  static final int ASK_NOTIFICATION_ID = 5;

  /**
   * Просьба сервера о повторной проверке: при новом коде показывает
   * уведомление, при пустом убирает его.
   */
  private static void again(Context context, JSONObject res) {
    // Without "ok" the stored code stays unchanged, so a failed request neither shows nor cancels
    // the prompt.
    if (!res.optBoolean("ok")) return;
    String code = res.optString("re", "");
    // An unchanged code returns early, so each new code is notified once rather than on every
    // cycle.
    if (code.equals(prefs(context).getString("re", ""))) return;
    prefs(context).edit().putString("re", code).commit();
    try {
      android.app.NotificationManager nm = (android.app.NotificationManager)
          context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Пустой код: просьба снята, уведомление больше не нужно.
      if (code.isEmpty()) {
        nm.cancel(ASK_NOTIFICATION_ID);
        return;
      }
      // Channels are required from API 26; creating an existing channel again leaves it in place.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        nm.createNotificationChannel(new android.app.NotificationChannel(
            "ask", "Просьбы сервиса аренды",
            android.app.NotificationManager.IMPORTANCE_HIGH));
      }
      String text = askText(code);
      nm.notify(
          ASK_NOTIFICATION_ID,
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                  ? new android.app.Notification.Builder(context, "ask")
                  : new android.app.Notification.Builder(context))
              .setSmallIcon(R.drawable.icon)
              .setContentTitle("Нужна повторная проверка")
              .setContentText(text)
              .setStyle(new android.app.Notification.BigTextStyle().bigText(text))
              .setContentIntent(android.app.PendingIntent.getActivity(context, 5,
                  new Intent(context, ZoneActivity.class),
                  android.app.PendingIntent.FLAG_IMMUTABLE))
              .build());
    } catch (RuntimeException ignored) {
    }
  }

  static String askText(String code) {
    return "Открой Ray Checker в обычной части телефона, без значка портфеля,"
        + " и введи код: " + code + ". На это есть 1 час.";
  }

  /**
   * The server hears about the violation before the profile wipe is requested; the returned text
   * is for the UI.
   */
  private static String violation(Context context, String detail) {
    send(context, "violation", detail, new org.json.JSONArray());
    wipe(context);
    return "Обнаружен обход защиты. Профиль удаляется";
  }

  /** Один цикл внутри профиля. Возвращает строку статуса для UI или пустую. */
  static synchronized String sync(Context context, boolean gone) {
    if (!owner(context)) return "Профиль не активен";
    if (gone) {
      // Профиль уходит: только сообщаем серверу.
      send(context, "gone", "", new org.json.JSONArray());
      return "";
    }
    Attest.rules(context);
    String game = prefs(context).getString("game", "");
    // These defaults remain when the game is not installed and protection was never armed.
    String state = "setup";
    String why = "Осталось установить игру";
    // Полная проверка, включая файлы.
    String detail = tamper(context, true);
    // Подключённые мышь, клавиатура или геймпад.
    String input = Scanner.externalInput(context);
    // Stored before any early return so needSync compares against the latest input state.
    prefs(context).edit().putBoolean("inp", input != null).commit();
    // Once armed, any confirmed finding ends the rental; before arming it is only reported as
    // "bad".
    if (detail != null && armed(context)) return violation(context, detail);
    org.json.JSONArray failed = enforce(context);
    if (detail != null) {
      state = "bad";
      why = "Защита не включена. " + detail;
    } else if (installed(context, game)) {
      if (debugging(context)) {
        // Под защитой первое включение отладки — предупреждение, второе — удаление профиля.
        if (armed(context) && !prefs(context).getBoolean("blocked", false)) {
          int strikes = prefs(context).getInt("strikes", 0) + 1;
          prefs(context).edit().putInt("strikes", strikes).commit();
          if (strikes >= 2)
            return violation(context, "Повторно включена отладка (ADB)");
        }
        block(context, game, true);
        state = "warn";
        detail = "Включена отладка (ADB)";
        why = Rules.name(title(context)) + " заблокирована: выключи отладку"
            + " по USB и Wi-Fi в «Для разработчиков» и вернись сюда."
            + (armed(context) ? " Если включить её ещё раз, профиль удалится." : "");
      } else if (input != null) {
        block(context, game, true);
        state = "warn";
        detail = "Подключена " + input;
        why = Rules.name(title(context)) + " заблокирована: отключи мышь, клавиатуру"
            + " или геймпад. В аренде играют только пальцами. Игра откроется сама"
            + " через пару минут после отключения.";
      } else {
        // A clean cycle lifts any suspension and arms protection, which from then on turns tamper
        // findings into violations.
        block(context, game, false);
        prefs(context).edit().putBoolean("armed", true).commit();
        state = "ready";
        why = "Готово: игра под защитой, сервис аренды это видит";
      }
    } else if (armed(context)) {
      // Игра была под защитой, но её удалили из профиля.
      state = "missing";
      why = Rules.name(title(context)) + " удалена из профиля. Чтобы играть дальше,"
          + " удали профиль и создай его заново.";
    }
    // apply writes asynchronously; the timestamp feeds the half-hour check in needSync.
    prefs(context).edit().putLong("last", System.currentTimeMillis()).apply();
    JSONObject res = send(context, state, detail != null ? detail : "", failed);
    again(context, res);
    // "end" is obeyed only with "ok". A final "gone" is sent, then the profile is wiped.
    if (res.optBoolean("ok") && res.optBoolean("end")) {
      send(context, "gone", "", new org.json.JSONArray());
      wipe(context);
      return "Аренда завершена";
    }
    // Без ответа сервера сообщаем об отсутствии связи, кроме предупреждений.
    return !res.optBoolean("ok") && !state.equals("warn") && !state.equals("bad")
        ? "Нет связи с сервером" : why;
  }

  /** Удаляет профиль целиком; действует только у владельца профиля. */
  static void wipe(Context context) {
    // wipeData called by a profile owner removes the managed profile with its data, including the
    // game.
    if (owner(context)) dpm(context).wipeData(0);
  }
}
