/*
 * Builds the action row on an author's profile page inside a lazy list: follow, direct-message and
 * block buttons for other authors, or a plain boxed label when the profile is the viewer's own.
 * All three buttons check the repository's login state first and call onNeedLogin instead of
 * acting when logged out. State is shared through MutableState holders owned by the caller. Follow
 * writes to busyFollow, hint and profile through toggleFollowAndUpdate, and block only raises
 * confirmBlock for the caller to act on.
 */
package com.velsaren.client.ui.author

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsaren.client.data.Author
import com.velsaren.client.data.PublicProfile
import com.velsaren.client.data.Repository
import com.velsaren.client.ui.theme.cf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Being a LazyItemScope extension, it can only be called from inside a lazy list item block. The
 * caller must pass p as the loaded profile for authorId.
 */
@Composable
private fun LazyItemScope.AuthorActionsItem(
    isMe: Boolean,
    following: Boolean,
    repo: Repository,
    onNeedLogin: () -> Unit,
    scope: CoroutineScope,
    authorId: String,
    profile: MutableState<PublicProfile?>,
    onOpenDm: (Author) -> Unit,
    p: PublicProfile,
    busyFollow: MutableState<Boolean>,
    hint: MutableState<String?>,
    confirmBlock: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The branch depends only on isMe, so the viewer's own profile never shows follow, message
        // or block actions.
        if (!isMe) {
            Button(
                onClick =
                    {
                        if (!repo.loggedIn) onNeedLogin()
                        else {
                            // The flag is raised before the coroutine starts, so the recomposed
                            // button is disabled at once and a second tap cannot launch another
                            // toggle. Nothing here clears it again, so it stays up until
                            // toggleFollowAndUpdate or other code resets it.
                            busyFollow.value = true
                            // The current following value is passed in so toggleFollowAndUpdate knows
                            // which way to switch.
                            scope.launch { toggleFollowAndUpdate(repo, authorId, following, hint, profile, busyFollow) }
                        }
                    },
                modifier = Modifier.weight(1f).height(40.dp),
                enabled = !busyFollow.value,
                shape = RoundedCornerShape(14.dp),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = if (following) cf.surface else cf.accent,
                        contentColor = if (following) MaterialTheme.colorScheme.onBackground else Color.White,
                    ),
            ) {
                // The same following flag chooses the colors above. When following, the button
                // uses the surface color with onBackground text; otherwise it uses the accent
                // color with white text.
                FollowButtonLabel(following)
            }
            OutlinedButton(
                onClick = {
                    when {
                        // The conversation target is built from the already loaded profile p, not
                        // fetched again by authorId.
                        !repo.loggedIn -> onNeedLogin()
                        else -> onOpenDm(p.toAuthor())
                    }
                },
                modifier = Modifier.weight(1f).height(40.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                AuthorDmLabel()
            }
            OutlinedButton(
                onClick = {
                    when {
                        // Tapping block does not block anyone. It only sets confirmBlock, so a
                        // confirmation step elsewhere must read it.
                        !repo.loggedIn -> onNeedLogin()
                        else -> confirmBlock.value = true
                    }
                },
                modifier = Modifier.height(40.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                AuthorConfirmBlockLabel()
            }
        } else {
            // Weight 1 fills the row's whole width, where other profiles split it between the
            // follow and message buttons.
            Box(
                Modifier.weight(1f).height(40.dp).background(cf.surface, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) { Text("这是你自己", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
        }
    }
}

/** 关注按钮内容：同 AuthorScreenFollowLabel（图标 + 已关注/关注） */
@Composable
private fun RowScope.FollowButtonLabel(following: Boolean) = AuthorScreenFollowLabel(following)(this)

@Composable
private fun AuthorDmLabel() = Text("私信", fontSize = 14.sp)

@Composable
private fun AuthorConfirmBlockLabel() = Text("拉黑", fontSize = 14.sp)
