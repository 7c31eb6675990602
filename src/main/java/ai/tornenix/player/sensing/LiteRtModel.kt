package ai.tornenix.player.sensing

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter

/**
 * A TFLite model behind [Model], run on one signature, its input and output names and sizes taken from
 * the signature itself. Input and output buffers are allocated once from the signature's own tensors and
 * reused across frames.
 */
class LiteRtModel(model: ByteBuffer, threads: Int = 2) : Model, AutoCloseable {
    private val interpreter = Interpreter(model, Interpreter.Options().setNumThreads(threads))
    /**
     * single() throws unless the signature has exactly one input.
     */
    private val input: String = interpreter.getSignatureInputs(SIGNATURE).single()
    /**
     * The buffers are direct and in native byte order, as the interpreter reads and writes them in
     * place.
     */
    private val inBuffer: ByteBuffer = ByteBuffer.allocateDirect(
        interpreter.getInputTensorFromSignature(input, SIGNATURE).numBytes()
    ).order(ByteOrder.nativeOrder())
    private val outBuffers: Map<String, ByteBuffer> = interpreter.getSignatureOutputs(SIGNATURE).associateWith {
        ByteBuffer.allocateDirect(interpreter.getOutputTensorFromSignature(it, SIGNATURE).numBytes()).order(ByteOrder.nativeOrder())
    }

    override fun run(input: FloatArray): Map<String, FloatArray> {
        inBuffer.rewind()
        inBuffer.asFloatBuffer().put(input)
        for (buffer in outBuffers.values) buffer.rewind()
        interpreter.runSignature(mapOf(this.input to inBuffer), outBuffers, SIGNATURE)
        // The results are copied into fresh arrays, so they survive the next run, which overwrites
        // these buffers.
        return outBuffers.mapValues { (_, buffer) ->
            buffer.rewind()
            // Each float is four bytes, so a 400-byte tensor yields 100 floats.
            FloatArray(buffer.capacity() / 4).also { floats -> buffer.asFloatBuffer().get(floats) }
        }
    }

    override fun close() = interpreter.close()

    private companion object {
        /** The signature the model is run on. */
        const val SIGNATURE = "serving_default"
    }
}
