package com.pelmelio.lfm2.native_

/**
 * JNI bridge to the native llama-jni library.
 * Declares native methods for model loading, text generation, and cancellation.
 */
object LlamaJNI {

    /**
     * Runs once, on first access to LlamaJNI, so the library is loaded before any external call
     * below.
     */
    init {
        // If the library cannot be found, this throws UnsatisfiedLinkError and LlamaJNI stays
        // unusable for the rest of the process.
        System.loadLibrary("llama-jni")
    }

    /**
     * Loads a model from the specified file path.
     *
     * @param path Path to the model file
     * @param useMmap Whether the model file is memory-mapped
     * @return Native handle to the loaded model
     */
    external fun loadModel(path: String, useMmap: Boolean): Long

    /**
     * Generates text using the loaded model.
     *
     * @param modelHandle Native handle from loadModel()
     * @param prompt Prompt text
     * @param config Generation configuration string
     * @param callback Callback invoked with generated text
     * @return Generated response text
     */
    external fun generate(
        modelHandle: Long,
        prompt: String,
        config: String,
        callback: (String) -> Unit
    ): String

    /**
     * Cancels ongoing text generation.
     */
    external fun cancelGeneration(modelHandle: Long)

    /**
     * Sets the context length for the loaded model.
     */
    external fun setContextLength(modelHandle: Long, contextLength: Int)

    /**
     * Unloads the model and frees native resources.
     */
    external fun unloadModel(modelHandle: Long)

    /**
     * Tokenizes text using the loaded model and returns token ids.
     */
    external fun tokenize(modelHandle: Long, text: String): IntArray

    /**
     * Decodes token ids into text using the loaded model.
     */
    external fun decode(modelHandle: Long, tokenIds: IntArray): String
}
