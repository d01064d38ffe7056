/*
 * Tests the rules beneath the app's flows directly, without launching the activity. It covers URL
 * and PIN validation in KioskConfig, CornerTapDetector's counting and corner bounds,
 * KioskWebViewClient's host check, and UpdateManager's manifest parsing and version comparison.
 * Robolectric supplies Android classes such as WebView.
 */
package com.belmevex.kiosk

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on, each through the first commit's own code. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun urlAndPinRules() {
        // URLs are trimmed and must have http or https plus a host; blank, null and schemeless
        // values fail.
        assertTrue(KioskConfig.isValidUrl(" https://portal.example/kiosk "))
        assertTrue(KioskConfig.isValidUrl("http://portal.example"))
        listOf(null, " ", "ftp://portal.example", "portal.example").forEach {
            assertFalse(it, KioskConfig.isValidUrl(it))
        }
        // A PIN is four to six digits with no spaces, and a match needs two equal, non-empty
        // values.
        assertTrue(KioskConfig.isValidPin("1234"))
        assertTrue(KioskConfig.isValidPin("123456"))
        listOf(null, "123", "1234567", "12a4", " 1234").forEach {
            assertFalse("$it", KioskConfig.isValidPin(it))
        }
        assertTrue(KioskConfig.isPinMatch("1234", "1234"))
        assertFalse(KioskConfig.isPinMatch("1234", "4321"))
        assertFalse(KioskConfig.isPinMatch(null, "1234"))
        assertFalse(KioskConfig.isPinMatch("", ""))
    }

    @Test
    fun cornerTapsCompleteOnlyInsideTheWindow() {
        val detector = CornerTapDetector()
        // Taps at 0 to 500 ms make six, so none fires; the seventh at 600 does, and counting then
        // restarts.
        assertFalse((0L until 6L).any { detector.registerTap(it * 100) })
        assertTrue(detector.registerTap(600))
        // A fresh count after a hit: the next tap alone does not fire again.
        assertFalse(detector.registerTap(700))

        val slow = CornerTapDetector()
        // At 600 ms apart no seven taps fit the default window, so ten taps never fire.
        assertFalse((0L until 10L).any { slow.registerTap(it * 600) })

        // A tap exactly windowMs old still counts; one more millisecond drops it.
        val edge = CornerTapDetector(requiredTaps = 2, windowMs = 3000)
        // || only registers the second tap if the first did not fire, which with two required taps
        // it never does.
        assertTrue(edge.registerTap(0) || edge.registerTap(3000))
        val past = CornerTapDetector(requiredTaps = 2, windowMs = 3000)
        assertFalse(past.registerTap(0) || past.registerTap(3001))
    }

    @Test
    fun cornerBoundsAreInclusive() {
        // The zone is the closed square from 0 to zonePx on both axes; negative or fractional
        // overshoot falls outside.
        assertTrue(CornerTapDetector.isInTopLeftCorner(0f, 0f, 100))
        assertTrue(CornerTapDetector.isInTopLeftCorner(100f, 100f, 100))
        assertFalse(CornerTapDetector.isInTopLeftCorner(100.5f, 10f, 100))
        assertFalse(CornerTapDetector.isInTopLeftCorner(10f, 101f, 100))
        assertFalse(CornerTapDetector.isInTopLeftCorner(-1f, 10f, 100))
    }

    @Test
    fun navigationStaysOnTheAllowedHost() {
        val view = WebView(RuntimeEnvironment.getApplication())
        val client = KioskWebViewClient("portal.example", {}, {}, {})
        fun blocked(url: String) = client.shouldOverrideUrlLoading(view, request(url))
        // Hosts match case-insensitively and include subdomains, but not names that only share a
        // prefix or suffix. Non-web schemes pass, an http URL without a host is blocked, and a
        // null host allows anything.
        assertFalse(blocked("https://portal.example/page"))
        assertFalse(blocked("http://APP.Portal.Example/x"))
        assertTrue(blocked("https://evil-portal.example/"))
        assertTrue(blocked("https://portal.example.net/"))
        assertFalse(blocked("tel:+15550100"))
        assertTrue(blocked("http:///no-host"))
        val open = KioskWebViewClient(null, {}, {}, {})
        assertFalse(open.shouldOverrideUrlLoading(view, request("https://anywhere.example/")))
    }

    @Test
    fun updateManifestParsing() {
        // A blank notes value becomes null.
        val info = UpdateManager.parseManifest(
            """{"versionCode": 12, "versionName": "1.4.0", "apkUrl": "https://u.example/a.apk", "notes": " "}""")!!
        assertEquals(UpdateManager.UpdateInfo(12, "1.4.0", "https://u.example/a.apk", null), info)
        // Without versionName, the version code is used as text.
        assertEquals("3", UpdateManager.parseManifest("""{"versionCode": 3, "apkUrl": "http://u.example/a"}""")?.versionName)
        // Rejected: no versionCode, a negative one, an apkUrl that is not http or https, and text
        // that is not JSON.
        listOf(
            """{"apkUrl": "https://u.example/a.apk"}""",
            """{"versionCode": -1, "apkUrl": "https://u.example/a.apk"}""",
            """{"versionCode": 2, "apkUrl": "file:///sdcard/a.apk"}""",
            "not json",
        ).forEach { assertNull(it, UpdateManager.parseManifest(it)) }
        // Only a strictly higher code counts as newer.
        assertTrue(UpdateManager.isNewer(2, 1))
        assertFalse(UpdateManager.isNewer(1, 1))
    }
}
