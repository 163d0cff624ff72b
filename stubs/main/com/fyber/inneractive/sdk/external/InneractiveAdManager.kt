// Stand-in for the Inneractive ad manager bundled with the FairBid SDK (com.fyber): settings are only recorded.
package com.fyber.inneractive.sdk.external

object InneractiveAdManager {
    private var logLevel = 0
    private var gdprConsent = false
    private var audienceIsAChild = false

    fun setLogLevel(level: Int) { logLevel = level }
    fun setGdprConsent(consent: Boolean) { gdprConsent = consent }
    fun currentAudienceIsAChild() { audienceIsAChild = true }
}
