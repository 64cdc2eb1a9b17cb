// Stand-in for MediaPipe's BaseOptions: the delegate and model asset a task is created with. No
// model is loaded here.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(
    val delegate: Delegate,
    val modelAssetPath: String?,
) {
    class Builder internal constructor() {
        private var delegate = Delegate.CPU
        private var modelAssetPath: String? = null

        fun setDelegate(delegate: Delegate) = apply { this.delegate = delegate }

        fun setModelAssetPath(path: String) = apply { modelAssetPath = path }

        /**
         * Builds without a model source, which MediaPipe's build() rejects.
         */
        fun build() = BaseOptions(delegate, modelAssetPath)
    }

    companion object {
        fun builder() = Builder()
    }
}
