/*
 * Tests Rules' matchers on names, folders and config lines, then loads a rule set through
 * Attest.apply and checks packages, words, config words and file matches against it.
 */
package org.pelbevo.reycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The matchers that the checks rest on, and the rule JSON as Attest.apply loads it. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * Wraps a string as a Rules.Source that opens a fresh UTF-8 stream on each call.
   */
  private static Rules.Source bytes(String s) {
    return () -> new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  @Test public void namesLabelsAndFolders() {
    // Camel-case boundaries and the separators _, - and . become spaces, while z3lib stays whole.
    assertEquals("Lua Restore 88 z3lib ru apk", Rules.norm("LuaRestore_88-z3lib_ru.apk"));
    assertTrue(Rules.badLabel("BrawlStarsCheat"));
    assertFalse(Rules.badLabel("Brawl Stars"));
    assertTrue(Rules.badFile("Free_Fire_hack.zip"));
    // The extension matters: the same name ending in .mp4 is not bad.
    assertFalse(Rules.badFile("Free_Fire_hack.mp4"));
    assertTrue(Rules.isPrivateDir("Telegram Images"));
    assertFalse(Rules.isPrivateDir("Telegram Documents"));
    assertTrue(Rules.telegramSkip("Telegram/Telegram Documents", "x.jpg"));
    assertFalse(Rules.telegramSkip("Telegram/Telegram Documents", "x.apk"));
    assertEquals("aim_bot = true", Rules.badCfg("aim_bot = true", false));
    assertNull(Rules.badCfg("aim_bot = false", false));
    assertNull(Rules.badCfg("[UserCustom DeviceProfile]", false));
    // The second argument decides whether the section header is reported.
    assertEquals("[UserCustom DeviceProfile]", Rules.badCfg("[UserCustom DeviceProfile]", true));
  }

  @Test public void loadedRules() {
    Attest.apply("{\"pkg\":[\"com.evil.tool\",\"com.tencent.ig\"],\"word\":[\"Zenith-Tool\",\"ESP\"],"
        + "\"cfg\":[\"godmode\"],\"file\":[{\"s\":3,\"h\":\"ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad\"},"
        + "{\"s\":30000000,\"e\":\"apk\"}],\"fh\":\"4:88d4266fd4e6;x:123456789012;5:short\"}");
    // Package matching ignores case; the second listed name is still not reported, so being listed
    // alone does not make a package bad.
    assertTrue(Rules.cheatPkg("Com.Evil.Tool"));
    assertFalse(Rules.cheatPkg("com.tencent.ig"));
    // Hyphens and spaces in a rule word do not matter, and badCfg returns the rule word here
    // rather than the line.
    assertTrue(Rules.badLabel("ZenithTool Pro"));
    assertEquals("godmode", Rules.badCfg("GodMode=1", false));
    assertTrue(Rules.knownFile(3, "a", bytes("abc")));
    // Different content, or content longer than the given size, gives no match.
    assertFalse(Rules.knownFile(3, "a", bytes("abd")));
    assertFalse(Rules.knownFile(3, "a", bytes("abcd")));
    assertTrue(Rules.knownFile(4, "a", bytes("abcd")));
    // The size and extension entry matches even though opening this source would throw.
    assertTrue(Rules.knownFile(30000000, "apk", () -> { throw new java.io.IOException(); }));
    // Text that is not JSON leaves the rules loaded before in place.
    Attest.apply("not json");
    assertTrue(Rules.cheatPkg("com.evil.tool"));
  }
}
