/*
 * Keeps the signed-in user, the feed and the like, favorite and follow id lists as Compose
 * snapshot state, so screens that read them recompose when these methods change them. Each action
 * calls ApiClient and writes the result into this state. Like, favorite and follow toggles change
 * local state before the request and undo that change if the request fails. Login state lives in
 * SessionStore, and refreshMe, login, register and logout keep the per-user lists in step with it.
 */
package com.velsaren.client.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 仓库：feed / 点赞 / 收藏 / 关注的单一数据源 */
class Repository(val session: SessionStore, val api: ApiClient) {

    /**
     * Set by restoreLocal, refreshMe, login and register, and by loadFeed when its response
     * carries a user; cleared on 401/403 and on logout.
     */
    var me: Author? by mutableStateOf(null); private set
    val feed = mutableStateListOf<Work>()
    val likedIds = mutableStateListOf<String>()
    val favIds = mutableStateListOf<String>()
    val followIds = mutableStateListOf<String>()   // 我关注的 author.id
    /**
     * Unread badges; refreshSocial keeps the old notification count when that call fails, but
     * always overwrites unreadDms with whatever api.unreadDm returns.
     */
    var unreadNotifs by mutableStateOf(0); private set
    var unreadDms by mutableStateOf(0); private set
    var myProfile: PublicProfile? by mutableStateOf(null); private set
    /** "我的收藏"页的作品按 id 展开（收藏列表只存 id） */
    val favWorks = mutableStateListOf<Work>()

    var feedLoading by mutableStateOf(false); private set
    var feedError: String? by mutableStateOf(null); private set
    var feedEnded by mutableStateOf(false); private set
    /** 403 时服务端给出的提示，界面展示后置空 */
    var refreshToastMessage: String? by mutableStateOf(null)
    private var feedPage = 0

    val loggedIn: Boolean get() = session.loggedIn

    /** 冷启动：先用缓存的 me 渲染，再向服务器校验 */
    fun restoreLocal() {
        me = session.localUser()
    }

    suspend fun refreshMe() {
        when (val r = api.me()) {
            is ApiResult.Ok -> {
                me = r.value
                r.value?.let { session.saveUser(it) }
                // Both refreshes return early when the session is not logged in, so they only
                // reload data for a session that is still active.
                refreshInteractions()
                refreshSocial()
            }
            // 401 = 会话/token 失效：清库、回登录
            // 403 = 清登录态并给出服务端提示
            // 其它错误码：不动缓存与登录态
            is ApiResult.Err -> if (r.code == 401 || r.code == 403) {
                // On 401 and 403 every per-user list and badge is cleared, so the next account to
                // log in sees none of it; favWorks is left as is here, unlike in logout.
                session.clear(); me = null; likedIds.clear(); favIds.clear()
                followIds.clear(); unreadNotifs = 0; unreadDms = 0; myProfile = null
                if (r.code == 403) refreshToastMessage = r.message
            }
        }
    }

    /** 关注列表 + 未读角标（拉不到不动角标，旧态保留好过清零误导） */
    suspend fun refreshSocial() {
        // A logged-out session gets empty follows and zero badges, so nothing from a previous
        // account stays visible.
        if (!session.loggedIn) { followIds.clear(); unreadNotifs = 0; unreadDms = 0; return }
        // The follow set is replaced only when the call succeeds; on failure the previous set
        // stays.
        api.myFollows().valueOrNull()?.let { followIds.clear(); followIds.addAll(it) }
        api.notifications().valueOrNull()?.let { unreadNotifs = it.unread }
        unreadDms = api.unreadDm()
    }

    /** 拉当前登录用户的主页（profile 页用） */
    suspend fun loadMyProfile(): PublicProfile? {
        // Falls back to the stored session user id when me has not loaded yet, and returns null if
        // neither is known.
        val id = me?.id ?: session.userId ?: return null
        return when (val r = api.profile(id)) {
            is ApiResult.Ok -> { myProfile = r.value; r.value }
            is ApiResult.Err -> null
        }
    }

