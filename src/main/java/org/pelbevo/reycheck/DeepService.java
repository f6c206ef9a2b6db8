/*
 * Answers Binder calls: a scan call carries a title string and a rule byte array, passes the rules
 * through Deep.gunzip and Attest.apply, and replies with a JSON report from scan, while the
 * destroy code ends the process. The scan reads the device's user ids and the packages of user 0.
 * It flags listed packages and walks the data and obb folders of the game whose title matches
 * under each user. It then checks /data/local/tmp, running process names and the verified boot
 * state. Results build up in the fields finds, paks and cvars, which nothing here clears, so a
 * later scan on the same object keeps earlier entries and counts toward the same caps.
 */
package org.pelbevo.reycheck;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rikka.shizuku.ShizukuApiConstants;

/** Сканер устройства и папок игры, вызываемый через Binder. */
public class DeepService extends Binder {

    /**
     * SCAN is this service's own call code; DESTROY reuses the Shizuku library's user-service
     * destroy code.
     */
    static final int SCAN = 1, DESTROY = ShizukuApiConstants.USER_SERVICE_TRANSACTION_destroy;
    /**
     * Captures the name in ini lines such as "+CVars=name=...", 2 to 80 letters, digits,
     * underscores or dots; MULTILINE lets ^ match at the start of every line.
     */
    private static final Pattern CVAR =
        Pattern.compile("^\\s*\\+?CVars\\s*=\\s*([A-Za-z0-9_.]{2,80})\\s*=", Pattern.MULTILINE);

    private final JSONArray finds = new JSONArray(), paks = new JSONArray();
    private final Set<String> cvars = new TreeSet<>();

    @Override protected boolean onTransact(int code, Parcel in, Parcel out, int flags)
            throws RemoteException {
        // The process exits here, so no reply is written.
        if (code == DESTROY) { System.exit(0); return true; }   // завершение процесса
        if (code != SCAN) return super.onTransact(code, in, out, flags);
        String title = in.readString();
        byte[] rules = in.createByteArray();
        String result;
        try {
            Attest.apply(Deep.gunzip(rules));
            result = scan(title);
        } catch (Throwable e) {
            // Any failure, including hitting walk's limits, becomes a reply holding only the
            // exception's simple class name, e.g. {"error":"IOException"}.
            result = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        out.writeNoException(); out.writeString(result);
        return true;
    }

    private void add(String t, String w, String f) throws JSONException {
        // Only the first 25 findings are kept; later ones are dropped without notice.
        if (finds.length() < 25)
            finds.put(new JSONObject().put("t", t).put("w", w).put("f", f));
    }

    private static List<String> runShell(String... cmd) throws IOException {
        // Merging stderr means error text comes back as ordinary lines.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // Stops after 20000 lines and then destroys the process even if output remains.
            for (String line; (line = r.readLine()) != null && out.size() < 20000; )
                out.add(line.trim());
        } finally { p.destroy(); }
        return out;
    }

