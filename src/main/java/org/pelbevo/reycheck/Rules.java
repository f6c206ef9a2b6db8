/*
 * Rules holds static rule data and matching helpers with no Android dependencies. It holds a map
 * of game package names, sets of package names by category, and case-insensitive patterns for app
 * labels, file names and config text. Packages are classified through title, name and cheatPkg,
 * labels through badLabel, and files through ext, badFile, isPrivateDir, telegramSkip and
 * knownFile. Config text goes through badCfg. Runtime signatures loaded by extra and files replace
 * the x* fields wholesale rather than editing them in place, and the matchers read those volatile
 * fields at call time.
 */
package org.pelbevo.reycheck;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Все правила (сигнатуры, whitelist, паттерны) и сопутствующая логика — в одном месте,
 * без Android-зависимостей.
 */
final class Rules {

    /**
     * Word-bounded cheat terms in Latin and Cyrillic; they carry no flags of their own, so case
     * folding comes from the compile flags of NEW_HACK, which joins this with NEW.
     */
    private static final String HACK = "\\b(hack|cheat|esp|aim|wh|injector|mod\\s*menu|чит|читы)\\b";
    /**
     * Title words are joined by \s*, so both "brawlstars" and "brawl stars" match; the cod
     * alternative is word-bounded so it does not fire inside longer words.
     */
    private static final String NEW = "free\\s*fire|фри\\s*фаер|brawl\\s*stars|бравл\\s*старс|\\bcod\\s*m(obile)?\\b|call\\s*of\\s*duty";

    /**
     * LinkedHashMap keeps insertion order. A value is a hex string, two joined by '|' for one
     * entry, or null. In this class only the keys are read, by cheatPkg.
     */
    static final Map<String, String> GAMES = new LinkedHashMap<>();

    static {
        GAMES.put("com.tencent.ig",            "E075E99E8540BEE44A6BB3FC97D8B0B0FE16F863599490E708B7729A21FA70FA");
        GAMES.put("com.vng.pubgmobile",        "3AF87F239AA9F009E6AA1F8F65A5E637B839DD05AF0331A0FE25468128629EF9");
        GAMES.put("com.rekoo.pubgm",           "8EDEE805D456E282F35628F614A4E97847CB96570944C27B66307193E429478E");
        GAMES.put("com.pubg.krmobile",         null);
        GAMES.put("com.pubg.imobile",          null);
        GAMES.put("com.axlebolt.standoff2",          "CD2902A2CF385491759513A10174CC7198F8E08B6DB7756E1F8AE2E3A1B2063D");
        GAMES.put("com.axlebolt.standoff2.huawei",   "CD2902A2CF385491759513A10174CC7198F8E08B6DB7756E1F8AE2E3A1B2063D");
        GAMES.put("com.axlebolt.standoff2.xiaomi",   "CD2902A2CF385491759513A10174CC7198F8E08B6DB7756E1F8AE2E3A1B2063D");
        GAMES.put("com.dts.freefireth",
            "AD820DB4F0993EAE2E109BAE6965B3B41DBAF8C4EA6E794848E6719B36956C6D" +
            "|CA49D7C4A007CF614EBB3D31B5E33989FF8AF482BE73B1F04996B61D054649EC");
        GAMES.put("com.dts.freefiremax",       "CA49D7C4A007CF614EBB3D31B5E33989FF8AF482BE73B1F04996B61D054649EC");
        GAMES.put("com.garena.ffvn",           "31AA190710E5C7428090054EE9E467AD25593518898000378D38DC6BC2DBD2B0");
        GAMES.put("com.supercell.brawlstars",  "731A29E80B7CA89C7E9B39D381821EE8DCCD1B0456782F788650945E7D60D8D3");
        GAMES.put("com.activision.callofduty.shooter", null);
        GAMES.put("com.garena.game.codm",              null);
    }

    /**
     * Maps short type codes to display titles and also defines exactly which codes known()
     * accepts.
     */
    private static final Map<String, String> NAMES = new HashMap<>();
    static {
        NAMES.put("pubg", "PUBG Mobile");
        NAMES.put("so2",  "Standoff 2");
        NAMES.put("ff",   "Free Fire");
        NAMES.put("codm", "Call of Duty Mobile");
        NAMES.put("bs",   "Brawl Stars");
    }

    /**
     * True only for the five codes put into NAMES; every code title() returns is among them.
     */
    static boolean known(String type) { return NAMES.containsKey(type); }

