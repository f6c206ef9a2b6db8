/*
 * Builds and sends the device report for a rent code, and keeps the rule set that checks use.
 * submit asks the server for a nonce and builds a JSON payload from the caller's answers plus
 * environment facts: VPN transport, age of the oldest filtered install, and apps that are new
 * since the snapshot taken by remember. It hashes nonce and payload together and uses that hash as
 * the attestation challenge for a one-off Keystore key, whose certificate chain is sent alongside.
 * rules downloads the rule JSON, caches it in the "rules" preferences and passes it to apply,
 * which loads it into Rules; Deep.scan reads the same cached string. env reports new apps only
 * after remember has stored a snapshot.
 */
package org.pelbevo.reycheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Attest {

    /**
     * Generates a P-256 signing key under the alias ray-attest with the given challenge and
     * returns its certificate chain as unwrapped Base64 strings, in the order the keystore returns
     * them. The entry is deleted afterwards, so each call makes a new key. Any Exception or Error
     * yields an empty array instead of failing the submission.
     */
    private static JSONArray chain(byte[] challenge) {
        JSONArray out = new JSONArray();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            kpg.initialize(new KeyGenParameterSpec.Builder("ray-attest",
                    KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge)
                    .build());
            kpg.generateKeyPair();
            Certificate[] certs = ks.getCertificateChain("ray-attest");
            // A null chain leaves the array empty, but the entry is still deleted.
            if (certs != null) {
                for (Certificate c : certs) {
                    out.put(Base64.encodeToString(c.getEncoded(), Base64.NO_WRAP));
                }
            }
            ks.deleteEntry("ray-attest");
            return out;
        } catch (Exception | Error ignored) {
            return new JSONArray();
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the prefixed ANDROID_ID, so the payload carries a
     * derived identifier rather than the raw ID.
     */
    static String device(Context ctx) throws Exception {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringBuilder h = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(("ray-checker:" + id).getBytes(StandardCharsets.UTF_8))) {
            // %02x keeps each byte's leading zero (0x0a becomes "0a"), so the result is always 64
            // characters.
            h.append(String.format("%02x", b));
        }
        return h.toString();
    }

    /**
     * vpn is true when the active network has a VPN transport. ageH is the number of hours since
     * the earliest firstInstallTime among filtered packages, or -1 when none was seen. newApps and
     * newSide appear only once a snapshot exists.
     */
    private static JSONObject env(Context ctx) throws JSONException {
        boolean vpn = false;
        // Long.MAX_VALUE marks that no package was seen, which later turns into ageH -1.
        long oldest = Long.MAX_VALUE;
        // A RuntimeException from the connectivity or package service leaves vpn false and oldest
        // at its current value, and the report is still built.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            vpn = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            for (PackageInfo pi : ctx.getPackageManager().getInstalledPackages(0)) {
                // Skips entries with no applicationInfo or with FLAG_SYSTEM set, the same filter
                // that apps uses.
                if (pi.applicationInfo == null || (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }
                oldest = Math.min(oldest, pi.firstInstallTime);
            }
        } catch (RuntimeException ignored) {
        }
        JSONObject env = new JSONObject();
        Set<String> known = ctx.getSharedPreferences("snap", Context.MODE_PRIVATE).getStringSet("apps", null);
        if (known != null) {
            int newApps = 0;
            int newSide = 0;
            for (String pkg : apps(ctx)) {
                if (known.contains(pkg)) {
                    continue;
                }
                newApps++;
                String src = null;
                try {
                    src = ctx.getPackageManager().getInstallerPackageName(pkg);
                } catch (RuntimeException ignored) {
                }
                // String.valueOf turns a null installer into "null", so an app with no recorded
                // installer is counted in newSide unless that text is in Rules.STORES.
                if (!Rules.STORES.contains(String.valueOf(src))) {
                    newSide++;
                }
            }
            env.put("newApps", newApps).put("newSide", newSide);
        }
        // Example: an oldest install 50 h 20 min ago gives ageH 50, because integer division by
        // 3,600,000 ms drops the partial hour. An install time later than the clock is clamped to
        // 0.
        return env.put("vpn", vpn).put("ageH", oldest == Long.MAX_VALUE
                ? -1 : Math.max(0, (System.currentTimeMillis() - oldest) / 3_600_000));
    }

    /**
     * Returns the names of the filtered packages, used both as the remembered snapshot and for the
     * new-app comparison in env.
     */
    private static Set<String> apps(Context ctx) {
        Set<String> set = new java.util.HashSet<>();
        for (PackageInfo pi : ctx.getPackageManager().getInstalledPackages(0)) {
            if (pi.applicationInfo == null || (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            set.add(pi.packageName);
        }
        return set;
    }

    /**
     * Stores the current package set as the baseline that env compares against. A failure is
     * swallowed and leaves any earlier snapshot in place.
     */
    static void remember(Context ctx) {
        try {
            ctx.getSharedPreferences("snap", Context.MODE_PRIVATE).edit().putStringSet("apps", apps(ctx)).apply();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Makes two requests. A challenge response without ok=true is returned unchanged; otherwise
     * the submit request carries rentCode, nonce, payload and the attestation chain. Any
     * exception, including answers that are not a JSON object, becomes the Scanner.skip result.
     */
    static JSONObject submit(Context ctx, String rentCode, String answers) {
        try {
            JSONObject ch = MainActivity.post("api/challenge",
                    new JSONObject().put("rentCode", rentCode).toString());
            if (!ch.optBoolean("ok")) {
                return ch;
            }
            String nonce = ch.getString("nonce");
            // If answers already has game, env, zone or dev keys, the values put here overwrite
            // them.
            String payload = new JSONObject(answers)
                    .put("game", Zone.title(ctx))
                    .put("env", env(ctx))
                    .put("zone", Zone.supported(ctx))
                    .put("dev", device(ctx))
                    .toString();
            // The challenge ties the attestation certificate to this exact nonce and payload text,
            // joined by a newline, so the payload sent must be the same string that was hashed.
            byte[] ph = MessageDigest.getInstance("SHA-256").digest(
                    (nonce + "\n" + payload).getBytes(StandardCharsets.UTF_8));
            return MainActivity.post("api/submit", new JSONObject()
                    .put("rentCode", rentCode).put("nonce", nonce).put("payload", payload)
                    .put("att", chain(ph)).toString());
        } catch (Exception e) {
            return Scanner.skip("ошибка отправки отчёта");
        }
    }

    /**
     * Tries a fresh download and caches it only if it parses. On any failure it falls back to the
     * cached copy or "{}", then applies whichever text was kept.
     */
    static void rules(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("rules", Context.MODE_PRIVATE);
        String json = sp.getString("json", "{}");
        try {
            json = new String(MainActivity.get("api/rules?c=1", 6_000_000), StandardCharsets.UTF_8);
            // Parsing here only validates: invalid text throws before it can replace the cached
            // copy.
            new JSONObject(json);
            sp.edit().putString("json", json).apply();
        } catch (Exception e) {
            // The cache is read again because json may already hold the rejected download.
            json = sp.getString("json", "{}");
        }
        apply(json);
    }

    /**
     * Passes the pkg, word and cfg lists to Rules.extra, then groups match keys by their numeric s
     * value for Rules.files. Text that is not valid JSON throws before either call, so Rules is
     * left unchanged.
     */
    static void apply(String json) {
        try {
            JSONObject j = new JSONObject(json);
            Rules.extra(list(j, "pkg"), list(j, "word"), list(j, "cfg"));
            java.util.Map<Long, Set<String>> files = new java.util.HashMap<>();
            JSONArray fs = j.optJSONArray("file");
            for (int i = 0; fs != null && i < fs.length(); i++) {
                JSONObject f = fs.optJSONObject(i);
                if (f == null) {
                    continue;
                }
                // An entry without s goes under 0, because optLong defaults to 0.
                Set<String> hs = files.get(f.optLong("s"));
                if (hs == null) {
                    files.put(f.optLong("s"), hs = new java.util.HashSet<>());
                }
                // An entry with e is stored as "*" plus e; otherwise its h text is stored, and a
                // missing h adds an empty string.
                hs.add(f.has("e") ? "*" + f.optString("e") : f.optString("h"));
            }
            // fh holds semicolon-separated number:value pairs; for example "1024:abcdef123456"
            // adds "~abcdef123456" under 1024.
            for (String part : j.optString("fh", "").split(";")) {
                int c = part.indexOf(':');
                // c < 1 rejects a missing colon (-1) and an empty number (0); the value after the
                // colon must be exactly 12 characters.
                if (c < 1 || part.length() - c - 1 != 12) {
                    continue;
                }
                try {
                    // A non-numeric prefix throws NumberFormatException, and only that part is
                    // dropped.
                    long s = Long.parseLong(part.substring(0, c));
                    Set<String> hs = files.get(s);
                    if (hs == null) {
                        files.put(s, hs = new java.util.HashSet<>());
                    }
                    hs.add("~" + part.substring(c + 1));
                } catch (NumberFormatException ignored) {
                }
            }
            Rules.files(files);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Returns the strings under key that are at least five characters long; a missing key gives an
     * empty list.
     */
    private static List<String> list(JSONObject j, String key) {
        List<String> out = new java.util.ArrayList<>();
        JSONArray a = j.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optString(i).length() >= 5) {
                out.add(a.optString(i));
            }
        }
        return out;
    }
}
