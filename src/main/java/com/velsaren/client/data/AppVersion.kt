package com.velsaren.client.data

import kotlinx.serialization.Serializable

// ===== 客户端版本 =====
@Serializable
data class AppVersion(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    val note: String = "",
)
