/*
 * Three-way zoom direction, including a value for no change.
 */
package com.melbelio.app.gesture

enum class ZoomDirection { IN, OUT, STEADY }
