package com.melmevan.translator

// Persists the Gemma on/off choice.
internal suspend fun enableGemma(activity: MainActivity, on: Boolean) {
    // The flag is stored exactly as given, with no further check.
    activity.tiers.setGemmaEnabled(on)
}
