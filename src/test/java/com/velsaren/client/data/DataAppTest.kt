package com.velsaren.client.data

import com.velsaren.client.AppTest
import org.junit.Test

/** Through MainActivity: the data types carry the server's notifications to the app. */
class DataAppTest : AppTest() {
    override val user = "alice" to "alice123"

    @Test
    fun notificationsTabShowsTheServersNotifications() {
        click("通知")
        waitText("好看！粒子的拖尾是怎么做的？", substring = true)
        waitText("你好，能分享一下粒子效果的思路吗？", substring = true)
    }
}