    /** 关注 / 取关某人，成功后刷新整个关注集 */
    suspend fun toggleFollow(userId: String, active: Boolean): Boolean {
        // followIds is a list, so the membership check stops a second add of the same id.
        if (active) { if (userId !in followIds) followIds.add(userId) } else followIds.remove(userId)
        // On success the server's full follow list replaces the local one, which also drops the
        // optimistic entry if the server disagrees.
        return when (val r = api.follow(userId, active)) {
            is ApiResult.Ok -> { followIds.clear(); followIds.addAll(r.value); true }
            is ApiResult.Err -> {
                // 回滚乐观更新
                if (active) followIds.remove(userId) else if (userId !in followIds) followIds.add(userId)
                false
            }
        }
    }

    fun isFollowing(id: String) = id in followIds

    /** 拉黑某人，成功后双方互关已解除，从关注集移除 */
    suspend fun block(userId: String): ApiResult<Boolean> =
        api.block(userId).also { if (it is ApiResult.Ok) followIds.remove(userId) }

    /** 永久删除我的作品 */
    suspend fun deleteWork(w: Work): Boolean {
        return when (api.deleteWork(w.id)) {
            is ApiResult.Ok -> {
                feed.removeAll { it.id == w.id }
                // A null myProfile stays null; otherwise the deleted work is filtered out of its
                // works list.
                myProfile = myProfile?.copy(works = (myProfile?.works ?: emptyList()).filterNot { it.id == w.id })
                true
            }
            is ApiResult.Err -> false
        }
    }

    /** 把服务端刚回的作品最新状态（如进度修改）同步进 feed 与个人主页列表 */
    fun applyWorkUpdate(w: Work) {
        // Only replaces an entry already in the feed; a work missing from the feed is not added.
        val fi = feed.indexOfFirst { it.id == w.id }
        if (fi >= 0) feed[fi] = w
        myProfile = myProfile?.let { p -> p.copy(works = p.works.map { if (it.id == w.id) w else it }) }
    }

    /** 拉点赞/收藏 id 集，再按 id 展开收藏作品 */
    suspend fun refreshInteractions() {
        if (!session.loggedIn) return
        val r = api.interactions()
        // On any error the liked and favorite sets keep their previous contents.
        if (r !is ApiResult.Ok) return
        likedIds.clear(); likedIds.addAll(r.value.liked)
        favIds.clear(); favIds.addAll(r.value.favorited)
        loadFavorites()
    }

    /** 展开我收藏的作品（顺次拉，收藏页调）。收藏的作品被删则沉默跳过 */
    suspend fun loadFavorites() {
        favWorks.clear()
        if (favIds.isEmpty()) return
        // Iterates a copy, because favIds can change while each suspending fetch runs. Failed
        // fetches and null results are skipped, so favWorks can be shorter than favIds.
        for (id in favIds.toList()) {
            val r = api.work(id)
            if (r is ApiResult.Ok) {
                r.value?.let { favWorks.add(it) }
            }
        }
    }

    suspend fun login(username: String, password: String): String? {
        return when (val r = api.login(username, password)) {
            is ApiResult.Ok -> { session.saveAuth(r.value); me = r.value.user
                // Only interactions are reloaded here; follows and badges wait for refreshSocial,
                // and register reloads neither.
                refreshInteractions(); null }
            is ApiResult.Err -> r.message
        }
    }

    suspend fun register(
        username: String, password: String,
        qid: String, ans: String,
    ): String? {
        return when (val r = api.register(username, password, qid, ans)) {
            is ApiResult.Ok -> { session.saveAuth(r.value); me = r.value.user; null }
            is ApiResult.Err -> r.message
        }
    }

    suspend fun logout() {
        // The result of api.logout is not checked, so local state is cleared even if the server
        // call fails.
        api.logout(); session.clear()
        me = null; likedIds.clear(); favIds.clear(); followIds.clear()
        favWorks.clear(); myProfile = null
        unreadNotifs = 0; unreadDms = 0
        resetFeed()
    }