    private String scan(String title) throws Exception {
        // Профили пользователей; владелец (0) всегда первым.
        List<String> users = new ArrayList<>();
        for (String l : runShell("pm", "list", "users")) {
            // A line containing "UserInfo{10:..." yields the id "10".
            Matcher um = Pattern.compile("UserInfo\\{(\\d+):").matcher(l);
            if (um.find()) users.add(um.group(1));
        }
        // Owner 0 is put at the front only when pm did not list it; otherwise pm's order stands.
        if (!users.contains("0")) users.add(0, "0");
        // ok — pm вернул хотя бы один пакет.
        boolean ok = false;
        for (String l : runShell("pm", "list", "packages", "--user", "0")) {
            // 8 is the length of "package:", so "package:a.b" gives "a.b"; other lines give "" and
            // are skipped.
            String p = l.startsWith("package:") ? l.substring(8) : "";
            if (p.isEmpty()) continue;
            if (Rules.ROOT.contains(p) || Rules.HOOKS.contains(p) || Rules.cheatPkg(p)) add(
                "Запрещённое приложение", p, "Удали это и пройди проверку заново.");
            // Only a game package whose title equals the requested title has its folders walked.
            if (Rules.GAMES.containsKey(p) && Rules.title(p).equals(title)) {
                for (String u : users) for (String base : new String[]{"data/", "obb/"}) {
                    // Passing root.length() makes reported paths start at "data/..." or "obb/...".
                    String root = "/storage/emulated/" + u + "/Android/";
                    File f = new File(root + base + p);
                    if (!f.exists()) continue;
                    // A null listing means the folder exists but cannot be read; for user 0 this
                    // aborts the whole scan, for other users the folder is skipped.
                    if (f.listFiles() != null)
                        walk(f, root.length(),
                            "Удали это и пройди проверку заново.",
                            u.equals("0") ? "" : " (в защищённом профиле)");
                    else if (u.equals("0")) return "{\"error\":\"папка игры закрыта\"}";
                }
            }
            // Set for every package line, flagged or not.
            ok = true;
        }
        if (!ok) return "{\"error\":\"нет списка приложений\"}";
        // If the folder cannot be listed the check is skipped.
        File[] tmps = new File("/data/local/tmp").listFiles();
        if (tmps != null) for (File t : tmps)
            if (t.getName().toLowerCase(Locale.ROOT).matches(".*(frida|magisk|gameguardian|injector).*")
                || Rules.badFile(t.getName()))
                add("Инструмент взлома", t.getPath(), "Удали это и пройди проверку заново.");

        // Запущенные процессы инструментов взлома.
        for (String s : runShell("ps", "-A", "-o", "NAME"))
            if (s.toLowerCase(Locale.ROOT).matches(
                    "(.*/)?(frida.*|magiskd|ksud|lspd|zygisk.*|.*gameguardian.*)"))
                add("Запущен инструмент взлома", s, "Останови и удали его, перезагрузи телефон.");

        // Разблокированный загрузчик.
        for (String vbs : runShell("getprop", "ro.boot.verifiedbootstate"))
            if (vbs.equals("orange")) add(
                "Загрузчик разблокирован", "verifiedbootstate=orange",
                "Нужен телефон с закрытым загрузчиком.");

        return new JSONObject()
            .put("finds", finds).put("paks", paks)
            .put("cv", new JSONArray(cvars)).toString();
    }

    private void walk(File root, int prefixLen, String fix, String extra) throws Exception {
        // Итеративный обход с ограничением по числу файлов и по времени (90 c).
        ArrayDeque<File> q = new ArrayDeque<>(); q.add(root);
        // The 90-second deadline is measured on the monotonic clock and restarts with each walk
        // call.
        long dl = SystemClock.elapsedRealtime() + 90_000;
        int walked = 0;
        while (!q.isEmpty()) {
            File f = q.pollLast();
            // Directories count toward the 200000 limit too; exceeding it or the deadline throws
            // and turns the whole scan into an error reply.
            if (++walked > 200_000 || SystemClock.elapsedRealtime() > dl)
                throw new IOException("too many files");
            if (f.isDirectory()) {
                // Каталоги вне корня (через symlink) не обходим.
                if (f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                    File[] k = f.listFiles(); if (k != null) q.addAll(Arrays.asList(k));
                }
                continue;
            }
            String nm = f.getName(), ext = Rules.ext(nm),
                   path = f.getPath().substring(prefixLen) + extra;
            // Each entry is [name, size in bytes], up to 400 across all walks.
            if (("pak".equals(ext) || "obb".equals(ext)) && paks.length() < 400)
                paks.put(new JSONArray().put(nm).put(f.length()));
            // cvars — значения из UserCustom.ini.
            if (nm.equalsIgnoreCase("UserCustom.ini") && f.length() < 1_000_000)
                try (InputStream isIni = new FileInputStream(f)) {
                    Matcher mi = CVAR.matcher(Scanner.read(isIni, 1_000_000));
                    // The TreeSet keeps at most 300 distinct lowercase names in sorted order.
                    while (mi.find() && cvars.size() < 300)
                        cvars.add(mi.group(1).toLowerCase(Locale.ROOT));
                } catch (IOException ign) {}
            // The supplier lets Rules.knownFile open the file only if it needs the contents.
            if (Rules.badFile(nm) || Rules.knownFile(f.length(), ext, () -> new FileInputStream(f)))
                add("Чит в папке игры", path, fix);
            else if (Rules.CFG_EXT.contains(ext) && f.length() <= 1_000_000)
                try (InputStream is = new FileInputStream(f)) {
                    // A non-null result is the matched text, quoted in the finding.
                    String s = Rules.badCfg(Scanner.read(is, 1_000_000), false);
                    if (s != null) add("Чит-конфиг в папке игры",
                        path + " — «" + s + "»", fix);
                } catch (IOException ign) {}
        }
    }
}