    /**
     * Classifies by package prefix or exact name; null and any unmatched package fall back to
     * "pubg". Example: "com.dts.freefiremax" starts with "com.dts.freefire", so it gives "ff".
     */
    static String title(String pkg) {
        if (pkg == null) return "pubg";
        if (pkg.startsWith("com.axlebolt.")) return "so2";
        if (pkg.startsWith("com.dts.freefire") || pkg.equals("com.garena.ffvn")) return "ff";
        if (pkg.startsWith("com.supercell.")) return "bs";
        if (pkg.startsWith("com.activision.") || pkg.equals("com.garena.game.codm")) return "codm";
        return "pubg";
    }

    /**
     * An unknown or null code falls back to the "pubg" title, so callers always get a display
     * string.
     */
    static String name(String type) {
        String n = NAMES.get(type);
        return n != null ? n : "PUBG Mobile";
    }

    /**
     * Builds a mutable HashSet; duplicate arguments collapse and membership tests are exact and
     * case-sensitive.
     */
    private static Set<String> set(String... xs) { return new HashSet<>(Arrays.asList(xs)); }

    /** Установщики-магазины */
    static final Set<String> STORES = set(
        "com.android.vending",
        "com.sec.android.app.samsungapps",
        "com.huawei.appmarket",
        "com.xiaomi.mipicks");

    /**
     * Package sets like this one are matched by exact name with no lowercasing.
     */
    static final Set<String> ROOT = set(
        "com.topjohnwu.magisk", "io.github.vvb2060.magisk", "io.github.huskydg.magisk",
        "me.weishu.kernelsu", "com.rifsxd.ksunext", "me.bmax.apatch",
        "eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser",
        "com.thirdparty.superuser", "com.kingroot.kinguser", "com.kingo.root");

    static final Set<String> HOOKS = set(
        "de.robv.android.xposed.installer", "org.lsposed.manager", "org.meowcat.edxposed.manager",
        "com.solohsu.android.edxp.manager", "io.va.exposed", "io.va.exposed64",
        "com.saurik.substrate", "org.lsposed.lspatch");

    static final Set<String> CLONES = set(
        "com.lbe.parallel.intl", "com.lbe.parallel", "com.ludashi.dualspace", "com.ludashi.superboost",
        "com.excelliance.dualaid", "com.excelliance.multiaccounts", "com.applisto.appcloner",
        "com.vmos.pro", "com.vmos.app", "com.vmos.gbi", "com.f1player", "io.virtualapp",
        "com.polestar.super.clone", "com.jiubang.commerce.gomultiple", "com.oasisfeng.island");

    static final Set<String> EMU = set(
        "com.bluestacks.settings", "com.bluestacks.appmart", "com.bluestacks.home",
        "com.bignox.app", "com.vphone.launcher", "com.microvirt.launcher",
        "com.microvirt.tools", "com.android.flysilkworm", "com.ldmnq.launcher3",
        "com.tencent.tinput");

    /**
     * cheatPkg checks this set first, and unlike the extended xPkg list, the GAMES exclusion does
     * not apply to it.
     */
    static final Set<String> CHEATS = set(
        "com.chelpus.lackypatch", "com.dimonvideo.luckypatcher", "com.chelpus.luckypatcher",
        "com.forpda.lp", "com.cih.gamecih", "com.cih.gamecih2",
        "org.sbtools.gamehack", "org.cheatengine.cegui",
        "cc.madkite.freedom", "cc.cz.madkite.freedom",
        "org.creeplays.hack", "com.xmodgame", "com.leo.playcard", "catch_.me_.if_.you_.can_");

    /** Приложения-макросы. */
    static final Set<String> MACROS = set(
        "com.truedevelopersstudio.automatictap.autoclicker",
        "com.chaozhuo.gameassistant", "app.mantispro.gamepad",
        "com.x0.strai.frep", "com.arlosoft.macrodroid");

