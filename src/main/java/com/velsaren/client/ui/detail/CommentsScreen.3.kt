package com.velsaren.client.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import com.velsaren.client.ui.components.Avatar
import com.velsaren.client.ui.components.WorkPreview
import com.velsaren.client.ui.components.fmt
import com.velsaren.client.ui.components.pressScaleClickable
import com.velsaren.client.ui.components.relTime
import com.velsaren.client.ui.theme.cf
import com.velsaren.client.ui.theme.monoFamily
import com.velsaren.client.ui.theme.parseHexColor
import kotlinx.coroutines.CoroutineScope

// Header card of a work: author, title, prompt, code or live preview, tags and like/favorite actions.
@Composable
private fun WorkPreviewCard(
    repo: Repository,
    work: Work,
    scope: CoroutineScope,
    onChanged: () -> Unit,
) {
    val c = cf
    // Liked and favourite state are read from the repository at composition time; onChanged is how
    // the caller is told to recompose after a toggle.
    val liked = repo.isLiked(work.id)
    val faved = repo.isFav(work.id)
    // Falls back to the theme accent when the work's accent string does not parse as a hex colour;
    // the result tints the avatar ring and the borders of the prompt and code boxes.
    val accent = parseHexColor(work.accent, c.accent)
    // Only a work whose demo is "custom" and whose code has non-blank text counts as interactive;
    // this one flag picks the badge text and colours and chooses the live preview over the source
    // view below, so the two always agree.
    val hasInteactive = work.demo == "custom" && work.code.isNotBlank()
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp),
    ) {
        // ——— 作者行 ———
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A sweep gradient starting and ending on the accent colour, so the ring has no
            // visible seam; the 2dp padding leaves a ring around the 36 avatar inside the 42dp
            // circle.
            Box(
                Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.sweepGradient(listOf(accent, c.bgTop, accent.copy(alpha = 0.55f), accent))
                    )
                    .padding(2.dp),
                contentAlignment = Alignment.Center
            ) {
                Avatar(work.author.name, work.author.color, 36)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A blank author name falls back to the anonymous label so the header row never
                // shows an empty name.
                Text(
                    work.author.name.ifBlank { "匿名" },
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    relTime(work.publishedAt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.5.sp
                )
            }
            // 可玩 徽章
            val demoTag = if (hasInteactive) "▶ 可玩" else "◧ 展示"
            val demoColor = if (hasInteactive) c.accent2 else c.textDim
            val demoBg = if (hasInteactive) c.accentSoft else c.surfaceHi
            Text(
                demoTag,
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(demoBg)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = demoColor,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(Modifier.height(12.dp))

        // ——— 标题 ———
        Text(
            work.title,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 27.sp
        )

        // ——— 简述 ———
        if (work.description.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                work.description,
                color = (MaterialTheme.colorScheme.onSurfaceVariant).copy(alpha = 0.92f),
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // ——— 提示词 ———
        if (!work.prompt.isNullOrBlank()) {
            // The prompt block appears only when the prompt is non-null and non-blank, so the
            // later null fallback to an empty string is never shown in practice.
            Spacer(Modifier.height(10.dp))
            // The clipboard and context are read here during composition because they are
            // composition locals and cannot be read inside the click lambda.
            val clipboard = LocalClipboardManager.current
            val ctx = LocalContext.current
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.surfaceHi)
                    .border(1.dp, accent.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("✨ 生成此作品的提示词", color = c.accent2, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        // The 999dp corner radius is larger than the chip's height, so the copy
                        // button always draws as a full pill.
                        Text(
                            "📋 复制",
                            Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(c.accentSoft)
                                .pressScaleClickable {
                                    copyPromptToClipboard(clipboard, work, ctx)
                                }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            color = c.accent2,
                            fontSize = 11.sp
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        work.prompt ?: "",
                        color = (MaterialTheme.colorScheme.onSurfaceVariant).copy(alpha = 0.90f),
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // ——— 代码预览 或 交互预览 ———
        if (hasInteactive) {
            // 可交互作品 → 实时预览
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(320.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(c.bgDeep)
                    .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
            ) {
                // The live preview gets the work's code and title together with the repository's
                // API base; the fixed 320dp height keeps the card size stable whatever the preview
                // renders.
                WorkPreview(work.code, work.title, repo.api.base)
                // 角标
                Text(
                    "👆 可交互预览 · 直接操作试试",
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(c.bgDeep.copy(alpha = 0.72f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color(0xFFC7D2E8),
                    fontSize = 10.5.sp
                )
            }
        } else if (work.code.isNotBlank()) {
            // 源码预览（过长截断）
            val displayCode = if (work.code.length > 1400)
                work.code.take(1400) + "\n…（代码过长已截断）"
            else work.code
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(170.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.bgDeep)
                    .border(1.dp, accent.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
            ) {
                // The box is fixed at 170dp, so the inner column scrolls vertically to reach the
                // rest of the (possibly truncated) code instead of growing the card.
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(12.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        AnnotatedString(displayCode),
                        color = c.textSec,
                        fontSize = 11.sp,
                        fontFamily = monoFamily,
                        lineHeight = 16.sp
                    )
                }
            }
        } else {
            // Shown when the work is neither interactive nor carries any code, so the layout keeps
            // a visible slot in place of the preview.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(80.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.surfaceHi),
                contentAlignment = Alignment.Center
            ) {
                Text("此作品未附带源码", color = c.textDim, fontSize = 13.sp)
            }
        }

        Spacer(Modifier.height(10.dp))

        // ——— 标签 ———
        if (work.tags.isNotEmpty()) {
            // 标签列
            Row(verticalAlignment = Alignment.Top) {
                // At most the first five tags are shown in a single non-wrapping row; any further
                // tags are dropped from this card.
                work.tags.take(5).forEach { tag ->
                    Text(
                        tag,
                        Modifier
                            .padding(end = 6.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(c.surface)
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                        color = c.accent,
                        fontSize = 11.5.sp
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        // ——— 互动行 ———
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and tint follow the repository's liked state, while the count comes from
            // the work's stats, so the two can differ until onChanged causes a refresh.
            DetailAction(
                if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                if (liked) c.like else MaterialTheme.colorScheme.onSurfaceVariant,
                fmt(work.stats.likes)
            ) { toggleLike(repo, onChanged, scope, work) }
            // Same pattern as the like action, using the favourite state and the favourites count.
            DetailAction(
                if (faved) Icons.Filled.Star else Icons.Filled.StarBorder,
                if (faved) c.fav else MaterialTheme.colorScheme.onSurfaceVariant,
                fmt(work.stats.favorites)
            ) { toggleFavorite(repo, onChanged, scope, work) }
            // The weighted spacer pushes the view count to the far right end of the row.
            Spacer(Modifier.weight(1f))
            Text(
                "${fmt(work.views)} 次浏览",
                color = c.textDim,
                fontSize = 11.5.sp
            )
        }

        Spacer(Modifier.height(6.dp))
        // A 1dp full-width rule with 6dp above and below separates this header card from whatever
        // follows it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(c.line)
        )
        Spacer(Modifier.height(6.dp))
    }
}
