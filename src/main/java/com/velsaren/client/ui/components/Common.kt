/*
 * Shared Compose building blocks for the screens: two ripple-free click modifiers, a top bar,
 * full-screen empty or error and loading states, small pill and section labels, and a compact work
 * row. TopBar's back button, StateBox's action, clickable Pills and MiniWorkRow all use
 * pressScaleClickable, so every tappable element here shrinks slightly while pressed instead of
 * showing a ripple. Colours come from MaterialTheme and the cf theme object.
 */
package com.velsaren.client.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsaren.client.data.Work
import com.velsaren.client.ui.theme.cf
import com.velsaren.client.ui.theme.parseHexColor

/** 无水波纹的点击 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
  clickable(interactionSource = null, indication = null, onClick = onClick)

/** 按下时轻微缩小、松开弹回的点击（无水波纹） */
fun Modifier.pressScaleClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
  // composed gives each use site its own remembered interaction source. The same source feeds both
  // the pressed state and clickable, so the scale follows the real press gesture.
  val source = remember { MutableInteractionSource() }
  val pressed by source.collectIsPressedAsState()
  // Disabled elements stay at full size. Enabled ones animate to 95% while held and back to 1f on
  // release.
  val scale by animateFloatAsState(if (pressed && enabled) 0.95f else 1f, label = "pressScale")
  // graphicsLayer scales only the drawing, around the centre by default, so the layout size and
  // the neighbouring elements do not move.
  graphicsLayer {
    scaleX = scale
    scaleY = scale
  }.clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)
}

/** 顶部栏：返回 + 标题 + 右侧操作 */
@Composable
fun TopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The 38 dp circle is the back button's tap target, larger than the icon centred in it.
    Box(
      Modifier.size(38.dp).clip(CircleShape).pressScaleClickable(onClick = onBack),
      contentAlignment = Alignment.Center,
    ) {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = MaterialTheme.colorScheme.onBackground)
    }
    Spacer(Modifier.width(6.dp))
    // weight(1f) gives the title all leftover width, so a long title ellipsizes on one line and
    // the actions stay at the right end.
    Text(
      title,
      modifier = Modifier.weight(1f),
      color = MaterialTheme.colorScheme.onBackground,
      style = MaterialTheme.typography.titleMedium,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    actions()
  }
}

/** 空态 / 错误态：图标 + 文案 + 可选操作 */
@Composable
fun StateBox(icon: String?, text: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
  Column(
    modifier = Modifier.fillMaxSize().padding(32.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The icon is a text string, such as an emoji, drawn at 40 sp. A null icon drops both the text
    // and its spacer.
    if (icon != null) {
      Text(icon, fontSize = 40.sp)
      Spacer(Modifier.height(12.dp))
    }
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
    // The action appears only when both the label and the callback are given; either one alone
    // shows nothing.
    if (actionLabel != null && onAction != null) {
      Spacer(Modifier.height(16.dp))
      // Padding comes after clip, background and the click modifier, so the padded area is both
      // tinted and tappable.
      Text(
        actionLabel,
        modifier = Modifier
          .clip(RoundedCornerShape(20.dp))
          .background(cf.accentSoft)
          .pressScaleClickable(onClick = onAction)
          .padding(horizontal = 18.dp, vertical = 8.dp),
        color = cf.accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
      )
    }
  }
}

/** 加载中：转圈 + 文案 */
@Composable
fun LoadingBox(text: String) {
  Column(
    modifier = Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    CircularProgressIndicator(Modifier.size(28.dp), color = cf.accent, strokeWidth = 2.5.dp)
    Spacer(Modifier.height(12.dp))
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
  }
}

/** 小胶囊标签；给了 onClick 才可点 */
@Composable
fun Pill(text: String, color: Color, onClick: (() -> Unit)? = null) {
  // The text is drawn in the given colour on the same colour at 12% alpha. Without onClick,
  // nothing is added to the modifier chain and the pill cannot be tapped.
  Text(
    text,
    modifier = Modifier
      .clip(RoundedCornerShape(20.dp))
      .background(color.copy(alpha = 0.12f))
      .then(if (onClick != null) Modifier.pressScaleClickable(onClick = onClick) else Modifier)
      .padding(horizontal = 10.dp, vertical = 4.dp),
    color = color,
    fontSize = 12.sp,
  )
}

/** 分组标题（设置页等） */
@Composable
fun SectionTitle(text: String) {
  Text(
    text,
    modifier = Modifier.padding(start = 18.dp, end = 18.dp, top = 18.dp, bottom = 6.dp),
    color = cf.textDim,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold,
  )
}

/** 紧凑作品行：色块 + 标题 + 作者与计数，右侧可放操作 */
@Composable
fun MiniWorkRow(
  work: Work,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  showFav: Boolean = false,
  trailing: (@Composable () -> Unit)? = null,
) {
  val accent = parseHexColor(work.accent, cf.accent)
  Row(
    modifier = modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(14.dp))
      .background(cf.surface)
      .pressScaleClickable(onClick = onClick)
      .padding(10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The square tile is shaded from the accent to the same colour at 45% alpha.
    Box(
      Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(Brush.linearGradient(listOf(accent, accent.copy(alpha = 0.45f)))),
      contentAlignment = Alignment.Center,
    ) {
      // Shows the title's first character. An empty title gives an empty take(1) and a leading
      // space gives a blank one, and both become "?".
      Text(work.title.take(1).ifBlank { "?" }, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.width(10.dp))
    Column(Modifier.weight(1f)) {
      Text(work.title, color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
      Spacer(Modifier.height(2.dp))
      // With showFav true this reads "♥ L · ★ F · V 次浏览", with each number passed through fmt.
      // Without showFav the ★ part is left out.
      val counts = "♥ ${fmt(work.stats.likes)}" + (if (showFav) " · ★ ${fmt(work.stats.favorites)}" else "") + " · ${fmt(work.views)} 次浏览"
      Text("${work.author.name.ifBlank { "匿名" }} · $counts", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // The trailing slot and its 8 dp gap are added only when trailing is given.
    if (trailing != null) {
      Spacer(Modifier.width(8.dp))
      trailing()
    }
  }
}
