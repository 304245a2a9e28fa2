// Stand-in for ML Kit's recognized Text: the whole text and its blocks with their pixel boxes.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?)
}
