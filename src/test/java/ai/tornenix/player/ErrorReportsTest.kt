/*
 * Reports one exception through AndroidPlatform.reportError and reads back the single event file
 * written under files/errors. It then checks its type, mechanism and shell version tag, and that
 * the outbox lists the same text as pending.
 */
package ai.tornenix.player

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The player's own errors: Sentry, started with the application, writes them into files/errors and sends nothing. */
@RunWith(RobolectricTestRunner::class)
class ErrorReportsTest {
    @Test
    fun handledReportGoesToTheOutbox() {
        val app = RuntimeEnvironment.getApplication()
        val platform = AndroidPlatform(app, app.filesDir)
        // reportError answers true when the report was kept.
        assertTrue(platform.reportError(IllegalStateException("the page hung"), "page-watch"))
        // state.json sits beside the reports and is skipped; single() requires exactly one report
        // file.
        val kept = File(app.filesDir, "errors").listFiles { f -> f.name != "state.json" }!!.single().readText()
        // The file follows Sentry's envelope layout: an envelope header line, an item header line,
        // then the event itself as the third line.
        val event = Json.parseToJsonElement(kept.lines()[2]).jsonObject
        val exception = event["exception"]!!.jsonObject["values"]!!.jsonArray.single().jsonObject
        assertEquals("IllegalStateException", exception["type"]?.jsonPrimitive?.content)
        // The tag passed to reportError becomes the exception's mechanism type.
        assertEquals("page-watch", exception["mechanism"]!!.jsonObject["type"]?.jsonPrimitive?.content)
        assertEquals("0.1.164", event["tags"]!!.jsonObject["shellVersion"]?.jsonPrimitive?.content)
        // pending holds the file contents, not file paths.
        assertEquals(listOf(kept), platform.errors!!.pending)
        platform.close()
    }
}
