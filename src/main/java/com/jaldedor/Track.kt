package com.jaldedor

/**
 * One playlist entry. drmConfiguration is reassigned in place once a DRM token is fetched.
 */
data class Track(
    val artwork: String,
    val _id: String,
    val title: String,
    val category: String,
    val url: String,
    val albumName: String,
    val album: String,
    val type: String,
    val isFreemium: Boolean,
    val isSecure: Boolean,
    val isPurchased: Boolean,
    var drmConfiguration: DRMConfiguration?
)
