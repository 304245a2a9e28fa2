package com.melmevan.translator.core.translate

/**
 * Translation styles. [BASIC] is the default General style.
 */
enum class Style(
    val id: String,
    val label: String,        // short Thai label
    val locked: Boolean,      // whether the style is restricted
    val promptHint: String,   // prompt hint text for this style
) {
    /**
     * fromId compares against the lowercased, trimmed input, so an id holding uppercase or
     * surrounding spaces could never be matched.
     */
    GENERAL(
        "general", "ทั่วไป", locked = false,
        promptHint = "แปลตรงตัว เข้าใจง่าย เป็นธรรมชาติ",
    ),
    WUXIA(
        "wuxia", "จอมยุทธ", locked = true,
        promptHint = "สำนวนกำลังภายใน/จอมยุทธ ใช้ ข้า/เจ้า โทนยุทธภพ",
    ),
    HISTORICAL(
        "historical", "ย้อนยุค", locked = true,
        promptHint = "สำนวนละครย้อนยุค/ราชสำนัก ใช้ ข้า/เจ้า",
    ),
    THAI_PERIOD(
        "thai_period", "ไทยย้อนยุค", locked = true,
        promptHint = "สำนวนละครไทยย้อนยุค อ่านง่าย ไม่ราชาศัพท์จัด",
    ),
    AI_ADAPTIVE(
        "ai_adaptive", "ตามใจ AI", locked = true,
        promptHint = "ให้ AI เลือกโทนให้เข้ากับเนื้อหา",
    );

    companion object {
        /** The default style (General). */
        val BASIC = GENERAL

        /**
         * Null, blank or unknown ids yield GENERAL; " Wuxia " gives WUXIA.
         */
        fun fromId(id: String?) = when (val key = id?.lowercase()?.trim()) {
            "retro" -> HISTORICAL   // "retro" is an alias for HISTORICAL
            else -> entries.firstOrNull { it.id == key } ?: GENERAL
        }

        /** Every style. */
        fun all() = entries.toList()
    }
}
