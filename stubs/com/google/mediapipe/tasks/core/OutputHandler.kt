// Stand-in for MediaPipe's OutputHandler listener types.
package com.google.mediapipe.tasks.core

object OutputHandler {
    fun interface ResultListener<OutputT, InputT> {
        fun run(result: OutputT, input: InputT)
    }
}

fun interface ErrorListener {
    fun onError(error: RuntimeException)
}
