package ai.tornenix.shell

import java.io.File

/**
 * Source of numeric [Sample]s.
 */
interface Samplers {
    /** One numeric sample. */
    fun sample(contentDir: File): Sample
}
