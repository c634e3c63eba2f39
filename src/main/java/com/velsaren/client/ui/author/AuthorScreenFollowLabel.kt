/*
 * Draws the content of a follow button row: a 16 dp person-add icon, a 6 dp gap, then a 14 sp
 * label. The row scope is taken only so this fits a RowScope content slot.
 */
package com.velsaren.client.ui.author

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AuthorScreenFollowLabel(
    private val following: Boolean
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Icon(imageVector = Icons.Filled.PersonAdd, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        // The icon is the same in both states; only this label changes with following.
        Text(text = if (following) "已关注" else "关注", fontSize = 14.sp)
    }
}
