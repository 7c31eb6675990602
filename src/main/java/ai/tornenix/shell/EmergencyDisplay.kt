/*
 * Turns the display on while a takeover message is shown and back to standby once none is, acting
 * only when that state changes. Each update call collects the ids of takeover messages and checks
 * whether any shown id is among them. covering keeps the last result, and turnedOn records whether
 * this class woke the display, so only a wake it caused is undone.
 */
package ai.tornenix.shell

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Turns the display on while a shown message has takeover presentation, and
 * back to standby afterwards, but only if this turned it on.
 */
class EmergencyDisplay(private val display: Display, private val log: (String) -> Unit) {
    private var covering = false
    private var turnedOn = false

    fun update(shown: List<String>, messages: List<JsonObject>) {
        val emergency = messages.filter { (it["presentation"] as? JsonPrimitive)?.contentOrNull == "takeover" }
            .mapNotNull { (it["id"] as? JsonPrimitive)?.contentOrNull }.toSet()
        val active = shown.any { it in emergency }
        // Calls with an unchanged state return here, so a manual power change made in between is
        // not overridden.
        if (active == covering) return
        covering = active
        if (!display.canSetPower) return
        try {
            // A display that is already on is left alone and turnedOn stays false, so it is not
            // put back to standby later.
            if (active && display.get().power == "standby") {
                display.set("on", null)
                turnedOn = true
            } else if (!active && turnedOn) {
                turnedOn = false
                if (display.get().power == "on") display.set("standby", null)
            }
        } catch (t: Throwable) {
            log("the display could not be turned ${if (active) "on" else "back to standby"} for an emergency message: ${t.message}")
        }
    }
}
