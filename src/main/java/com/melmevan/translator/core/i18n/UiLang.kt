package com.melmevan.translator.core.i18n

/** The languages the app's own texts come in. */
enum class UiLang {
    EN, TH;

    companion object {
        /** The UI follows the target language: Thai for "th", English for every other code. */
        fun fromCode(code: String?) = if (code == "th") TH else EN
    }
}
