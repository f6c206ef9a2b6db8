/*
 * The screen inside the work profile. It shows the status text of Zone.sync, can run the check
 * again and can remove the profile after reporting "gone" to the server. While the game is missing
 * and protection is not armed, it installs the game from the APK paths that setup stored.
 */
package org.pelbevo.reycheck;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ZoneActivity extends Activity {

  private TextView status;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(48, 48, 48, 48);
    root.setBackgroundResource(R.color.bg);

    status = new TextView(this);
    status.setTextColor(0xffffffff);
    status.setTextSize(18);
    status.setGravity(Gravity.CENTER);
    root.addView(status);
    root.addView(button("Проверить снова", this::check));
    root.addView(button("Удалить профиль", this::remove));
    setContentView(root);
    Installer.listen(this, rx);
    check();
  }

  @Override protected void onDestroy() {
    unregisterReceiver(rx);
    super.onDestroy();
  }

  /** Итог установки игры: диалог подтверждения, новая проверка или ошибка. */
  private final BroadcastReceiver rx = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent it) {
      int st = it.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
      if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        Intent ask = it.getParcelableExtra(Intent.EXTRA_INTENT);
        if (ask != null) startActivity(ask);
      } else if (st == PackageInstaller.STATUS_SUCCESS) {
        check();
      } else {
        status.setText("Игра не установилась");
      }
    }
  };

  private Button button(String text, Runnable action) {
    Button v = new Button(this);
    v.setText(text);
    v.setBackgroundResource(R.drawable.btn);
    v.setOnClickListener(x -> action.run());
    return v;
  }

  /** Zone.sync ходит в сеть, поэтому в фоне; текст — в UI-потоке. */
  private void check() {
    status.setText("Проверяю…");
    new Thread(() -> {
      String s;
      try {
        // Сессия установки открыта: дальше ждём её итог в rx.
        if (install()) return;
        s = Zone.sync(this, false);
      } catch (IOException | JSONException e) {
        s = "Игра не установилась: " + e.getMessage();
      }
      String text = s;
      runOnUiThread(() -> status.setText(text));
    }).start();
  }

  /** Игры в профиле нет и защита не включена: ставим её из APK, переданных при создании. */
  private boolean install() throws IOException, JSONException {
    String game = Zone.prefs(this).getString("game", "");
    JSONArray paths = new JSONArray(Zone.prefs(this).getString("apks", "[]"));
    if (Zone.installed(this, game) || Zone.armed(this) || paths.length() == 0) return false;
    List<File> apks = new ArrayList<>();
    for (int i = 0; i < paths.length(); i++) apks.add(new File(paths.getString(i)));
    Installer.install(this, game, apks,
        pct -> runOnUiThread(() -> status.setText("Ставлю игру: " + pct + "%")));
    return true;
  }

  private void remove() {
    status.setText("Удаляю профиль…");
    new Thread(() -> {
      Zone.sync(this, true);
      Zone.wipe(this);
    }).start();
  }
}
