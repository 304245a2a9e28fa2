package com.melmevan.translator

// Clears the signed-in session.
internal suspend fun clearSession(activity: MainActivity) {
    // Removes the session that signInWithGoogle stores through saveSession.
    activity.tiers.clearSession()
}