    fun resetFeed() {
        feed.clear(); feedPage = 0; feedEnded = false; feedError = null
    }

    /** 拉下一页 feed；登录时传 recommend，未登录传空串 */
    suspend fun loadFeed(reset: Boolean = false) {
        // A reset skips the in-flight guard, so it can start while another load is running; a
        // plain load stops if one is running or the feed has ended.
        if (!reset && feedLoading) return
        if (reset) resetFeed()
        if (!reset && feedEnded) return
        feedLoading = true; feedError = null
        // Every request asks for "new" and feedPage is not sent, so paging depends on the server
        // returning unseen works. For example, if a call returns 10 works whose ids are all
        // already in the feed, fresh is empty and feedEnded becomes true.
        val sort = if (loggedIn) "recommend" else ""
        // 客户端靠去重 + ended 探测终止
        when (val r = api.works("new", sort)) {
            is ApiResult.Ok -> {
                val got = r.value.works
                // 去重：跳过已在 feed 中的 id
                if (reset) feed.clear()
                val known = feed.map { it.id }.toHashSet()
                val fresh = got.filterNot { it.id in known }
                feed.addAll(fresh)
                r.value.me?.let { me = it }
                // An empty first page after a reset does not mark the feed as ended.
                if (fresh.isEmpty() && !reset) feedEnded = true
                feedPage++
            }
            is ApiResult.Err -> feedError = r.message
        }
        feedLoading = false
    }

    /** 点赞切换 + 本地立即响应，后台对齐 */
    suspend fun toggleLike(w: Work): Boolean {
        val id = w.id
        // The direction comes from current membership. For example, 5 likes on an unliked work
        // shows 6 at once, then the server's count replaces it, or it drops back to 5 if the
        // request fails.
        val nowLiked = id !in likedIds
        if (nowLiked) likedIds.add(id) else likedIds.remove(id)
        applyStat(id) { it.copy(likes = (it.likes + (if (nowLiked) 1 else -1)).coerceAtLeast(0)) }
        return when (val r = api.like(id, nowLiked)) {
            is ApiResult.Ok -> {
                val server = r.value
                // The server's returned count overrides the optimistic one.
                applyStat(id) { it.copy(likes = server) }
                true
            }
            is ApiResult.Err -> {
                // 回滚
                if (nowLiked) likedIds.remove(id) else likedIds.add(id)
                applyStat(id) { it.copy(likes = (it.likes + (if (nowLiked) -1 else 1)).coerceAtLeast(0)) }
                false
            }
        }
    }

    suspend fun toggleFav(w: Work): Boolean {
        val id = w.id
        val nowFav = id !in favIds
        if (nowFav) favIds.add(id) else favIds.remove(id)
        applyStat(id) { it.copy(favorites = (it.favorites + (if (nowFav) 1 else -1)).coerceAtLeast(0)) }
        return when (val r = api.favorite(id, nowFav)) {
            is ApiResult.Ok -> {
                val server = r.value
                applyStat(id) { it.copy(favorites = server) }
                true
            }
            is ApiResult.Err -> {
                if (nowFav) favIds.remove(id) else favIds.add(id)
                applyStat(id) { it.copy(favorites = (it.favorites + (if (nowFav) -1 else 1)).coerceAtLeast(0)) }
                false
            }
        }
    }

    /**
     * Updates only the feed copy of a work; myProfile and favWorks keep their own stats.
     */
    private fun applyStat(id: String, f: (Stats) -> Stats) {
        val i = feed.indexOfFirst { it.id == id }
        if (i >= 0) feed[i] = feed[i].copy(stats = f(feed[i].stats))
    }

    /**
     * Searches only the loaded feed, so works that are only in favorites or the profile return
     * null.
     */
    fun workById(id: String): Work? = feed.find { it.id == id }

    fun isLiked(id: String) = id in likedIds
    fun isFav(id: String) = id in favIds
}
