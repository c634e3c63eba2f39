/*
 * Closed set of navigation destinations: objects are single screens, while data classes carry what
 * their screen needs, such as an author id, a work or chat peer details.
 */
package com.velsaren.client

import com.velsaren.client.data.Work

// 导航路由
sealed interface Route {
    data object Auth : Route
    data object Main : Route                                           // 主页
    data class AuthorPage(val authorId: String) : Route                // 他人主页
    data object Follows : Route                                        // 关注列表
    data class Comments(val work: Work) : Route                        // 文章评论
    data object DmList : Route                                         // 私信会话列表
    /**
     * back defaults to DmList, so a chat opened from any other screen must pass that screen's
     * Route to return there.
     */
    data class Chat(
        val peerId: String,
        val peerName: String,
        val peerColor: String,
        val back: Route = DmList,                                      // 聊天页返回目标
    ) : Route // 私信聊天
    data object Settings : Route                                       // 设置
    data class Edit(val work: Work) : Route                            // 编辑文章
}
