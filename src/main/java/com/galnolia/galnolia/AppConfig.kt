package com.galnolia.galnolia

/**
 * Ad fields default to empty, which AdManager treats as disabled. Every field has a default, so
 * Kotlin gives the class a no-argument constructor and Gson keeps these defaults for fields that the
 * config leaves out.
 */
data class AppConfig(
    val version_code: Int = 0,
    val version: String = "",
    val update_desc: String = "",
    val download_url: String = "",
    val privacy_url: String = "",
    val msg: String = "",
    val splash_ad: String = "",   // 开屏广告
    val banner_ad: String = "",   // 横幅广告
    val video_ad: String = ""     // 视频广告
)
