/*
 * Checks that Installer.install throws IOException for APK paths it cannot use and, in both cases,
 * leaves no open installer session behind.
 */
package org.pelbevo.reycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A failed install leaves no session behind. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
  @Test public void abandonsTheSessionOnFailure() {
    Application app = RuntimeEnvironment.getApplication();
    // A path that does not exist fails with the message that ZoneActivity puts on its screen.
    assertEquals("файл недоступен", assertThrows(IOException.class,
        () -> Installer.install(app, "com.x", List.of(new File("no.apk")), p -> {})).getMessage());
    // A directory exists but is not an APK file, and it fails too; only the exception type is
    // checked here.
    assertThrows(IOException.class, () -> Installer.install(app, "com.x", List.of(new File("src")), p -> {}));
    assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
  }
}
