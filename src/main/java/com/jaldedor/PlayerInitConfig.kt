/*
 * Bundles optional token and license settings with a subscription flag.
 */
package com.jaldedor

data class PlayerInitConfig(
    val bearerToken: String?,
    val entitlementTokenUrl: String?,
    val licenseUrl: String?,
    val subscribed: Boolean
)
