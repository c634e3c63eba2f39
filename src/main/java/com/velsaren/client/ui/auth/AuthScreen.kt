/*
 * Renders one Compose screen that switches between login and registration over a single set of
 * remembered state, and submits through the repository. Toggling isRegister restarts the
 * LaunchedEffect, which fetches the math captcha for register mode or clears it for login mode.
 * The submit box launches a coroutine that calls register or login. On success it calls onDone; on
 * failure it shows the returned message and, in register mode, fetches a fresh captcha. loading
 * disables the button and swaps its label for a spinner, while error is shared by captcha and
 * submit failures and cleared on every mode switch and submission.
 */
package com.velsaren.client.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.Repository
import com.velsaren.client.ui.components.clickableNoRipple
import com.velsaren.client.ui.components.pressScaleClickable
import com.velsaren.client.ui.theme.cf
import kotlinx.coroutines.launch

/**
 * 登录 / 注册页（统一）：
 *  - 账号字段上限 20；提交仅要求账号与密码非空；登录不显示验证码，注册需要数学验证码
 *  - 底部显示密码要求
 */
@Composable
fun AuthScreen(repo: Repository, initialRegister: Boolean = false, onDone: () -> Unit, onBack: () -> Unit) {
    // The click handler's coroutine runs in this scope, which is tied to the screen's composition
    // rather than to the button.
    val scope = rememberCoroutineScope()
    // remember has no key, so initialRegister is read only on first composition; later changes to
    // the argument do not switch the mode.
    var isRegister by remember { mutableStateOf(initialRegister) }
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Both captcha fields are written together from the captcha pair: first is the id sent with
    // register, second is the expression shown. captchaAnswer keeps its text across reloads and
    // mode switches.
    var captchaId by remember { mutableStateOf<String?>(null) }
    var captchaExpr by remember { mutableStateOf<String?>(null) }
    var captchaAnswer by remember { mutableStateOf("") }

    // Local suspend helper shared by the effect and the submit coroutine; on Err it writes only
    // error and leaves the id and expression as they were.
    suspend fun loadCaptcha() {
        when (val r = repo.api.captcha()) {
            is ApiResult.Ok -> { captchaId = r.value.first; captchaExpr = r.value.second }
            is ApiResult.Err -> { error = r.message }
        }
    }

    // Keyed on isRegister, so this runs on first composition and again on each toggle; a toggle
    // during a fetch cancels the running effect and starts a new one.
    LaunchedEffect(isRegister) {
        error = null
        // A failed captcha fetch shows its error and leaves captchaExpr null, which hides the
        // answer field entirely while register stays submittable.
        if (isRegister) loadCaptcha() else { captchaId = null; captchaExpr = null }
    }

    // imePadding comes before verticalScroll so the scrollable area ends above the keyboard; the
    // 24dp padding comes after it and therefore scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        // clip comes before background so the 40dp fill is drawn round; tapping it only calls
        // onBack and leaves all local state untouched.
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(cf.surface)
                .pressScaleClickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = MaterialTheme.colorScheme.onBackground)
        }

        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Decorative badge using the same cf.accent to cf.accent2 gradient as the submit
            // button.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        Brush.linearGradient(listOf(cf.accent, cf.accent2))
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text("⚡", color = Color(0xFF0B1120), fontSize = 19.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column {
                // The heading and the subtitle below it both follow isRegister, so they change as
                // soon as the mode is toggled.
                Text(
                    if (isRegister) "加入代码流" else "欢迎回来",
                    style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground
                )
                Text(
                    if (isRegister) "注册后即可发布作品、点赞与评论" else "登录以同步你的作品与收藏",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp
                )
            }
        }
        Spacer(Modifier.height(28.dp))

        // An edit that would exceed 20 characters is dropped whole rather than cut: with 18
        // characters typed, pasting 5 gives 23, so the field stays at the 18.
        OutlinedTextField(
            value = account, onValueChange = { if (it.length <= 20) account = it },
            label = { Text("账号") }, singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)
        )
        Spacer(Modifier.height(12.dp))
        // No length rule is applied here; the only client check on the password is the non-blank
        // test in canSubmit.
        OutlinedTextField(
            value = password, onValueChange = { password = it },
            label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)
        )

        // Shown only in login mode, directly under the password field.
        if (!isRegister) {
            Spacer(Modifier.height(8.dp))
            Text(
                "忘记密码？暂不支持自助找回，请联系管理员重置。",
                modifier = Modifier.fillMaxWidth(), color = cf.textDim, fontSize = 11.5.sp
            )
        }

        // Both conditions are needed: in register mode the row stays hidden until loadCaptcha has
        // set an expression.
        if (isRegister && captchaExpr != null) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "$captchaExpr = ?",
                    color = cf.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                )
                Spacer(Modifier.width(10.dp))
                // The same all-or-nothing cap applies with 6 characters; KeyboardType.Number only
                // picks the soft keyboard, so pasted text can still contain non-digits.
                OutlinedTextField(
                    value = captchaAnswer, onValueChange = { if (it.length <= 6) captchaAnswer = it },
                    label = { Text("答案") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp)
                )
            }
        }

        // The spacer and message exist only while error is non-null, so clearing it removes the
        // gap as well.
        error?.let {
            Spacer(Modifier.height(14.dp))
            // A message containing "成功" (success) is drawn in the accent colour; any other message
            // uses the theme's error colour.
            Text(it, color = if (it.contains("成功")) cf.accent else MaterialTheme.colorScheme.error, fontSize = 13.sp, textAlign = TextAlign.Start)
        }

        Spacer(Modifier.height(22.dp))
        // Recomputed on every recomposition; whitespace-only input counts as blank, and the
        // captcha answer plays no part, so register can be submitted with an empty answer.
        val canSubmit = !loading && account.isNotBlank() && password.isNotBlank()
        Box(
            Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            cf.accent,
                            cf.accent2
                        )
                    )
                )
                .pressScaleClickable(enabled = canSubmit) {
                    // Setting loading before the launch makes canSubmit false on the next
                    // recomposition, which disables the button while the request runs.
                    loading = true; error = null
                    scope.launch {
                        // Both actions read isRegister and the field values when the coroutine
                        // starts, so a mode toggle while the request is in flight does not change
                        // which call is made.
                        // Both calls return null on success, else the server's error message.
                        when (val r = if (isRegister) {
                            // The answer goes through as typed (a string); a null captchaId, if
                            // the captcha never loaded, is sent as an empty id.
                            repo.register(account, password, captchaId ?: "", captchaAnswer)
                        } else {
                            repo.login(account, password)
                        }) {
                            null -> {
                                // Register already saves the session and sets me, so a successful
                                // register is logged in too and leaves the screen like a login.
                                onDone()
                            }
                            else -> {
                                error = r
                                // A failed register reloads the captcha because the old id is not
                                // reused after a submission; login never needs one. If that reload
                                // fails, its error replaces this one and the previous captcha
                                // stays on screen.
                                if (isRegister) loadCaptcha()
                            }
                        }
                        // This runs after either branch, so after a failed register the spinner
                        // stays until the captcha reload has finished; on success it runs after
                        // onDone returns.
                        loading = false
                    }
                }, contentAlignment = Alignment.Center
        ) {
            // While loading, the spinner replaces the label; otherwise the label follows the
            // current mode.
            if (loading) CircularProgressIndicator(Modifier.width(20.dp), color = Color(0xFF0B1120), strokeWidth = 2.dp)
            else Text(if (isRegister) "注册并登录" else "登录", color = Color(0xFF0B1120), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(14.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Switching mode clears the message and the password but keeps the account text; the
            // isRegister change also restarts the captcha effect.
            Text(
                if (isRegister) "已有账号？去登录" else "还没有账号？去注册",
                modifier = Modifier.clickableNoRipple { isRegister = !isRegister; error = null; password = "" },
                color = cf.accent, fontSize = 13.sp
            )
        }

        Spacer(Modifier.height(30.dp))
        // Static text: no rule it states is checked anywhere on this screen.
        Text(
            "密码要求：至少 12 位。我们仅存储加盐哈希，不保存明文。",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 16.sp
        )
    }
}