    /**
     * UNICODE_CASE makes CASE_INSENSITIVE fold Cyrillic letters too; MULTILINE lets ^ match at
     * each line start, which GAME_CFG needs when scanning a whole config file.
     */
    private static Pattern re(String s) {
        return Pattern.compile(s, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
    }

    // имя ярлыка приложения
    static final Pattern CHEAT_LABEL = re(
        "game\\s*guardian|lucky\\s*patcher|cheat\\s*engine|\\baim\\s*-?bot|wall\\s*-?hack" +
        "|\\bmod\\s*menu\\b" +
        "|(standoff\\s*2?|стандофф?\\s*2?|\\bso2).{0,20}(hack|\\bcheat|\\besp\\b|\\bmod\\b|injector|чит)" +
        "|(\\besp|hack|cheat|injector|чит).{0,20}(standoff|стандоф|\\bso2)" +
        "|(pubgm?|\\bbgmi|пабг).{0,20}(hack|\\bcheat|\\besp\\b|\\bmod\\b|injector|loader|чит)" +
        "|(\\besp|hack|cheat|injector|чит).{0,20}(pubgm?|\\bbgmi|пабг)");

    /**
     * Remote-access package names, compared by exact name like the other package sets.
     */
    static final Set<String> REMOTE = set(
        "com.anydesk.anydeskandroid", "com.teamviewer.quicksupport.market",
        "com.teamviewer.host.market", "com.carriez.flutter_hbb", "com.sand.airdroid",
        "com.koushikdutta.vysor", "com.zoho.assist.agent", "com.youqu.todesk",
        "com.oray.sunlogin", "com.getscreen.agent");

    /**
     * Labels are matched with find, so a hit anywhere counts; the \b anchors keep short names from
     * matching inside longer words.
     */
    static final Pattern REMOTE_LABEL = re(
        "\\banydesk\\b|teamviewer|rust\\s*desk|\\bairdroid\\b|\\bvysor\\b|\\btodesk\\b" +
        "|sunlogin|向日葵|getscreen|quick\\s*support");

    /**
     * Spaces and hyphens are optional, so "Key-Mapper", "key mapper" and "keymapper" all match.
     */
    static final Pattern KEYMAP_LABEL = re(
        "panda\\s*(mouse|gamepad|keymapper)|mantis\\s*(gamepad|pro)|shooting\\s*plus" +
        "|octopus\\s*-?\\s*(gamepad|keymapper|pro)|key\\s*-?\\s*mapper|keymapper" +
        "|gamepad\\s*-?\\s*(mapper|keymapper)");

    /**
     * \bmacro has only a leading boundary, so "macros" and longer words starting with it match
     * too.
     */
    static final Pattern MACRO_LABEL = re(
        "auto\\s*-?\\s*(click|tap)|авто\\s*-?\\s*(клик|тап)" +
        "|\\bmacro|макрос|no\\s*recoil");

    /** Имена файлов читов. */
    static final Pattern CHEAT_FILE = re(
        "game\\s*guardian|lucky\\s*patcher|aim\\s*bot|wall\\s*hack|\\bno\\s*recoil\\b" +
        "|\\bmagic\\s*bullet\\b|\\besp\\s*(loader|hack|mod|injector|pubgm?|bgmi)\\b" +
        "|\\b(standoff\\s*2?|стандофф?\\s*2?|so2)\\b" +
        ".*\\b(hack|cheat|esp|aim|wh|injector|mod\\s*menu|чит|читы)\\b" +
        "|\\b(hack|cheat|esp|aim|wh|injector|чит|читы)\\b" +
        ".*\\b(standoff\\s*2?|стандофф?\\s*2?|so2)\\b" +
        "|\\bpubgm?\\b.*\\b(hack|cheat|esp|aim|injector|loader|чит|читы)\\b" +
        "|\\b(hack|cheat|esp|aim|injector|чит|читы)\\b.*\\b(pubgm?|bgmi|пабг)\\b" +
        "|\\b(bgmi|пабг)\\b.*\\b(hack|cheat|esp|aim|injector|loader|чит|читы)\\b" +
        "|\\bfrida\\s*(server|gadget)\\b");
    /** Конфиги ГГ и чит-опции */
    static final Pattern CFG = re(
        "\\bgg\\.(searchNumber|editAll|getResults|setValues|setSpeed|setRanges|addListItems|loadResults)\\s*\\(" +
        "|\\b(aim_?bot|aim_?lock|wall_?hack|no_?recoil|magic_?bullet|speed_?hack|" +
        "silent_?aim|esp_?(box|line|enabled?|player|skeleton))\\b[\"']?\\s*[=:]\\s*[\"']?(1|true|on|yes|enabled?)\\b");

    /** Конфиги самой игры */
    static final Pattern GAME_CFG = re(
        "\\[(UserCustom|BackUp) DeviceProfile\\]" +
        "|^\\s*\\+?CVars\\s*=" +
        "|^\\s*r\\.(PUBG|UserQualitySetting|MobileContentScaleFactor|CharacterDiffuse)\\w*\\s*=");
    /**
     * Anchored at both ends, so the whole name must fit. "UserCustom.ini" matches, and
     * "game_patch_1.2.3.pak" matches because backtracking leaves ".pak" for the suffix.
     */
    private static final Pattern GAME_CFG_NAME = re(
        "^(UserCustom|EnjoyCJZC|Active)\\b.*\\.(ini|sav)$" +
        "|^(game_patch|core_patch|res_patch|map_patch)_[\\d.]+.*\\.pak$");

    /**
     * Uses find, but the anchors make this act as a whole-name match.
     */
    static boolean gameCfgName(String name) { return GAME_CFG_NAME.matcher(name).find(); }

    /** Первое найденное чит-совпадение в тексте конфига; game — проверять и настройки самой игры. */
    static String badCfg(String text, boolean game) {
        // Checks run in a fixed order and the first hit wins. Example: "aim_bot = true" matches
        // CFG and is returned verbatim; null means no check hit.
        Matcher m = CFG.matcher(text);
        if (m.find()) return m.group();
        // Locale.ROOT avoids locale-specific case rules; xCfg entries are compared against this
        // lowercased copy, so they hit only in their lowercase form.
        String low = text.toLowerCase(Locale.ROOT);
        for (String x : xCfg) if (low.contains(x)) return x;
        if (game) {
            Matcher g = GAME_CFG.matcher(text);
            // Trimmed because the ^\s* anchors pull leading indentation into the match.
            if (g.find()) return g.group().trim();
        }
        return null;
    }

    /**
     * The empty string is listed so names with no extension, for which ext returns "", pass the
     * badFile gate.
     */
    static final Set<String> FILE_EXT = set("apk", "apks", "xapk", "zip", "rar", "7z",
            "so", "lua", "cfg", "ini", "sh", "pak", "dex", "jar", "js", "");
    /** Форматы, которые могут быть конфигом чита. */
    static final Set<String> CFG_EXT = set("cfg", "ini", "lua");

    /** Расширение файла в нижнем регистре, без точки; "" если его нет. */
    static String ext(String name) {
        // Requiring i > 0 makes ".nomedia" count as extensionless. "a.tar.gz" gives "gz", and
        // "name." gives "".
        int i = name.lastIndexOf('.');
        return i > 0 ? name.substring(i + 1).toLowerCase(Locale.ROOT) : "";
    }

    /** Папки с личным содержимым */
    private static final Set<String> PRIVATE = set("dcim", "pictures", "movies", "music",
            "recordings", "ringtones", "alarms", "notifications", "podcasts", "audiobooks",
            "camera", "screenshots");

    /**
     * Takes one directory name, not a path. Names equal to a PRIVATE entry and names containing
     * "whatsapp" are private, and for telegram names matches() must cover the whole name. Example:
     * "Telegram Images" is private, "Telegram Documents" is not, so it is still scanned.
     */
    static boolean isPrivateDir(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (PRIVATE.contains(n)) return true;
        if (n.contains("whatsapp")) return true;
        // медиа Telegram (кружочки, фоточки), но не сам кэш с apk/конфигами
        return n.matches("telegram.*(image|video|audio|voice|stor|music).*");
    }

    /** Внутри Telegram-кэша берём только то, чем реально чит мог бы быть */
    private static final Set<String> TG_EXT = set("apk", "zip", "cfg", "ini", "lua");

    /** Пропустить файл по причине «внутри кэша Telegram не apk/конфиг». */
    static boolean telegramSkip(String path, String name) {
        // The path is lowercased, so mixed-case input works. Inside such a directory, "x.jpg" and
        // extensionless files are skipped and "x.apk" is kept.
        return path.toLowerCase(Locale.ROOT).contains("telegram") && !TG_EXT.contains(ext(name));
    }

    /** Разбить CamelCase, убрать разделители: LuaRestore_88-z3lib_ru.apk → Lua Restore 88 z3lib ru apk */
    static String norm(String name) {
        // Separator runs collapse to one space first, then a space is inserted at each
        // lowercase-to-uppercase step in Latin or Cyrillic: "ModMenu_v2.apk" becomes "Mod Menu v2
        // apk".
        return name.replaceAll("[_\\-.+()\\[\\]]+", " ")
                .replaceAll("(?<=[a-z\u0430-\u044f])(?=[A-Z\u0410-\u042f])", " ");
    }

    // ---- extended: загружаемые сигнатуры (чит-пакеты, слова, конфиги, файлы) ----
    private static volatile Set<String> xPkg = set();
    /**
     * Holds flattened words, lowercase letters and digits only and at least five characters long,
     * which xHit matches as substrings.
     */
    private static volatile Set<String> xWord = set();
    /**
     * Substrings that badCfg looks for in lowercased config text.
     */
    private static volatile Set<String> xCfg = set();
    /**
     * Keyed by exact byte size, so knownFile can dismiss most files without opening them.
     */
    private static volatile Map<Long, Set<String>> xFile = new HashMap<>();

    /**
     * Each call replaces all three sets instead of merging. Words are flattened and dropped if
     * shorter than five: "ESP" becomes "esp" and is dropped, while "Mod-Menu" becomes "modmenu"
     * and is kept.
     */
    static void extra(Collection<String> pkgs, Collection<String> words, Collection<String> cfgs) {
        Set<String> w = new HashSet<>();
        for (String x : words) { String f = flat(x); if (f.length() >= 5) w.add(f); }
        xPkg = new HashSet<>(pkgs);
        xWord = w;
        xCfg = new HashSet<>(cfgs);
    }

    /** Загруженный набор «плохих» файлов: размер → хэш (или «~хэш» — первые 12 hex, или «*имя»). */
    static void files(Map<Long, Set<String>> m) { xFile = m; }

    /**
     * Lets knownFile open content lazily, only after a size match; knownFile closes the stream it
     * gets.
     */
    interface Source { java.io.InputStream open() throws java.io.IOException; }

    /** Файл известен как чит: по размеру, а при совпадении — по хэшу. */
    static boolean knownFile(long size, String name, Source src) {
        // The size lookup comes first, then the name shortcut for large files, then a full SHA-256
        // of the stream. Any IOException, or a missing digest algorithm, yields false.
        Set<String> of = xFile.get(size);
        if (of == null) return false;
        // файл > 20 МБ: достаточно совпадения имени
        if (size > 20L * 1024 * 1024 && of.contains("*" + name)) return true;
        try (java.io.InputStream in = src.open()) {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            long left = size;                     // страховка от бесконечного потока
            while ((n = in.read(buf)) > 0) {
                // If the stream yields more bytes than the recorded size, the file is rejected at
                // once instead of being read further.
                if ((left -= n) < 0) return false;
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            // "%02x" produces lowercase hex, so stored hashes must be lowercase to match.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            String h = sb.toString();
            // A SHA-256 hex string is always 64 characters, so taking the first 12 is safe; "~"
            // entries match on that prefix.
            return of.contains(h) || of.contains("~" + h.substring(0, 12));
        } catch (java.io.IOException | java.security.GeneralSecurityException e) { return false; }
    }

    /**
     * Keeps only lowercase letters and digits, so "Lua_Restore-88" becomes "luarestore88"; the
     * same form is used for stored words and for checked names.
     */
    private static String flat(String name) {
        return norm(name).toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    /**
     * Returns early when nothing is loaded. Otherwise "mod_menu" and "ModMenu" both flatten to
     * "modmenu" and can hit the same word.
     */
    private static boolean xHit(String name) {
        if (xWord.isEmpty()) return false;
        String f = flat(name);
        for (String w : xWord) if (f.contains(w)) return true;
        return false;
    }

    static boolean cheatPkg(String pkg) {
        // xPkg is checked against the lowercased name, while the GAMES exclusion uses the name as
        // given. A listed game package is thus never flagged through the extended list.
        return CHEATS.contains(pkg) || (xPkg.contains(pkg.toLowerCase(Locale.ROOT)) && !GAMES.containsKey(pkg));
    }

    static boolean badFile(String name) {
        // The extension gate runs first, then four matchers in order. The last one keeps CamelCase
        // unsplit with only underscores turned into spaces. Example: "Free_Fire_hack.zip"
        // normalizes to "Free Fire hack zip", which NEW_HACK matches.
        if (!FILE_EXT.contains(ext(name))) return false;
        return xHit(name)
                || CHEAT_FILE.matcher(norm(name)).find()
                || NEW_HACK.matcher(norm(name)).find()
                || CHEAT_FILE.matcher(name.replace('_', ' ')).find();
    }

    static boolean badLabel(String s) {
        // CHEAT_LABEL sees the raw label, and NEW_HACK sees the normalized one. Example:
        // "BrawlStarsCheat" becomes "Brawl Stars Cheat", which matches a title followed by
        // "cheat".
        return xHit(s) || CHEAT_LABEL.matcher(s).find() || NEW_HACK.matcher(norm(s)).find();
    }

    // новые игры рядом с чит-словом, в любом порядке
    private static final Pattern NEW_HACK = Pattern.compile(
            "(" + NEW + ").*" + HACK
            + "|" + HACK + ".*(" + NEW + ")",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
}
