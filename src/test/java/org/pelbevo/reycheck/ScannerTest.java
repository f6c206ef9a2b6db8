/*
 * Tests Scanner on a phone set up by Start.device: the skip results for checks it cannot run, its
 * walk over shared storage, and its text reader.
 */
package org.pelbevo.reycheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scanner's skips, its file walk and its reader. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before public void phone() throws Exception {
    Start.device(app);
  }

  private static void skip(JSONObject o, String note) throws Exception {
    assertEquals("skip", o.getString("status"));
    assertEquals(note, o.getString("note"));
  }

  @Test public void skipsWhatItCannotCheck() throws Exception {
    Scanner sc = new Scanner(app);
    // Denying all-files access through app ops is what makes the files check skip.
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
    skip(sc.run("nope"), "неизвестная проверка");
    skip(sc.run("files"), "нет доступа к файлам");
    skip(sc.run("apps"), "Android скрыл список приложений");
  }

  @Test public void filesFindsCheatNamesAndKeepsPrivateFolders() throws Exception {
    File top = Environment.getExternalStorageDirectory();
    new File(top, "Telegram Images").mkdirs();
    Files.write(new File(top, "Telegram Images/Free_Fire_hack.zip").toPath(), new byte[1]);
    Files.write(new File(top, "notes.txt").toPath(), new byte[1]);
    // A cheat-named file inside a private folder is not reported, so the first walk is ok.
    assertEquals("ok", new Scanner(app).run("files").getString("status"));
    Files.write(new File(top, "Free_Fire_hack.zip").toPath(), new byte[1]);
    JSONObject o = new Scanner(app).run("files");
    assertEquals("bad", o.getString("status"));
    // The same name at the top of storage makes the status bad, with the file name under w in the
    // first find.
    assertEquals("Free_Fire_hack.zip", o.getJSONArray("finds").getJSONObject(0).getString("w"));
  }

  @Test public void readsUtf16WithBomAndStopsAtMax() throws Exception {
    // FF FE is the UTF-16 little-endian byte order mark, so the bytes a, 0 read as "a".
    assertEquals("a", Scanner.read(new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xFE, 'a', 0}), 100));
    // Reading stops at max: with 3, "abcdef" gives "abc".
    assertEquals("abc", Scanner.read(new ByteArrayInputStream("abcdef".getBytes("UTF-8")), 3));
  }
}
