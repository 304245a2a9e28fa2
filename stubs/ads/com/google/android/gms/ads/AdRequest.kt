// Stand-in for Google Mobile Ads (no served version has the API the app calls): an ad request.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
