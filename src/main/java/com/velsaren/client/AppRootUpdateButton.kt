package com.velsaren.client

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velsaren.client.data.AppVersion
import com.velsaren.client.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** "立即下载"按钮，处理点击逻辑 */
@Composable
internal fun AppRootUpdateButton(
    version: AppVersion,
    repo: Repository,
    context: Context,
    scope: CoroutineScope,
    isUpdateDismissed: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    // The prompt is marked dismissed before the link is opened, so it stays hidden even if opening
    // fails.
    Button(
        onClick = {
            isUpdateDismissed.value = true
            try {
                // A blank apkUrl falls back to a fixed APK file name under the API base address.
                val url = version.apkUrl.ifBlank { "${repo.api.base}/codeflow-app.apk" }
                // startActivity throws if no installed app can handle this view intent; the catch
                // turns that into a snackbar.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                // showSnackbar is a suspend function, so it runs in a coroutine launched from the
                // given scope.
                scope.launch {
                    snackbarHostState.showSnackbar(
                        "无法打开下载链接，请到网页端「安卓 App 下载」获取"
                    )
                }
            }
        }
    ) {
        Text("立即下载")
    }
}
