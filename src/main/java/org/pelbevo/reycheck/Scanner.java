/*
 * Runs one named device check at a time and returns a JSON verdict of status "ok", "bad" or
 * "skip", with up to 25 deduplicated findings, each holding a type, a place and a hint. run()
 * dispatches on the name to one private check, which adds findings to a fresh Finds; any Skip
 * thrown anywhere inside turns the whole result into a skip and drops those findings. The checks
 * look at installed packages, files, system properties, process memory maps, input devices,
 * accessibility services and the external-storage tree, which walk() traverses under time and
 * count limits. gamecfg() stores the Deep.scan answer in the field more, and every later run() on
 * the same instance attaches its "paks" and "cv" arrays.
 */
package org.pelbevo.reycheck;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Scanner — проверки телефона. Всё, что проверить не удалось, отдаётся
    как "скип", а не как находка. */
final class Scanner {

    /** Пределы обхода файлов: при превышении проверка считается
        незаконченной (скип). */
    private static final long MAX_MS = 120_000L;
    /**
     * The walk counts directories as well as files toward this limit, and it shares MAX_MS as a
     * second cutoff.
     */
    private static final int MAX_FILES = 400_000;
    /** Больше находок в ответ не попадает. */
    private static final int MAX_FINDS = 25;

    /**
     * Kept for the whole instance and used by every check that needs system services, settings or
     * its own package name.
     */
    private final Context ctx;
    private final PackageManager pm;

    /** Ответ Deep.scan: из него в результат уходят "paks" и "cv". */
    private JSONObject more;

    Scanner(Context ctx) {
        this.ctx = ctx;
        this.pm = ctx.getPackageManager();
    }

    /** Запускает проверку по имени; неизвестное имя — скип. */
    JSONObject run(String name) {
        try {
            Finds f = new Finds();
            switch (name) {
                case "root": root(f); break;
                case "hooks": hooks(f); break;
                case "clone": clone(f); break;
                case "emu": emu(f); break;
                case "game": game(f); break;
                case "apps": apps(f); break;
                case "macro": macro(f); break;
                case "files": files(f); break;
                case "cfg": cfg(f); break;
                case "gamecfg": gamecfg(f); break;
                case "input": input(f); break;
                case "remote": remote(f); break;
                default: throw new Skip("неизвестная проверка");
            }
            JSONObject out = new JSONObject()
                    .put("status", f.findings.length() > 0 ? "bad" : "ok")
                    .put("finds", f.findings);
            // more is set only by gamecfg() and is never cleared, so once it is set, every later
            // call on this Scanner carries the same "paks" and "cv" arrays.
            if (more != null) {
                out.put("paks", more.optJSONArray("paks"));
                out.put("cv", more.optJSONArray("cv"));
            }
            return out;
        } catch (Skip s) {
            // A Skip thrown at any depth, including mid-walk, lands here and discards any findings
            // already collected in f.
            return skip(s.getMessage());
        } catch (Throwable t) {
            // Сбой проверки уходит в отчёт, а наружу — как скип.
            Report.send(ctx, "проверка " + name, t);
            // Only the exception's simple class name reaches the result; the full Throwable goes
            // to Report.send first.
            return skip("ошибка проверки: " + t.getClass().getSimpleName());
        }
    }

    static JSONObject skip(String detail) {
        JSONObject o = new JSONObject();
        try {
            // put with non-null keys and string values does not throw in practice, so the ignored
            // catch only satisfies the checked signature.
            o.put("status", "skip").put("finds", new JSONArray()).put("note", detail);
        } catch (JSONException ignored) {
        }
        return o;
    }

    /** Находки без повторов (по типу и месту), не больше MAX_FINDS. */
    private static final class Finds {
        final JSONArray findings = new JSONArray();
        /**
         * Keys are typ and what joined with no separator. A repeated finding at the same place is
         * dropped silently.
         */
        final java.util.Set<String> seen = new java.util.HashSet<>();

        void add(String typ, String what, String fix) throws JSONException {
            // The cap is tested before the dedup set, so once 25 findings exist, new keys are not
            // even recorded in seen.
            if (findings.length() >= MAX_FINDS || !seen.add(typ + what)) return;
            findings.put(new JSONObject().put("t", typ).put("w", what).put("f", fix));
        }
    }

    static final class Skip extends Exception {
        Skip(String m) {
            super(m);
        }
    }

    // ---- вспомогательное ----

