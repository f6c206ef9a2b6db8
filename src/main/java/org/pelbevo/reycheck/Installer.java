/*
 * Installs one or more APK files by streaming them into a PackageInstaller session, reporting
 * whole-percent progress and committing with a broadcast whose action is DONE, aimed at this app.
 * listen registers a receiver for that action. On an IOException or RuntimeException the session
 * is abandoned and the exception rethrown.
 */
package org.pelbevo.reycheck;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

final class Installer {

    static final String DONE = "org.pelbevo.reycheck.INSTALLED";

    static void listen(Context c, BroadcastReceiver r) {
        // From API 33 the export flag can be passed; a not-exported receiver gets broadcasts only
        // from this app or the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            c.registerReceiver(r, new IntentFilter(DONE), Context.RECEIVER_NOT_EXPORTED);
        else c.registerReceiver(r, new IntentFilter(DONE));
    }

    /** Ставит APK с диска через сессию PackageInstaller, записывая файлы потоком. */
    static void install(Context ctx, String pkg, List<File> apks, Progress pr) throws IOException {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        long total = 0;
        // Every file is checked and sized before any session exists, so an unreadable file fails
        // without one.
        for (File f : apks) {
            if (!f.canRead()) throw new IOException("файл недоступен");
            total += f.length();
        }
        int sid = -1;
        try {
            PackageInstaller.SessionParams sp =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sp.setAppPackageName(pkg);
            sp.setSize(total);
            // On API 31+ an update of this app itself may commit without asking the user.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && pkg.equals(ctx.getPackageName()))
                sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            sid = pi.createSession(sp);
            long done = 0;
            int last = -1;
            try (PackageInstaller.Session s = pi.openSession(sid)) {
                byte[] buf = new byte[1 << 20];
                int idx = 0;
                for (File f : apks) {
                    try (InputStream in = new FileInputStream(f);
                         OutputStream out = s.openWrite(idx++ + ".apk", 0, f.length())) {
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            done += n;
                            // E.g. done 512000 of total 1024000 gives 50; Math.max avoids dividing
                            // by zero when all files are empty.
                            int pct = (int) (done * 100 / Math.max(1, total));
                            if (pct != last) { pr.at(pct); last = pct; }
                        }
                        // Flushes the written bytes to disk before the stream closes.
                        s.fsync(out);
                    }
                }
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0);
                // The session id as request code keeps PendingIntents of different sessions apart;
                // FLAG_MUTABLE on API 31+ lets the installer add its result extras.
                PendingIntent fin = PendingIntent.getBroadcast(ctx, sid,
                    new Intent(DONE).setPackage(ctx.getPackageName()), flags);
                s.commit(fin.getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            // A failure while abandoning is ignored so the original exception is the one thrown.
            if (sid >= 0) try { pi.abandonSession(sid); } catch (RuntimeException ign) {}
            throw e;
        }
    }

    /**
     * Receives 0 to 100, once per change, on the thread running install.
     */
    interface Progress { void at(int percent); }
}
