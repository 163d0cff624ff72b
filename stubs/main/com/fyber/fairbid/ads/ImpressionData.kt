// Stand-in for the FairBid ad SDK (com.fyber): the impression data of a shown ad.
package com.fyber.fairbid.ads

class ImpressionData(val netPayout: Double)
