package com.melmevan.translator.core.tier

/** FREE until the lifetime purchase; PRO unlocks the locked styles and removes the ads. */
enum class Tier { FREE, PRO }
