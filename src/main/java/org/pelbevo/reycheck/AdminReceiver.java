/*
 * Forwards the device-admin callback for finished profile provisioning, with its context and
 * intent, straight to Zone.setup.
 */
package org.pelbevo.reycheck;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        Zone.setup(context, intent);
    }
}