    private boolean has(String pkg) {
        try {
            // Flags 0 ask only whether the package is visible to this app; a package hidden from
            // this app reads as not installed.
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Находка на каждый установленный пакет из списка. */
    private void installed(Finds f, java.util.Set<String> pkgs,
                           String typ, String fix) throws JSONException {
        for (String p : pkgs) if (has(p)) f.add(typ, p, fix);
    }

    private static String prop(String key) {
        Process p = null;
        try {
            // Runs the getprop shell tool; an unset key, an empty output or an I/O failure all
            // give "", so callers' equality tests against "0" or "1" just fail.
            p = new ProcessBuilder("getprop", key).start();
            String s = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            return s != null ? s.trim() : "";
        } catch (IOException e) {
            return "";
        } finally {
            // Destroying the process in finally keeps a hung getprop from lingering after the
            // first line is read.
            if (p != null) p.destroy();
        }
    }

    /** Читает не больше max байт. */
    private static String read(File f, int max) throws IOException {
        try (InputStream in = new java.io.FileInputStream(f)) {
            return read(in, max);
        }
    }

    static String read(InputStream in, int max) throws IOException {
        java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        // Each read asks for at most the remaining budget. For example, with max 1_000_000 the
        // last chunk is cut to 1_000_000 minus what was already read, so output never exceeds max
        // bytes. A read that returns 0 or -1 ends the loop.
        while (os.size() < max && (n = in.read(buf, 0, Math.min(buf.length, max - os.size()))) > 0) {
            os.write(buf, 0, n);
        }
        // A two-byte BOM in either byte order selects UTF_16, whose decoder uses the BOM to choose
        // endianness; everything else, including an empty file, decodes as UTF-8.
        byte[] data = os.toByteArray();
        // BOM UTF-16 — читаем как UTF-16, иначе как UTF-8.
        boolean u16 = data.length > 1 && ((data[0] == (byte) 0xFF && data[1] == (byte) 0xFE)
                || (data[0] == (byte) 0xFE && data[1] == (byte) 0xFF));
        return new String(data, u16 ? java.nio.charset.StandardCharsets.UTF_16 : java.nio.charset.StandardCharsets.UTF_8);
    }

    // ---- root ----

    private void root(Finds f) throws Exception {
        // Each check below adds findings independently; the dedup in Finds keeps a path found
        // through both the fixed list and PATH from appearing twice.
        installed(f, Rules.ROOT, "Root-приложение",
                "С root аренда запрещена. Убери root или проверь другой телефон.");
        // Стандартные каталоги плюс всё из PATH.
        java.util.Set<String> dirs = new java.util.LinkedHashSet<>(java.util.Arrays.asList(
                "/system/bin", "/system/xbin", "/sbin", "/vendor/bin",
                "/su/bin", "/system/sbin", "/data/local/bin",
                "/data/local/xbin", "/data/local/tmp", "/debug_ramdisk"));
        String p = System.getenv("PATH");
        // Splitting PATH on ":" adds its entries after the fixed list; the LinkedHashSet drops
        // repeats while keeping order.
        if (p != null) dirs.addAll(java.util.Arrays.asList(p.split(":")));
        for (String d : dirs) {
            for (String b : new String[]{"su", "magisk", "ksud", "apd"}) {
                if (new File(d, b).exists()) {
                    f.add("Root-доступ", d + "/" + b,
                            "С root аренда запрещена. Убери root или проверь другой телефон.");
                }
            }
        }
        for (String w : new String[]{
                "/data/adb/magisk", "/data/adb/ksu", "/data/adb/ap", "/system/app/Superuser.apk"}) {
            if (new File(w).exists())
                f.add("Root-доступ", w, "С root аренда запрещена. Убери root или проверь другой телефон.");
        }
        // Следы root в таблице монтирования: в находку идёт точка
        // монтирования (второе поле строки).
        try {
            // Lines are space-separated mount records; a read failure skips only this sub-check,
            // not the whole root check.
            for (String line : read(new File("/proc/self/mounts"), 2_000_000).split("\n")) {
                if (line.contains("magisk") || line.startsWith("KSU ")
                        || line.startsWith("APatch ") || line.contains("/data/adb/")) {
                    // The second field is the mount point; a line with a single field is reported
                    // as "mounts".
                    f.add("Следы root", line.split(" ").length > 1 ? line.split(" ")[1] : "mounts",
                            "С root аренда запрещена. Убери root или проверь другой телефон.");
                }
            }
        } catch (IOException ignored) {
        }
        // prop() returns "" on failure, so a missing property never produces either finding.
        if ("0".equals(prop("ro.secure")))
            f.add("Небезопасная прошивка", "ro.secure=0",
                    "С root аренда запрещена. Убери root или проверь другой телефон.");
        if ("1".equals(prop("ro.debuggable")))
            f.add("Отладочная прошивка", "ro.debuggable=1", "Нужна обычная заводская прошивка.");
    }

    // ---- hooks ----

    private void hooks(Finds f) throws Exception {
        installed(f, Rules.HOOKS, "Xposed или похожий инструмент",
                "Удали этот инструмент, перезагрузи телефон и пройди проверку заново.");
        // Модули Xposed помечены ключом "xposedmodule" в meta-data.
        for (PackageInfo p : pm.getInstalledPackages(PackageManager.GET_META_DATA)) {
            if (p.applicationInfo != null && p.applicationInfo.metaData != null
                    && p.applicationInfo.metaData.containsKey("xposedmodule"))
                f.add("Модуль Xposed", p.packageName,
                        "Удали этот инструмент, перезагрузи телефон и пройди проверку заново.");
        }
        // Класс XposedBridge виден, только если Xposed загружен в процесс.
        try {
            // Passing false for initialization only probes whether the class is resolvable by the
            // system class loader, without running its static code.
            Class.forName("de.robv.android.xposed.XposedBridge", false,
                    ClassLoader.getSystemClassLoader());
            f.add("Xposed активен", "XposedBridge", "Удали этот инструмент, перезагрузи телефон и пройди проверку заново.");
        } catch (ClassNotFoundException ignored) {
        }
        // Библиотеки инструментов в памяти собственного процесса.
        String maps = read(new File("/proc/self/maps"), 8_000_000).toLowerCase(java.util.Locale.ROOT);
        // maps was lowercased with Locale.ROOT, so these lowercase markers match regardless of
        // case in library paths.
        for (String m : new String[]{
                "frida-", "frida_", "xposedbridge", "liblspd",
                "libsubstrate", "libriru", "lspatch"}) {
            if (maps.contains(m))
                f.add("Внедрение в приложение",
                        m, "Удали этот инструмент, перезагрузи телефон и пройди проверку заново.");
        }
        // Открытые локальные порты Frida.
        for (int port : new int[]{27042, 27043}) {
            // try-with-resources closes the socket on both success and failure. A connect that
            // succeeds within 250 ms means something is listening on that loopback port.
            try (java.net.Socket s = new java.net.Socket()) {
                s.connect(new java.net.InetSocketAddress("127.0.0.1", port), 250);
                f.add("Похоже на Frida", "открыт порт " + port,
                        "Удали этот инструмент, перезагрузи телефон и пройди проверку заново.");
            } catch (IOException ignored) {
            }
        }
        for (String l : read(new File("/proc/self/status"), 100_000).split("\n")) {
            // "TracerPid:" is 10 characters, so substring(10) is the value. For example,
            // "TracerPid:\t0" trims to "0" and adds no finding, while any other pid is reported
            // with the whole line.
            if (l.startsWith("TracerPid:") && !l.substring(10).trim().equals("0"))
                f.add("Подключён отладчик", l, "Удали этот инструмент, перезагрузи телефон и пройди проверку заново.");
        }
    }

    // ---- clone ----

    private void clone(Finds f) throws Exception {
        installed(f, Rules.CLONES, "Приложение для клонов", "Удали его и пройди проверку заново.");
        // Android gives each user a block of 100000 UIDs, so integer division gives the user id;
        // for example, uid 1010123 gives user 10, while the main user gives 0.
        int user = android.os.Process.myUid() / 100000;
        if (user != 0) f.add("Запуск в клоне или втором профиле",
                "профиль " + user, "Запусти Ray Checker в основном профиле телефона, не в клоне.");
        // Каталог данных вне обычных путей приложения — признак клон-среды.
        String dir = ctx.getApplicationInfo().dataDir;
        String pkg = ctx.getPackageName();
        // Dots in the package name are escaped so that the regexes match them literally. For
        // package a.b the accepted paths are /data/data/a.b, /data/user/N/a.b, /data/user_de/N/a.b
        // and /mnt/expand/<volume>/user/N/a.b; any other dataDir is a finding.
        if (!dir.equals("/data/data/" + pkg)
                && !dir.matches("/data/user(_de)?/\\d+/" + pkg.replace(".", "\\."))
                && !dir.matches("/mnt/expand/[^/]+/user/\\d+/" + pkg.replace(".", "\\.")))
            f.add("Запуск внутри клон-среды", dir,
                    "Запусти Ray Checker в основном профиле телефона, не в клоне.");
    }

    // ---- emu ----

    private void emu(Finds f) throws Exception {
        installed(f, Rules.EMU, "Эмулятор",
                "Проверка нужна на настоящем телефоне.");
        for (String d : new String[]{
                "/dev/qemu_pipe", "/dev/goldfish_pipe", "/dev/vboxguest",
                "/dev/vboxuser", "/system/bin/nox-prop",
                "/system/bin/ldinit", "/system/bin/microvirtd"}) {
            if (new File(d).exists())
                f.add("Эмулятор", d, "Проверка нужна на настоящем телефоне.");
        }
        // The build identity strings are joined with spaces and lowercased once, so each marker is
        // a single substring test.
        String ids = (Build.HARDWARE + " " + Build.PRODUCT + " " + Build.DEVICE
                + " " + Build.MODEL + " " + Build.MANUFACTURER).toLowerCase(java.util.Locale.ROOT);
        for (String k : new String[]{"goldfish", "ranchu", "vbox", "genymotion",
                "bluestacks", "sdk_gphone", "google_sdk", "android sdk built for"}) {
            if (ids.contains(k)) f.add("Эмулятор", k,
                    "Проверка нужна на настоящем телефоне.");
        }
        // Either boot property being "1" gives one finding "qemu"; the dedup key keeps it to one
        // entry.
        if ("1".equals(prop("ro.kernel.qemu")) || "1".equals(prop("ro.boot.qemu")))
            f.add("Эмулятор", "qemu", "Проверка нужна на настоящем телефоне.");
    }

    // ---- game ----

    @SuppressWarnings("deprecation")
    private String installer(String pkg) {
        try {
            // From API 30 the install source API is used; on older versions, the deprecated call.
            // Any exception, such as an unknown package, gives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(pkg).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(pkg);
        } catch (Exception e) {
            return null;
        }
    }

    private Signature[] signers(String pkg) throws Exception {
        // With several signers only the current APK signers are returned; with one signer, its
        // rotation history is returned, so any past certificate in it can match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            // An empty array leaves ok false in game(), so the game is reported as changed.
            if (pi.signingInfo == null) return new Signature[0];
            return pi.signingInfo.hasMultipleSigners()
                    ? pi.signingInfo.getApkContentsSigners()
                    : pi.signingInfo.getSigningCertificateHistory();
        }
        // Before API 28 the legacy signatures array is used.
        return pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
    }

    private void game(Finds f) throws Exception {
        // title picks which entries of Rules.GAMES apply; gameName is used only in the not-found
        // message.
        String title = Zone.title(ctx);
        String gameName = Rules.name(title);
        boolean any = false;
        String unverified = null;
        for (Map.Entry<String, String> e : Rules.GAMES.entrySet()) {
            String pkg = e.getKey();
            // Only games whose Rules.title equals the current title and that are installed count;
            // any becomes true on the first such game.
            if (!Rules.title(pkg).equals(title) || !has(pkg)) continue;
            any = true;
            if (e.getValue() == null) {
                // Без эталонной подписи доверяем только установщику:
                // магазину или самому приложению, если Zone.owner.
                String src = String.valueOf(installer(pkg));
                // String.valueOf turns a null installer into the text "null", which is then
                // compared like any other source name. The own-package exception applies only when
                // Zone.owner(ctx) is true.
                if (!Rules.STORES.contains(src)
                        && !(Zone.owner(ctx) && src.equals(ctx.getPackageName()))) {
                    // Only the last unverified package is kept; it is reported after the loop and
                    // only if nothing else was found.
                    unverified = pkg;
                }
            } else {
                // Игра подлинная, если SHA-256 хотя бы одного её
                // сертификата есть в списке (через "|").
                boolean ok = false;
                for (Signature s : signers(pkg)) {
                    StringBuilder hx = new StringBuilder();
                    // Each certificate is hashed to uppercase hex with two digits per byte, the
                    // same form the "|"-separated list in Rules.GAMES is compared against.
                    for (byte b : MessageDigest.getInstance("SHA-256").digest(s.toByteArray())) {
                        hx.append(String.format("%02X", b));
                    }
                    // OR-accumulation means one matching signer is enough for the game to pass.
                    ok |= java.util.Arrays.asList(e.getValue().split("\\|"))
                            .contains(hx.toString());
                }
                if (!ok) {
                    f.add("Изменённая игра", pkg + " — подпись не совпадает с официальной",
                            "Удали игру и поставь из Google Play или с официального сайта.");
                }
            }
        }
        if (!any) {
            f.add(gameName + " не найдена", "Игра не найдена на телефоне",
                    "Установи игру из Google Play и пройди проверку заново.");
        } else if (unverified != null && f.findings.length() == 0) {
            f.add("Не могу подтвердить оригинальность", unverified + " установлена не из магазина",
                    "Переустанови игру из официального магазина.");
        }
    }

    // ---- apps ----

    private List<PackageInfo> all() throws Skip {
        // The skip exists so that a filtered package list is not read as a clean phone; apps,
        // macro, input and remote all depend on it.
        List<PackageInfo> out = pm.getInstalledPackages(0);
        if (out.size() < 15) // так мало пакетов — список скрыт системой
            throw new Skip("Android скрыл список приложений");
        return out;
    }

    private boolean system(ApplicationInfo a) {
        // Updated system apps count as system too, so a system app updated by the user still
        // bypasses the label and APK checks.
        return (a.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    private void apps(Finds f) throws Exception {
        String fix = "Удали приложение и пройди проверку заново.";
        for (PackageInfo p : all()) {
            if (p.applicationInfo == null || p.packageName.equals(ctx.getPackageName())) continue;
            // Игры проверяет ветка game.
            if (Rules.GAMES.containsKey(p.packageName)) continue;
            // String.valueOf keeps a null label from failing the label match later.
            String name = String.valueOf(pm.getApplicationLabel(p.applicationInfo));
            File apk = new File(String.valueOf(p.applicationInfo.sourceDir));
            // Пакет из списка читов ловится всегда; у остальных системные
            // пропускаются, прочие проверяются по метке и по базе APK.
            if (Rules.cheatPkg(p.packageName) || !system(p.applicationInfo)
                    && (Rules.badLabel(name) || Rules.knownFile(apk.length(), "apk",
                    () -> new java.io.FileInputStream(apk)))) {
                // The condition groups as cheatPkg OR (not system AND (bad label OR known APK)).
                // The APK stream is opened only if Rules.knownFile calls the supplier.
                f.add("Чит-приложение", name + " — " + p.packageName, fix);
            }
        }
    }

    // ---- macro ----

    private void macro(Finds f) throws Exception {
        String fix = "Удали приложение и пройди проверку заново.";
        for (PackageInfo p : all()) {
            // Unlike apps(), system packages are skipped here even if their package name is listed
            // in Rules.MACROS.
            if (p.applicationInfo == null || system(p.applicationInfo)) continue;
            String name = String.valueOf(pm.getApplicationLabel(p.applicationInfo));
            if (Rules.MACROS.contains(p.packageName) || Rules.MACRO_LABEL.matcher(name).find()) {
                f.add("Макрос или автокликер", name + " — " + p.packageName, fix);
            }
        }
        // Включённая несистемная служба спецвозможностей, умеющая
        // выполнять жесты, может нажимать за человека.
        String on = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // With no enabled accessibility services, the service pass is skipped and only the package
        // findings stand.
        if (on == null || on.isEmpty()) return;
        android.view.accessibility.AccessibilityManager am =
                (android.view.accessibility.AccessibilityManager)
                        ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        for (AccessibilityServiceInfo s : am
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            android.content.pm.ServiceInfo si = s.getResolveInfo().serviceInfo;
            // The capability is a bitmask, so a nonzero AND means gesture dispatch is allowed.
            // System-owned services and packages under the fixed vendor prefix are exempt.
            if ((s.getCapabilities()
                    & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) != 0
                    && !system(si.applicationInfo)
                    && !si.packageName.startsWith("com.google.")) {
                // Label plus package name is the dedup key, so the same service listed twice is
                // reported once.
                f.add("Служба, которая может нажимать за тебя",
                        pm.getApplicationLabel(si.applicationInfo) + " — " + si.packageName,
                        "Выключи её в «Спецвозможностях» на время аренды.");
            }
        }
    }

    // ---- input ----

    /** Первое подключённое внешнее устройство ввода (мышь, тачпад,
        геймпад или клавиатура) с именем; null — если таких нет. */
    static String externalInput(Context ctx) {
        android.hardware.input.InputManager im = (android.hardware.input.InputManager)
                ctx.getSystemService(Context.INPUT_SERVICE);
        // A missing input service counts as no external device.
        if (im == null) return null;
        for (int id : im.getInputDeviceIds()) {
            InputDevice d = im.getInputDevice(id);
            // Virtual and built-in devices are skipped; external() decides which devices count as
            // attached.
            if (d == null || d.isVirtual() || !external(d)) continue;
            int s = d.getSources();
            String kind;
            // The order sets precedence: a device with both pointer and gamepad sources is called
            // a mouse. is() needs every bit of the source constant, so a partial class match does
            // not count.
            if (is(s, InputDevice.SOURCE_MOUSE) || is(s, InputDevice.SOURCE_TOUCHPAD)
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && is(s, InputDevice.SOURCE_MOUSE_RELATIVE)) {
                kind = "мышь";
            } else if (is(s, InputDevice.SOURCE_GAMEPAD) || is(s, InputDevice.SOURCE_JOYSTICK)) {
                kind = "геймпад";
            } else if (d.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                kind = "клавиатура";
            } else {
                // Devices that are neither pointer, gamepad nor full alphanumeric keyboard, such
                // as volume keys, are passed over.
                continue;
            }
            // The first qualifying device ends the loop, so with several attached only one is
            // named.
            return kind + " «" + d.getName() + "»";
        }
        return null;
    }

    private static boolean external(InputDevice d) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return d.isExternal();
        // Before API 29 isExternal is a hidden method, so it is called by reflection.
        try { // до API 29 метод скрыт: рефлексия, иначе — по USB-идентификаторам
            return (Boolean) InputDevice.class.getMethod("isExternal").invoke(d);
        } catch (Exception e) {
            // If reflection fails, a device with nonzero USB vendor and product ids is taken as
            // external.
            return d.getVendorId() != 0 && d.getProductId() != 0;
        }
    }

    private static boolean is(int sources, int source) {
        // Equality with source, rather than a nonzero AND, requires all bits of the constant to be
        // set.
        return (sources & source) == source;
    }

    private void input(Finds f) throws Exception {
        // input() is one check: the device finding and any key-mapper app findings share one
        // Finds.
        String device = externalInput(ctx);
        if (device != null) {
            f.add("Подключено устройство ввода", device,
                    "Отключи мышь, клавиатуру или геймпад: в аренде играют только пальцами.");
        }
        for (PackageInfo p : all()) {
            if (p.applicationInfo == null || system(p.applicationInfo)) continue;
            String name = String.valueOf(pm.getApplicationLabel(p.applicationInfo));
            // Only labels are matched here; there is no package-name list for this check.
            if (Rules.KEYMAP_LABEL.matcher(name).find())
                f.add("Программа для мыши и геймпада", name + " — " + p.packageName,
                        "Удали приложение на время аренды.");
        }
    }

    // ---- remote ----

    private void remote(Finds f) throws Exception {
        for (PackageInfo p : all()) {
            if (p.applicationInfo == null || system(p.applicationInfo)
                    || p.packageName.equals(ctx.getPackageName())) continue;
            String name = String.valueOf(pm.getApplicationLabel(p.applicationInfo));
            // Own package and system packages are excluded before the list and label tests run.
            if (Rules.REMOTE.contains(p.packageName) || Rules.REMOTE_LABEL.matcher(name).find())
                f.add("Удалённое управление", name + " — " + p.packageName,
                        "Удали приложение на время аренды: через него за тебя может играть другой человек.");
        }
    }

    // ---- files ----

    /** С Android 11 нужен доступ ко всем файлам, раньше — чтение
        внешней памяти. */
    static boolean canReadFiles(Context ctx) {
        // The test is split at API 30: from there, all-files access is required, and before it,
        // READ_EXTERNAL_STORAGE granted at runtime.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.isExternalStorageManager()
                : ctx.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called once per regular file found by walk(); an exception it throws aborts the whole walk.
     */
    interface Visitor {
        void file(File f, String rel) throws Exception;
    }

    /** Обходит файлы под top; rel — путь относительно top. */
    private void walk(File top, Visitor v) throws Exception {
        // The permission and top-level listing are checked before any visit, so a check with no
        // access becomes a skip rather than a clean "ok".
        if (!canReadFiles(ctx)) throw new Skip("нет доступа к файлам");
        File[] kids = top.listFiles();
        if (kids == null) throw new Skip("память телефона недоступна");
        // The deadline and count are checked before each entry is handled, so hitting either
        // throws Skip and run() discards findings already made.
        long deadline = SystemClock.elapsedRealtime() + MAX_MS;
        String base = top.getPath();
        // The +1 drops the slash after top. For example, top "/storage/emulated/0" and file
        // "/storage/emulated/0/Download/a.apk" give rel "Download/a.apk".
        int prefix = base.length() + 1;
        java.util.ArrayDeque<File> q = new java.util.ArrayDeque<>(java.util.Arrays.asList(kids));
        int seen = 0;
        while (!q.isEmpty()) {
            // pollLast makes the deque a stack, so the walk is depth-first and only the pending
            // siblings are kept.
            File cur = q.pollLast();
            if (++seen > MAX_FILES || SystemClock.elapsedRealtime() > deadline)
                throw new Skip("слишком много файлов, проверка не закончена");
            if (cur.isDirectory()) {
                // Симлинки наружу не обходим: сравниваем канонические пути.
                if (!Rules.isPrivateDir(cur.getName())
                        && cur.getCanonicalPath().startsWith(top.getCanonicalPath())) {
                    // Directories that are private by Rules.isPrivateDir, or that resolve outside
                    // top through a link, are not entered. An unlistable directory yields null and
                    // is skipped.
                    File[] sub = cur.listFiles();
                    if (sub != null) q.addAll(java.util.Arrays.asList(sub));
                }
                continue;
            }
            // Math.min keeps substring from failing if a path is somehow no longer than the
            // prefix.
            String rel = cur.getPath().substring(Math.min(prefix, cur.getPath().length()));
            if (Rules.telegramSkip(rel, cur.getName())) continue;
            v.file(cur, rel);
        }
    }

    private void files(Finds f) throws Exception {
        // For each file the branches run in order: known-file database, bad file name, then APK
        // inspection. The first match returns, so one file gives at most one finding.
        walk(Environment.getExternalStorageDirectory(), (cur, rel) -> {
            // Файл из базы известных читов.
            if (Rules.knownFile(cur.length(), Rules.ext(cur.getName()),
                    () -> new java.io.FileInputStream(cur))) {
                f.add("Файл из базы читов", rel,
                        "Удали файл и пройди проверку заново.");
                return;
            }
            // Имя файла из списка читов.
            if (Rules.badFile(cur.getName())) {
                f.add("Файл чита", rel,
                        "Удали файл и пройди проверку заново.");
                return;
            }
            // Неустановленный APK: по имени пакета и по метке.
            if ("apk".equals(Rules.ext(cur.getName()))) {
                // Flags 0 parse only the manifest; a file that is not a valid APK gives null and
                // is skipped.
                PackageInfo pi = pm.getPackageArchiveInfo(cur.getPath(), 0);
                if (pi != null && pi.applicationInfo != null) {
                    // The label loader reads resources through sourceDir, so both paths are
                    // pointed at the archive file; otherwise the label could not be loaded for an
                    // uninstalled APK.
                    pi.applicationInfo.sourceDir = cur.getPath();
                    pi.applicationInfo.publicSourceDir = cur.getPath();
                    String label = String.valueOf(pm.getApplicationLabel(pi.applicationInfo));
                    // A cheat package name always counts; a bad label counts only if the package
                    // is not one of the listed games.
                    if (Rules.cheatPkg(pi.packageName)
                            || (!Rules.GAMES.containsKey(pi.packageName)
                                    && Rules.badLabel(label))) {
                        f.add("Установщик чита", rel + " — " + label,
                                "Удали файл и пройди проверку заново.");
                    }
                }
            }
        });
    }

    // ---- configs ----

    private void configs(File top, Finds f, String typ) throws Exception {
        walk(top, (cur, rel) -> {
            String name = cur.getName();
            // Для PUBG: файл вне папки Android/.
            boolean gameDir = "pubg".equals(Zone.title(ctx))
                    && !top.getPath().contains("/Android/")
                    && !rel.startsWith("Android/");
            // gameDir is true only when Zone.title is "pubg" and neither top nor rel lies under
            // Android/. A game config name there is reported without reading its content.
            if (gameDir && Rules.gameCfgName(name)) {
                f.add("Конфиг PUBG вне папки игры", rel,
                        "Удали файл и пройди проверку заново.");
                return;
            }
            if (Rules.CFG_EXT.contains(Rules.ext(name))) {
                String hit;
                try {
                    // Up to 1_000_000 bytes are read per config. gameDir is passed so that badCfg
                    // can apply its outside-game-folder rules.
                    hit = Rules.badCfg(read(cur, 1_000_000), gameDir);
                } catch (IOException e) {
                    return; // unreadable config is a content gap, not evidence
                }
                // The matched text is quoted in the finding, so the same file with a different hit
                // counts as a new entry.
                if (hit != null) f.add(typ, rel + " — «" + hit + "»",
                        "Удали файл и пройди проверку заново.");
                return;
            }
            // Archives are examined only if the file is not a config by extension; zip() handles
            // its own failures.
            if ("zip".equals(Rules.ext(name))) {
                zip(cur, rel, f, "Удали файл и пройди проверку заново.");
            }
        });
    }

    /** Ищет в архиве файлы читов и чит-конфиги; первая находка завершает
        разбор. Битый архив пропускается. */
    private void zip(File cur, String rel, Finds f, String fix) throws JSONException {
        // ZipFile throws IOException for unreadable archives and IllegalArgumentException for
        // malformed entry names; both end the archive silently.
        try (ZipFile z = new ZipFile(cur)) {
            java.util.Enumeration<? extends ZipEntry> en = z.entries();
            int seen = 0;
            // At most 5000 entries are examined, directories included, so a huge archive cannot
            // stall the walk on its own.
            while (seen < 5000 && en.hasMoreElements()) {
                seen++;
                ZipEntry e = en.nextElement();
                if (e.isDirectory()) continue;
                // Only the base name after the last "/" is matched, so nested folders inside the
                // archive do not affect the name rules.
                String inner = e.getName().substring(e.getName().lastIndexOf('/') + 1);
                String hit = null;
                // getSize may be -1 when the archive does not record it. The entry stream is
                // opened only through the supplier, when knownFile asks for it.
                if (Rules.badFile(inner) || Rules.gameCfgName(inner)
                        || Rules.knownFile(e.getSize(), Rules.ext(inner), () -> z.getInputStream(e))) {
                    hit = inner;
                } else if (Rules.CFG_EXT.contains(Rules.ext(inner))) {
                    try (InputStream in = z.getInputStream(e)) {
                        hit = Rules.badCfg(read(in, 1_000_000), true);
                    } catch (IOException ignored) {
                        // нечитаемая запись — переходим к следующей
                    }
                }
                // The first hit ends this archive, so one archive gives at most one finding.
                if (hit != null) {
                    f.add("Чит или конфиг в архиве", rel + " → " + inner + " — «" + hit + "»", fix);
                    return;
                }
            }
        } catch (IOException | IllegalArgumentException ignored) {
        }
    }

    private void cfg(Finds f) throws Exception {
        // The whole external storage root is walked, so the deadline and file limits apply to the
        // entire tree.
        configs(Environment.getExternalStorageDirectory(), f, "Чит-конфиг");
    }

    private void gamecfg(Finds f) throws Exception {
        // До Android 11 без Deep папки игр в Android/data обходим сами;
        // иначе проверку делает Deep.scan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !Deep.ready()) {
            // checked records whether any game folder existed; absence of all of them becomes a
            // skip instead of an "ok".
            boolean checked = false;
            for (String pkg : Rules.GAMES.keySet()) {
                File dir = new File(Environment.getExternalStorageDirectory(),
                        "Android/data/" + pkg);
                if (dir.isDirectory()) checked = true;
                else continue; // нет папки игры — нечего проверять
                // Each game folder gets its own walk, and with it a fresh deadline and file count.
                configs(dir, f, "Чит-конфиг в папке игры");
            }
            if (!checked) throw new Skip("папка игры не найдена");
        } else {
            // The Deep.scan answer is kept in more so that run() can attach its "paks" and "cv"
            // arrays to this and later results.
            more = Deep.scan(ctx, Zone.title(ctx));
            JSONArray a = more.getJSONArray("finds");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // Copying through f.add applies the same dedup and 25-finding cap to Deep's
                // findings; a missing key throws JSONException, which run() reports as a failed
                // check.
                f.add(o.getString("t"), o.getString("w"), o.getString("f"));
            }
        }
    }

}
