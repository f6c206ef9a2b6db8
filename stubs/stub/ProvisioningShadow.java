/*
 * Device stand-in: Robolectric's DevicePolicyManager shadow, plus the answer of a device whose
 * system allows making a work profile (Robolectric's own shadow does not answer this).
 */
package stub;

import android.app.admin.DevicePolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class ProvisioningShadow extends ShadowDevicePolicyManager {
  @Implementation
  protected boolean isProvisioningAllowed(String action) {
    return true;
  }
}
