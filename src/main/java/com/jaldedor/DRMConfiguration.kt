/*
 * Holds a license URL, request headers and a token expiry value.
 */
package com.jaldedor

data class DRMConfiguration(
    val licenseUrl: String,
    val headers: Map<String, String>,
    val tokenExpiry: Long
)
