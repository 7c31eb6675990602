/*
 * Unit tests of SettingsTriggers and SelectHold, the pure logic behind the settings menu's
 * installer gestures, using millisecond timestamps passed in by the test.
 */
package ai.tornenix.player

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ways an installer opens the settings menu: keys, corner taps, a long press, a held OK. */
class SettingsTriggersTest {
    @Test
    fun keys() {
        // MENU and SETTINGS count whatever the flags are; S counts only with the first two flags
        // set and the third clear.
        assertTrue(SettingsTriggers.isKey(KeyEvent.KEYCODE_MENU, false, false, false))
        assertTrue(SettingsTriggers.isKey(KeyEvent.KEYCODE_SETTINGS, false, false, false))
        assertTrue(SettingsTriggers.isKey(KeyEvent.KEYCODE_S, true, true, false))
        assertFalse(SettingsTriggers.isKey(KeyEvent.KEYCODE_S, true, true, true))
        assertFalse(SettingsTriggers.isKey(KeyEvent.KEYCODE_S, true, false, false))
    }

    @Test
    fun cornerTaps() {
        // 1920x1080 at density 2: the corner is 108 px.
        assertTrue(SettingsTriggers.inCorner(108f, 100f, 1920, 1080, 2f))
        assertFalse(SettingsTriggers.inCorner(109f, 100f, 1920, 1080, 2f))

        val t = SettingsTriggers()
        // Five taps 700 ms apart span 2,800 ms, under 3 s, so only the fifth returns true.
        assertEquals(listOf(false, false, false, false, true), (0L..4L).map { t.tap(true, it * 700) })
        // Five taps spanning exactly 3 s are too slow; a tap outside starts the count again.
        assertEquals(listOf(false, false, false, false, false), (0L..4L).map { t.tap(true, 10_000 + it * 750) })
        // A tap outside the corner at 13,100 resets the count, so the tap after it is a first tap.
        t.tap(false, 13_100)
        assertFalse(t.tap(true, 13_200))
    }

    @Test
    fun longPress() {
        val t = SettingsTriggers()
        t.press(500f, 500f, 0)
        // A move of 5 px on each axis stays within the slop of 8.
        t.move(505f, 505f, 8f)
        assertFalse(t.held(1_999))
        // 2,000 ms after the press it counts as held, so the threshold is inclusive.
        assertTrue(t.held(2_000))
        assertFalse("once per press", t.held(3_000))
        t.press(500f, 500f, 5_000)
        // A move of 20 px exceeds the slop of 8 and cancels this press.
        t.move(520f, 500f, 8f)
        assertFalse("moved past the slop", t.held(7_000))
    }

    @Test
    fun heldSelect() {
        val s = SelectHold()
        // The first key down returns false, so the page still gets it, but it arms the hold.
        assertFalse(s.key(first = true, up = false, settingsOpen = false, at = 0))
        // At 2,000 ms after that key down the hold fires.
        assertTrue(s.held(2_000))
        // The rest of that press is the menu's, the next press the page's again.
        assertTrue(s.key(first = false, up = true, settingsOpen = true, at = 2_100))
        assertFalse(s.key(first = true, up = false, settingsOpen = true, at = 3_000))
        assertFalse("not armed while the menu shows", s.held(6_000))
    }
}
