package com.velsaren.client.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * CodeFlow 视觉系统配色，深色 / 浅色两套主题共用此结构。
 */
data class CodeflowColors(
    // 基底层
    val bg: Color,              // 主背景
    val bgDeep: Color,          // 侧栏
    val bgTop: Color,           // 顶部栏
    // 表面层
    val surface: Color,         // 面板
    val surfaceHi: Color,       // 卡片 / 悬浮

    // 分割线
    val line: Color,            // 默认描边
    val lineHi: Color,          // hover 描边

    // 文字
    val textPri: Color,         // 主文字
    val textSec: Color,         // 次级文字
    val textDim: Color,         // 占位 / 禁用

    // 品牌
    val accent: Color,          // 品牌主色
    val accent2: Color,         // 强调
    val accentSoft: Color,      // accent 淡填充

    // 语义色（点赞 / 收藏 / 成功 / 信息）
    val like: Color,            // 点赞
    val fav: Color,             // 收藏
    val success: Color,         // 成功
    val info: Color,            // 信息
    val gold: Color,            // 金色

    // 标识位：false=深色（默认），true=浅色模式
    val isLight: Boolean = false,

    // 危险操作（退出 / 删除）与代码文件名
    val danger: Color = Color(0xFFFF5C7A),
    val codeOrange: Color = Color(0xFFFB923C),
)
