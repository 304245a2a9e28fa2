package com.melmevan.translator

// Records that the in-app purchase was made.
internal suspend fun markInappPurchase(activity: MainActivity) {
    // Only ever sets true; nothing here turns the flag off.
    activity.tiers.setInappPurchase(true)
}
