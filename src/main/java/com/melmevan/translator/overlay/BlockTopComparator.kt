package com.melmevan.translator.overlay

import com.melmevan.translator.core.ocr.OcrEngine

/** Sorts blocks top-to-bottom (used internally by the block grouper). */
internal class BlockTopComparator : Comparator<OcrEngine.Block> {
    /**
     * Compares only the top edge; blocks with equal tops compare as equal.
     */
    override fun compare(x: OcrEngine.Block, y: OcrEngine.Block) =
        compareValues(x.box.top, y.box.top)
}
