/*
 * Keeps login state in private SharedPreferences: a token, user id, name and color, and a server
 * address override. Each setter writes its key with apply. saveAuth and saveUser fill the user
 * keys, localUser rebuilds an Author from them, and clear wipes all keys except the server
 * address.
 */
package com.velsaren.client.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 登录态持久化。
 */
class SessionStore(context: Context) {

    private val sp = context.getSharedPreferences("codeflow_session", Context.MODE_PRIVATE)

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var userId: String?
        get() = sp.getString("uid", null)
        set(v) = sp.edit().putString("uid", v).apply()

    var userName: String?
        get() = sp.getString("uname", null)
        set(v) = sp.edit().putString("uname", v).apply()

    var userColor: String?
        get() = sp.getString("ucolor", null)
        set(v) = sp.edit().putString("ucolor", v).apply()

    /** 本地覆盖的服务器地址 */
    var apiBase: String?
        get() = sp.getString("api_base", null)
        set(v) = sp.edit().putString("api_base", v).apply()

    /**
     * An empty token counts as logged out, the same as no token.
     */
    val loggedIn: Boolean get() = !token.isNullOrEmpty()

    fun saveAuth(auth: AuthResponse) {
        token = auth.token
        // A null user leaves any previously stored user fields unchanged.
        auth.user?.let {
            userId = it.id; userName = it.name; userColor = it.color
        }
    }

    fun saveUser(u: Author) {
        userId = u.id; userName = u.name; userColor = u.color
    }

    fun localUser(): Author? {
        // With no stored id there is no local user; a missing name becomes empty, and a missing
        // color gets a fixed default.
        val id = userId ?: return null
        return Author(id = id, name = userName ?: "", color = userColor ?: "#B85450")
    }

    fun clear() {
        // Read before clear, because clear also removes the api_base key.
        val keepBase = apiBase
        sp.edit().clear().apply()
        apiBase = keepBase // 退出登录不重置服务器地址
    }
}
