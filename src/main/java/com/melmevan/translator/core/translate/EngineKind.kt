package com.melmevan.translator.core.translate

/** Which engine produced a translation, with its display label. */
enum class EngineKind(val label: String) {
    /**
     * NONE displays a dash rather than an engine name.
     */
    NANO("Gemini Nano"), GEMMA("Gemma"), MLKIT("ML Kit"), CLOUD("Cloud"), NONE("—"),
}
