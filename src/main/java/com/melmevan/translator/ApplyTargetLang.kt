package com.melmevan.translator

// Persists the chosen target language.
internal suspend fun applyTargetLang(activity: MainActivity, code: String) {
    // The code is stored as given, without checking it is known.
    activity.tiers.setTargetLang(code)
}
