/*
 * Shows a vertical feed from the repository, one work per page, with pull-to-refresh and a corner
 * refresh button that share one refreshing flag. On first composition it loads the feed only when
 * it is empty, and refreshes the current user when logged in. A when block chooses between a
 * pulsing skeleton, an error screen with retry, an empty message, or the pager; once items exist,
 * errors show as a banner drawn over the pager instead. Each page checks whether to prefetch more
 * items, reports a view for its work, and hands drawing to FeedPageContent.
 */
package com.velsaren.client.ui.feed

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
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
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.velsaren.client.data.Author
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import com.velsaren.client.ui.components.pressScaleClickable
import com.velsaren.client.ui.theme.cf
import kotlinx.coroutines.launch

/**
 * 竖向信息流：每页一件作品，上下滑动切换。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedScreen(
  repo: Repository,
  onOpenComments: (Work) -> Unit,
  onOpenAuthor: (Author) -> Unit,
  onNeedLogin: () -> Unit,
) {
  val scope = rememberCoroutineScope()
  // The page count is read through a lambda, so the pager uses the current feed size rather than a
  // size fixed at first composition.
  val pagerState = rememberPagerState(pageCount = { repo.feed.size })

  // 仅在 Feed 为空时才拉取；已登录则刷新个人信息
  LaunchedEffect(Unit) {
    // Keyed on Unit, this runs once when the screen enters composition, so coming back to a feed
    // that is already loaded keeps its items and position.
    if (repo.feed.isEmpty()) repo.loadFeed(reset = true)
    if (repo.loggedIn) repo.refreshMe()
  }

  // 刷新状态：下拉刷新与右上角刷新按钮共用
  val refreshing = remember { mutableStateOf(false) }
  // This state is passed to the box below, so the pull gesture and the indicator use the same
  // state object.
  val pullRefreshState = androidx.compose.material3.pulltorefresh.rememberPullToRefreshState()

  PullToRefreshBox(
    isRefreshing = refreshing.value,
    onRefresh = {
      if (!refreshing.value) {
        // The guard and this flag stop a second pull from starting an overlapping reload while one
        // is still running.
        refreshing.value = true
        scope.launch {
          // runCatching keeps a failed load from escaping the coroutine, so the next line always
          // clears the flag and the spinner stops.
          runCatching { repo.loadFeed(reset = true) }
          refreshing.value = false
        }
      }
    },
    modifier = Modifier.fillMaxSize(),
    state = pullRefreshState,
  ) {
    Box(modifier = Modifier.fillMaxSize()) {
    // 右上角显式刷新按钮
    if (repo.feed.isNotEmpty()) {
      Box(
        modifier = Modifier
          .align(androidx.compose.ui.Alignment.TopEnd)
          .zIndex(1f) // 位于稍后组合的 VerticalPager 之上，才能点到
          .padding(top = 6.dp, end = 10.dp)
          .clip(androidx.compose.foundation.shape.CircleShape)
          .background(cf.surface.copy(alpha = 0.92f))
          .size(38.dp)
          .pressScaleClickable(enabled = !refreshing.value) {
            // This is the same path as onRefresh; enabled = !refreshing.value already blocks taps
            // while either trigger is loading.
            refreshing.value = true
            scope.launch {
              runCatching { repo.loadFeed(reset = true) }
              refreshing.value = false
            }
          },
        contentAlignment = androidx.compose.ui.Alignment.Center,
      ) {
        // The button shows a spinner whenever a refresh is running, whether it came from this tap
        // or from a pull.
        if (refreshing.value) {
          CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.primary,
          )
        } else {
          Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "刷新",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
    }
    when {
      // Order matters: loading wins over an error while the feed is empty, and the empty-state
      // message shows only when neither applies. Once items exist, errors appear as a banner above
      // the pager, drawn over it, instead.
      repo.feed.isEmpty() && repo.feedLoading -> FeedSkeleton()
      repo.feed.isEmpty() && repo.feedError != null -> Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text("😕", fontSize = 40.sp)
        Spacer(Modifier.height(10.dp))
        Text(
          repo.feedError ?: "加载失败",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          fontSize = 13.5.sp,
          textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        // Retry does not touch the shared refreshing flag, so this screen changes to the skeleton
        // only if the repository reports feedLoading during the call.
        Button(onClick = { scope.launch { runCatching { repo.loadFeed(reset = true) } } }) { Text("重试") }
      }
      // Reached only when the feed is empty with no load running and no error.
      repo.feed.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("还没有作品，去发布第一个吧 ✨", color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
      else -> {
        // Feed 顶部错误横幅
        if (repo.feedError != null) {
          // The zIndex of 0.5 places the banner above the pager (default 0) and below the refresh
          // button (1). Without it, the pager would be drawn over the banner because it is
          // composed later.
          Box(
            Modifier.zIndex(0.5f) // 位于 VerticalPager 之上、刷新按钮之下
              .fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
              .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(8.dp))
              .padding(10.dp),
          ) {
            Text(
              repo.feedError ?: "刷新失败",
              color = MaterialTheme.colorScheme.onErrorContainer,
              fontSize = 12.sp,
            )
          }
        }
        // beyondViewportPageCount = 1 also composes one page on each side of the visible page, so
        // the effects below run for those neighbouring pages before they are seen.
        VerticalPager(
          state = pagerState,
          modifier = Modifier.fillMaxSize(),
          beyondViewportPageCount = 1,
        ) { page ->
          val work = repo.feed.getOrNull(page) ?: return@VerticalPager

          // 接近末尾时加载下一页
          LaunchedEffect(page, repo.feed.size) {
            // Prefetch begins once the visible page is one of the last two loaded pages: with 10
            // items, pages 8 and 9 trigger it. Keying on feed.size re-runs the check after a page
            // appends, and an ended feed has no further page, so nothing is requested.
            if (page >= repo.feed.size - 2 && !repo.feedEnded) {
              // Called without reset, unlike the refresh paths, so it asks for the next batch
              // instead of reloading from the start.
              runCatching { repo.loadFeed() }
            }
          }
          // 提交浏览数
          LaunchedEffect(work.id) {
            // Keyed on work.id, the view is reported once for each time this page enters
            // composition. A failure is ignored so the page still renders.
            runCatching { repo.api.view(work.id) }
          }

          // The pager scope (this) and the page index are passed on so the page content can work
          // with its own position.
          FeedPageContent(repo, onNeedLogin, scope, onOpenComments, onOpenAuthor, this, page)
        }
      }
    }
    }
  }
}

/** 首次加载骨架：头像 + 标题 + 画布占位 + 底部操作栏占位。 */
@Composable
private fun FeedSkeleton() {
  // The alpha moves from 0.35 to 0.75 over 700 ms and then reverses, so one full pulse takes 1.4
  // s. All placeholders share it, so they pulse together.
  val transition = rememberInfiniteTransition()
  val alpha by transition.animateFloat(
    initialValue = 0.35f,
    targetValue = 0.75f,
    animationSpec = infiniteRepeatable(
      animation = androidx.compose.animation.core.tween(700, easing = androidx.compose.animation.core.FastOutSlowInEasing),
      repeatMode = RepeatMode.Reverse,
    ),
    label = "skShimmer",
  )

  // 占位块：固定宽高的圆角闪烁矩形
  @Composable
  fun sk(w: Int, h: Int): Modifier =
    Modifier.size(w.dp, h.dp).clip(RoundedCornerShape(8.dp)).background(cf.surfaceHi.copy(alpha = alpha))

  Column(
    modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // 头像 + 昵称行占位
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The avatar circle uses the same pulsing alpha as sk but is built by hand, because it needs
      // a CircleShape clip instead of the rounded rectangle.
      Box(Modifier.size(40.dp).clip(CircleShape).background(cf.surfaceHi.copy(alpha = alpha)))
      Spacer(Modifier.width(10.dp))
      Column {
        Box(sk(120, 14))
        Spacer(Modifier.height(6.dp))
        Box(sk(70, 11))
      }
    }
    Spacer(Modifier.height(18.dp))
    // 画布占位
    Box(Modifier.fillMaxWidth(0.7f).height(20.dp).clip(RoundedCornerShape(6.dp)).background(cf.surfaceHi.copy(alpha = alpha)))
    Spacer(Modifier.height(8.dp))
    Box(Modifier.fillMaxWidth(0.45f).height(14.dp).clip(RoundedCornerShape(6.dp)).background(cf.surfaceHi.copy(alpha = alpha)))
    Spacer(Modifier.height(16.dp))
    // weight(1f) makes the canvas placeholder fill the height left after the fixed rows. At peak
    // alpha 0.75, its gradient runs from 0.6 at the top to 0.45 at the bottom.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
        .clip(RoundedCornerShape(16.dp))
        .background(Brush.verticalGradient(0f to cf.surfaceHi.copy(alpha = alpha * 0.80f), 1f to cf.bgDeep.copy(alpha = alpha * 0.60f))),
    )
    Spacer(Modifier.height(14.dp))
    // 底部操作栏占位
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
      // There are three action-bar placeholders, each 52 by 18 dp and spaced 24 dp apart.
      repeat(3) {
        Box(sk(52, 18))
      }
    }
  }
}
