package ai.tornenix.player.sensing

import android.content.res.AssetManager
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Where the two small models live, and the SHA-256 digests the asset files must
 * match before they are handed out.
 */
object SensingModels {
    const val PEOPLE = "sensing/people.tflite"
    const val FACES = "sensing/faces.tflite"

    val SHA256 = mapOf(
        PEOPLE to "4fd8548fa9020ee3b4d37561e6009d8f0e5ae7ff6a6eef815a00104b3fc86971",
        FACES to "0bf7111db2f28204c5cbf079b7ccc436f390c69bc27a8dbb0819a7d24cd17f04",
    )

    /** The asset, verified and copied into a direct ByteBuffer in native order. */
    fun load(assets: AssetManager, name: String): ByteBuffer {
        // Only names listed in SHA256 can be loaded; any other name throws before the asset is
        // opened.
        val expected = SHA256[name] ?: throw IllegalArgumentException("$name is not a sensing model")
        val bytes = assets.open(name).use(InputStream::readBytes)
        // Lowercase two-digit hex per byte gives 64 characters, the same form as the stored
        // digests, so the strings compare equal.
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        check(actual == expected) {
            "$name is not the model this app was built with: its SHA-256 is $actual, not $expected"
        }
        // The buffer is rewound so a reader starts at position 0 rather than at the end left by
        // put.
        return ByteBuffer
            .allocateDirect(bytes.size)
            .order(ByteOrder.nativeOrder())
            .put(bytes)
            .apply { rewind() }
    }
}
