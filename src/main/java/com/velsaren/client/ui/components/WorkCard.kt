/*
 * Renders one work as a full-height card: author row, title with a playable-or-static badge, a
 * window that shows either a live preview or syntax-highlighted source, tag chips, and like,
 * favourite and comment actions. The card holds no like or favourite state of its own; the caller
 * passes `liked` and `favorited` in and gets taps back through the callbacks, so icons only change
 * when the caller recomposes with new values. A work counts as runnable when `demo` is "custom"
 * and `code` is not blank, and the badge, window title and window body all branch on that test.
 * `relTime` and `fmt` turn raw timestamps and counters into short labels.
 */
package com.velsaren.client.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsaren.client.data.Work
import com.velsaren.client.ui.theme.cf
import com.velsaren.client.ui.theme.monoFamily
import com.velsaren.client.ui.theme.parseHexColor

@Composable
fun Avatar(name: String, color: String?, size: Int = 38) {
  // `cf.accent` is passed as the fallback colour, so a missing or unparseable `color` still gives
  // a filled circle; the gradient fades the same colour to 62% alpha.
  val bg = parseHexColor(color, cf.accent)
  Box(
    modifier = Modifier
      .size(size.dp)
      .clip(CircleShape)
      .background(Brush.linearGradient(listOf(bg, bg.copy(alpha = 0.62f)))),
    contentAlignment = Alignment.Center,
  ) {
    // An empty name, or one whose first character is whitespace, shows "?". The glyph scales with
    // the circle: the default 38 gives 15.96 sp.
    Text(name.take(1).ifBlank { "?" }, color = Color.White, fontSize = (size * 0.42).sp, fontWeight = FontWeight.Bold)
  }
}

fun relTime(ms: Long): String {
  // A zero or negative timestamp yields an empty label. A timestamp in the future makes `d`
  // negative, which falls into the just-now branch.
  if (ms <= 0) return ""
  val d = System.currentTimeMillis() - ms
  if (d < 60_000) return "刚刚"
  if (d < 3_600_000) return "${d / 60_000} 分钟前"
  if (d < 86_400_000) return "${d / 3_600_000} 小时前"
  // The `L` suffix matters here: 30 * 86_400_000 is 2_592_000_000, which overflows Int, so the
  // bound must be computed as Long.
  if (d < 30 * 86_400_000L) return "${d / 86_400_000} 天前"
  // Months are fixed 30-day blocks. A 45-day gap gives 45 / 30 = 1 month; 400 days falls through
  // to the year branch as 1.
  if (d < 365 * 86_400_000L) return "${d / (30 * 86_400_000L)} 个月前"
  return "${d / (365 * 86_400_000L)} 年前"
}

@Composable
private fun KindBadge(work: Work) {
  // This runnable test must stay identical to the one in `WorkCard`, or the badge will disagree
  // with the preview window.
  val live = work.demo == "custom" && work.code.isNotBlank()
  val text = if (live) "▶ 可玩" else "◧ 展示"
  val bg = if (live) cf.accentSoft else cf.surfaceHi
  val fg = if (live) cf.accent2 else cf.textDim
  Text(
    text,
    modifier = Modifier
      .clip(RoundedCornerShape(8.dp))
      .background(bg)
      .padding(horizontal = 8.dp, vertical = 3.dp),
    color = fg,
    fontSize = 10.5.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = 0.02.sp,
  )
}

/**
 * 沉浸式作品卡。
 */
