/*
 * Checks how Prefs keeps the token: it reads back through the keystore provider that Host.phone
 * installs, while the raw entry under "token" in the "hermes_voice" preferences holds something
 * else. It also checks what reset keeps and how a value that cannot be opened is read.
 */
package ai.dorvevan.hermesvoice

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private fun stored() = Host.app.getSharedPreferences("hermes_voice", Context.MODE_PRIVATE)

    @Test fun aSavedTokenReadsBackAndIsNotStoredInPlainText() {
        Host.phone(token = "abc-123-secret")
        assertEquals("abc-123-secret", Prefs(Host.app).token)
        // The raw value must not be blank and must not contain any part of the token.
        val raw = stored().getString("token", "")!!
        assertTrue(raw.isNotBlank())
        assertFalse(raw.contains("abc-123"))
    }

    @Test fun resetClearsTheSettingsButKeepsUrlAndToken() {
        val prefs = Host.phone(token = "keep-me").apply { baseUrl = "http://bridge.test:8646"; speakReplies = false; silenceMs = 900 }
        // reset restores speakReplies to true and silenceMs to 1400, but keeps the URL and the
        // token.
        prefs.reset()
        assertTrue(prefs.speakReplies)
        assertEquals(1400, prefs.silenceMs)
        assertEquals("http://bridge.test:8646", prefs.baseUrl)
        assertEquals("keep-me", prefs.token)
    }

    @Test fun aStoredValueThatCannotBeOpenedIsAMissingToken() {
        Host.phone()
        // A value written straight into the preferences was never sealed by Prefs. Reading it
        // gives "" rather than an error, and the boot receiver then treats the token as missing.
        stored().edit().putString("token", "bm90IHNlYWxlZCBieSB0aGlzIHBob25l").commit()
        assertEquals("", Prefs(Host.app).token)
        BootReceiver().onReceive(Host.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(Host.logged("boot: not starting — the app has no token configured"))
    }
}
