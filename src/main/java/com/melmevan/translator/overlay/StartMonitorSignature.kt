/*
 * Forwards the bitmap to signature and returns its nullable result unchanged.
 */
package com.melmevan.translator.overlay

import android.graphics.Bitmap

internal suspend fun FloatService.startMonitorSignature(bmp: Bitmap): IntArray? = signature(bmp)
