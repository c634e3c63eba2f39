package com.velsaren.client.ui.detail

import androidx.compose.foundation.background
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.Comment
import com.velsaren.client.ui.components.Avatar
import com.velsaren.client.ui.components.pressScaleClickable
import com.velsaren.client.ui.components.relTime
import com.velsaren.client.ui.theme.cf

@Composable
private fun CommentRow(c: Comment, onReply: () -> Unit) {
    // Modifier order matters: the outer padding insets the card from the screen edges, clip and
    // background then paint the rounded card, and the inner padding keeps content off the card
    // edge. Moving background before clip would paint square corners.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(cf.surface.copy(0.55f))
            .padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Avatar(c.author.name, c.author.color, size = 34)
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text column whatever width remains after the 34-size avatar and 10dp
        // gap.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank author name shows the fallback label instead of an empty header. Weight
                // 1f lets the name shrink so the timestamp always keeps its room at the end.
                Text(c.author.name.ifBlank { "匿名" }, color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(6.dp))
                Text(relTime(c.createdAt), color = cf.textDim, fontSize = 11.sp)
            }
            Spacer(Modifier.height(3.dp))
            Text(c.text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp, textAlign = TextAlign.Start)
            Spacer(Modifier.height(4.dp))
            // Only this label is clickable for replies, not the whole row.
            Text(
                "回复",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 11.5.sp,
                modifier = Modifier.pressScaleClickable(onClick = onReply)
            )
        }
    }
}
