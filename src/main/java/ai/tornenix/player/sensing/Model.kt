package ai.tornenix.player.sensing

/**
 * One detector model: a flat input in, its named outputs out.
 */
interface Model {
    /**
     * Callers read outputs by name, or take the only one when a model has a single output.
     */
    fun run(input: FloatArray): Map<String, FloatArray>
}
