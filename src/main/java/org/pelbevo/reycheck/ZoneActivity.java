/*
 * The screen inside the work profile. It shows the status text of Zone.sync, can run the check
 * again and can remove the profile after reporting "gone" to the server.
 */
package org.pelbevo.reycheck;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
    check();
  }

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
      String s = Zone.sync(this, false);
      runOnUiThread(() -> status.setText(s));
    }).start();
  }

  private void remove() {
    status.setText("Удаляю профиль…");
    new Thread(() -> {
      Zone.sync(this, true);
      Zone.wipe(this);
    }).start();
  }
}
