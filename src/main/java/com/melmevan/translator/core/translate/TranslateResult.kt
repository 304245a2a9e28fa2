package com.melmevan.translator.core.translate

/**
 * One translated caption plus the engine that produced it.
 */
data class TranslateResult(val text: String, val engine: EngineKind)
