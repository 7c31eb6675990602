package ai.tornenix.player

import ai.tornenix.shell.ShellConfig
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The active configuration: the build's defaults, each provisioned override merged over
 * them key by key, then the platform's own defaults filled in where nothing set them.
 * `tls` paths that arrive relative are resolved against the override's directory.
 *
 *  - **missing** — why the configuration could not be read;
 *  - **ready** — the configuration in force, plus the sources it was given.
 */
object DeviceConfig {
    /** A provisioned configuration: its text, and the directory it came from. */
    data class Override(val text: String, val dir: File)

    sealed interface Loaded {
        data class Ready(val config: ShellConfig, val sources: List<String>) : Loaded
        data class Missing(val reason: String) : Loaded
    }

    private val json = Json { ignoreUnknownKeys = true }

    fun resolve(
        defaults: String?,
        overrides: List<Override>,
        filesDir: File,
        sources: List<String> = emptyList(),
        /** The device class, when known — yielding to anything the configuration already sets. */
        deviceType: String? = null,
    ): Loaded {
        // No defaults means starting from an empty object; unparseable defaults end the load as
        // Missing.
        val defaultsObject = when {
            defaults == null -> JsonObject(emptyMap())
            else -> parse(defaults)
                ?: return Loaded.Missing("The build's default configuration does not read as JSON.")
        }
        // Later overrides merge over earlier ones — the order of the list is the precedence.
        val merged = overrides.fold(defaultsObject) { objectAcc, provisioned ->
            val parsed = parse(provisioned.text)
                ?: return Loaded.Missing("${File(provisioned.dir, "device.json")} does not read as JSON.")
            // Paths are made absolute before merging, so each relative tls path resolves against
            // the directory of the override that set it.
            merge(objectAcc, withAbsolutePaths(parsed, provisioned.dir))
        }
        val withPlatformDefaults = JsonObject(
            merged.toMutableMap().apply {
                // Filled only when the top-level key is absent: an identity object without a dir
                // gets no dir from here.
                putIfAbsent("identity", JsonObject(mapOf("dir" to JsonPrimitive(File(filesDir, "identity").path))))
                putIfAbsent("contentDir", JsonPrimitive(File(filesDir, "content").path))
                deviceType?.let { putIfAbsent("deviceType", JsonPrimitive(it)) }
            },
        )
        return try {
            // Round-tripped through text so ShellConfig.parse does the validation; only the first
            // line of its message is kept.
            Loaded.Ready(ShellConfig.parse(withPlatformDefaults.toString()), sources)
        } catch (e: Exception) {
            Loaded.Missing(e.message?.substringBefore('\n') ?: "The configuration is incomplete.")
        }
    }

    private fun parse(text: String): JsonObject? =
        runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()

    /** Objects meet and merge; everything else in `over` replaces what `base` held. */
    fun merge(base: JsonObject, over: JsonObject): JsonObject {
        val out = base.toMutableMap()
        for ((k, v) in over) {
            val existing = out[k]
            // Example: base {a:{x:1,y:2}} over {a:{y:3},b:[1]} gives {a:{x:1,y:3},b:[1]}; arrays
            // and primitives replace, never combine.
            out[k] = if (existing is JsonObject && v is JsonObject) merge(existing, v) else v
        }
        return JsonObject(out)
    }

    /** A provisioned `tls` block travels with what it points at: relative path →
     *  the dir it came with. An absolute path stands on its own. */
    private fun withAbsolutePaths(obj: JsonObject, dir: File): JsonObject {
        val tls = obj["tls"] as? JsonObject ?: return obj
        val adjusted = tls.mapValues { (k, v) ->
            if (k in setOf("caFile", "certFile", "keyFile") && v is JsonPrimitive && v.isString && !File(v.content).isAbsolute)
                // Example: caFile "ca.pem" from dir /data/p becomes /data/p/ca.pem; non-string
                // values and other keys pass through unchanged.
                JsonPrimitive(File(dir, v.content).path)
            else v
        }
        return JsonObject(obj + ("tls" to JsonObject(adjusted)))
    }
}
