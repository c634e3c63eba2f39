/*
 * Shows an author as one rounded surface row: avatar, then name and role stacked in a column, then
 * a link on the right. The card keeps no state; it reads the Author passed in and reports taps
 * only through onOpenMe.
 */
package com.velsaren.client.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsaren.client.data.Author
import com.velsaren.client.ui.components.Avatar
import com.velsaren.client.ui.components.clickableNoRipple
import com.velsaren.client.ui.theme.cf

/** Author card at the top of the settings screen. */
@Composable
fun AuthorCard(
    author: com.velsaren.client.data.Author,
    onOpenMe: (String) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth().background(cf.surface, RoundedCornerShape(14.dp)).padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Avatar(author.name, author.color, 48)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left after the avatar and the link, so a long
        // name is cut with an ellipsis and the link stays on the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A blank name, whitespace only included, falls back to the label 我, so the row never
            // shows an empty title.
            Text(if (author.name.isBlank()) "我" else author.name, color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.height(2.dp))
            // Only the exact role string "mod" gets the moderator label; any other role, an empty
            // one included, is shown as a creator.
            Text(if (author.role == "mod") "社区审核员" else "代码流创作者", color = cf.accent, fontSize = 12.sp)
        }
        // A tap passes author.id, not the name, to onOpenMe.
        Text("我的主页 ›", color = cf.accent, fontSize = 12.5.sp, modifier = Modifier.clickableNoRipple { onOpenMe(author.id) }.padding(6.dp))
    }
}
