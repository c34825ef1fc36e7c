package com.jaldedor

/**
 * The entitlement server's JSON body, read by Gson.
 */
data class TokenResponse(
    val token: String?
)
