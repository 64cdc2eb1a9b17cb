// Stand-in for MediaPipe's Delegate.
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }
