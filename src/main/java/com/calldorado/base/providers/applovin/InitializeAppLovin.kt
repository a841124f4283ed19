/*
 * Holds a global configTag string that describeAd writes as the fourth field of every ad
 * description.
 */
package com.calldorado.base.providers.applovin

object InitializeAppLovin {
    var configTag: String = ""
}