@Composable
fun WorkCard(
  work: Work,
  liked: Boolean,
  favorited: Boolean,
  onLike: () -> Unit,
  onFav: () -> Unit,
  onComment: () -> Unit,
  onAuthor: () -> Unit,
  baseUrl: String = "https://codeflow.example",
) {
  val accent = parseHexColor(work.accent, cf.accent)
  val light = cf.isLight
  val runnable = work.demo == "custom" && work.code.isNotBlank()
  // Highlighting is cached per work, code, theme and mode, and recomputed only when one of these
  // changes. Runnable works skip it, since that branch never displays the text.
  val highlighted = remember(work.id, work.code, light, runnable) {
    if (runnable) AnnotatedString("") else CodeHighlighter.highlight(work.code, palette = CodeHighlighter.pick(light))
  }

  // The preview window below takes `weight(1f)`, so it absorbs all height left after the fixed
  // rows.
  Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp)) {
    // ── 作者栏 ──
    Row(
      modifier = Modifier.fillMaxWidth().padding(end = 54.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The 44 dp ring with 2 dp padding leaves 40 dp inside, so the 38 dp avatar sits with a 1 dp
      // gap showing the sweep gradient around it.
      Box(
        modifier = Modifier
          .size(44.dp)
          .clip(CircleShape)
          .background(Brush.sweepGradient(listOf(accent, cf.bgTop, accent.copy(alpha = 0.55f), accent)))
          .padding(2.dp),
        contentAlignment = Alignment.Center,
      ) {
        Avatar(work.author.name, work.author.color, 38)
      }
      Spacer(Modifier.width(10.dp))
      Column(Modifier.weight(1f)) {
        Text(work.author.name.ifBlank { "匿名" }, color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(relTime(work.publishedAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
      }
      Text(
        "查看作者 ›",
        modifier = Modifier
          .clip(RoundedCornerShape(20.dp))
          .border(1.dp, accent.copy(alpha = 0.55f), RoundedCornerShape(20.dp))
          .padding(horizontal = 12.dp, vertical = 5.dp)
          .pressScaleClickable { onAuthor() },
        color = accent,
        fontSize = 12.sp,
      )
    }

    Spacer(Modifier.height(14.dp))

    // ── 标题 + 简介 ──
    Row(verticalAlignment = Alignment.CenterVertically) {
      KindBadge(work)
      Spacer(Modifier.width(8.dp))
      Text(
        work.title,
        modifier = Modifier.weight(1f),
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 21.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 27.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
    }
    // The description and its spacer are dropped together when blank, so no stray gap remains.
    if (work.description.isNotBlank()) {
      Spacer(Modifier.height(5.dp))
      Text(work.description, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.92f), style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }

    Spacer(Modifier.height(12.dp))

    // ── 预览/源码 窗口 ──
    Column(
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .clip(RoundedCornerShape(18.dp))
        .background(Brush.verticalGradient(0f to cf.surfaceHi, 1f to cf.bgDeep))
        .border(1.dp, accent.copy(alpha = 0.3f), RoundedCornerShape(18.dp)),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth().background(cf.bgDeep.copy(alpha = 0.72f)).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(Color(0xFFFF5F57)))
        Spacer(Modifier.width(5.dp))
        Box(Modifier.size(8.dp).clip(CircleShape).background(Color(0xFFFEBC2E)))
        Spacer(Modifier.width(5.dp))
        Box(Modifier.size(8.dp).clip(CircleShape).background(Color(0xFF28C840)))
        Spacer(Modifier.width(10.dp))
        Text(
          if (runnable) "工作区预览" else "main.html",
          modifier = Modifier.weight(1f),
          color = cf.textDim,
          fontSize = 11.sp,
          fontFamily = monoFamily,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        if (runnable) {
          Text("LIVE", modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(accent.copy(alpha = 0.15f)).padding(horizontal = 6.dp, vertical = 2.dp), color = accent, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.08.sp)
        }
      }

      Box(Modifier.weight(1f).fillMaxWidth()) {
        if (runnable) {
          WorkPreview(work.code, work.title, baseUrl, {})
        } else {
          // Non-runnable works with no source show a centred notice instead of an empty scroll
          // area.
          if (work.code.isBlank()) {
            Text("此作品未附带源码", modifier = Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
          } else {
            // Horizontal scroll gives the text unbounded width, so long source lines stay
            // unwrapped and scroll sideways. Vertical scroll handles long files.
            Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState())) {
              Text(highlighted, fontSize = 12.sp, fontFamily = monoFamily, lineHeight = 18.sp)
            }
          }
        }
      }
    }

    Spacer(Modifier.height(12.dp))

    // ── 标签 ──
    if (work.tags.isNotEmpty()) {
      // At most six chips are shown. With nine tags, six chips appear plus a "+3" chip.
      val show = work.tags.take(6)
      Row(Modifier.horizontalScroll(rememberScrollState())) {
        show.forEach { t -> Text(t, modifier = Modifier.padding(end = 6.dp).clip(RoundedCornerShape(20.dp)).background(cf.surface).padding(horizontal = 10.dp, vertical = 3.dp), color = cf.accent, fontSize = 11.5.sp) }
        if (work.tags.size > show.size) Text("+${work.tags.size - show.size}", modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(cf.surface).padding(horizontal = 10.dp, vertical = 3.dp), color = cf.textDim, fontSize = 11.5.sp)
      }
      Spacer(Modifier.height(10.dp))
    }

    // ── 可交互按钮 ──
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
      // The same tint colours both the icon and its count, so the number turns the like colour
      // along with the filled heart.
      ActionItem(icon = if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, tint = if (liked) cf.like else MaterialTheme.colorScheme.onSurfaceVariant, count = fmt(work.stats.likes), onClick = onLike)
      ActionItem(icon = if (favorited) Icons.Filled.Star else Icons.Filled.StarBorder, tint = if (favorited) cf.fav else MaterialTheme.colorScheme.onSurfaceVariant, count = fmt(work.stats.favorites), onClick = onFav)
      ActionItem(icon = Icons.Filled.ChatBubbleOutline, tint = MaterialTheme.colorScheme.onSurfaceVariant, count = fmt(work.commentCount), onClick = onComment)
      Spacer(Modifier.weight(1f))
      Text("${fmt(work.views)} 次浏览", color = cf.textDim, fontSize = 11.5.sp)
    }
  }
}

@Composable
private fun ActionItem(icon: ImageVector, tint: Color, count: String, onClick: () -> Unit) {
  // 图标本身：点击时迅速压扁到 0.7 再用弹簧弹回 1.0，给到明显触感
  val iconScale = remember { mutableStateOf(1f) }
  // The spring's low damping lets the icon overshoot as it moves toward 0.7 and again on the way
  // back to 1.
  val animatedIconScale by animateFloatAsState(
    targetValue = iconScale.value,
    animationSpec = spring(dampingRatio = 0.4f, stiffness = 1500f),
    label = "actionBounce",
  )
  // The key is the animated value, so this effect restarts on every frame it changes. The reset to
  // 1 only happens once the value has stayed below 1 for 90 ms without changing.
  LaunchedEffect(animatedIconScale) {
    if (animatedIconScale < 1f) {
      kotlinx.coroutines.delay(90)
      iconScale.value = 1f
    }
  }
  // 计数文字：状态变化时数字先放大再回弹，营造跳动
  val countScale = remember { mutableStateOf(1f) }
  val animatedCountScale by animateFloatAsState(
    targetValue = countScale.value,
    animationSpec = spring(dampingRatio = 0.5f, stiffness = 900f),
    label = "countPop",
  )
  // This effect also runs on first composition, so the count pops once when the item appears, and
  // again whenever the formatted string changes. A raw count change that formats to the same text,
  // such as 1520 to 1540 ("1.5K"), does not trigger it.
  LaunchedEffect(count) {
    countScale.value = 1.35f
    kotlinx.coroutines.delay(70)
    countScale.value = 1f
  }
  Row(
    modifier = Modifier
      .pressScaleClickable {
        // The target is set before calling `onClick`, so the squash starts even if the caller's
        // handler recomposes the item.
        iconScale.value = 0.7f
        onClick()
      }
      .graphicsLayer {
        scaleX = animatedIconScale
        scaleY = animatedIconScale
      }
      .padding(vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The null content description leaves the icon without an accessibility label; the adjacent
    // count text is the only readable content.
    Icon(icon, null, modifier = Modifier.size(22.dp), tint = tint)
    Spacer(Modifier.width(5.dp))
    Text(
      count,
      modifier = Modifier.graphicsLayer {
        scaleX = animatedCountScale
        scaleY = animatedCountScale
      },
      color = tint,
      fontSize = 13.sp,
      fontWeight = FontWeight.Medium,
    )
  }
}

/**
 * Counts below 1000 print as-is, including negatives. 1500 gives "1.5K" and 1_234_567 gives
 * "1.2M", each with one decimal.
 */
fun fmt(n: Int): String = when {
  n < 1000 -> "$n"
  n < 1_000_000 -> "%.1fK".format(n / 1000.0)
  else -> "%.1fM".format(n / 1_000_000.0)
}

/**
 * The extension and the top-level `fmt(Int)` would share one JVM signature in this file's class.
 * The distinct JVM name keeps the two from clashing.
 */
@JvmName("fmtInt")
fun Int.fmt(): String = fmt(this)
