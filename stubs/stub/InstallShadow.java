/*
 * Device stand-in: Robolectric's installer session, which answers each commit at once with a result
 * that has no status. As on a phone, the system answers later: the start's `installed` line does.
 */
package stub;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstallShadow extends ShadowPackageInstaller.ShadowSession {
  @Implementation
  protected void commit(IntentSender statusReceiver) {
  }
}
