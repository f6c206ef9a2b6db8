/*
 * Runs the privileged check through Shizuku. ready confirms that the Shizuku binder answers, is
 * v11 or later and has granted this app permission; request opens Shizuku, points to it, or asks
 * for the permission. scan binds DeepService as a Shizuku user service and sends it the game title
 * and the gzipped cached rules in one transaction. It waits for a JSON result and unbinds in a
 * finally block. gzip and gunzip are the matching compressors for this transfer.
 */
package org.pelbevo.reycheck;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rikka.shizuku.Shizuku;

final class Deep {

    /**
     * A RuntimeException from any of these calls counts as not ready.
     */
    static boolean ready() {
        try {
            return Shizuku.pingBinder() && !Shizuku.isPreV11()
                    && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Запросить допуск Shizuku. Возвращает подсказку или null если диалог загорелся. */
    static String request(Activity a) {
        try {
            // When Shizuku is not running, the user is sent to its launcher activity if it is
            // installed, otherwise to its web page, and the returned hint names the step needed.
            if (!Shizuku.pingBinder()) {
                Intent open = a.getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api");
                a.startActivity(open != null ? open : new Intent(Intent.ACTION_VIEW, Uri.parse("https://shizuku.rikka.app/")));
                return open != null ? "Запусти Shizuku и вернись сюда" : "Установи Shizuku, запусти его и вернись сюда";
            }
            // The permission result arrives asynchronously; returning null only means the prompt
            // was requested.
            Shizuku.requestPermission(5);
            return null;
        } catch (RuntimeException e) {
            return "Shizuku не отвечает";
        }
    }

    /**
     * Compresses UTF-8 text. If the result is over 700,000 bytes, it returns a compressed "{}"
     * instead, so oversized rules fall back to an empty object.
     */
    static byte[] gzip(String s) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // try-with-resources closes the stream, which writes the gzip trailer before the buffer is
        // read.
        try (java.util.zip.GZIPOutputStream g = new java.util.zip.GZIPOutputStream(out)) {
            g.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray().length > 700_000 ? gzip("{}") : out.toByteArray();
    }

    /**
     * Reverses gzip and reads the decompressed text through Scanner.read.
     */
    static String gunzip(byte[] in) throws java.io.IOException {
        try (java.util.zip.GZIPInputStream g = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(in))) {
            return Scanner.read(g, 8_000_000);
        }
    }

    /** Поднять UserService через Shizuku и получить от него результат проверки. */
    static JSONObject scan(Context ctx, String title) throws Exception {
        if (!ready()) {
            throw new Scanner.Skip("нужен Shizuku");
        }
        Shizuku.UserServiceArgs args = new Shizuku.UserServiceArgs(
                new ComponentName(ctx.getPackageName(), DeepService.class.getName()))
                .daemon(false).processNameSuffix("deep").debuggable(false).version(16);
        // The queue holds one item: offer keeps the first binder from onServiceConnected and drops
        // any later ones.
        BlockingQueue<IBinder> bound = new ArrayBlockingQueue<>(1);
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName n, IBinder b) {
                bound.offer(b);
            }

            @Override
            public void onServiceDisconnected(ComponentName n) {
            }
        };
        Shizuku.bindUserService(args, conn);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Waits up to 25 seconds for the connection; a timeout becomes a Skip.
            IBinder binder = bound.poll(25, TimeUnit.SECONDS);
            if (binder == null) {
                throw new Scanner.Skip("Shizuku не ответил");
            }
            String rules = ctx.getSharedPreferences("rules", Context.MODE_PRIVATE).getString("json", "{}");
            data.writeString(title);
            // The service must read in the same order, the title string first and then the byte
            // array, under DeepService.SCAN.
            data.writeByteArray(gzip(rules));
            binder.transact(DeepService.SCAN, data, reply, 0);
            // readException rethrows an exception the service wrote before the result string is
            // read; a result with an error key becomes a Skip that carries its text.
            reply.readException();
            JSONObject res = new JSONObject(reply.readString());
            if (res.has("error")) {
                throw new Scanner.Skip("глубокая проверка не закончена: " + res.getString("error"));
            }
            return res;
        } finally {
            data.recycle();
            reply.recycle();
            try {
                // Passing true also removes the service. Failures here are ignored so they cannot
                // replace the scan's result or its exception.
                Shizuku.unbindUserService(args, conn, true);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
