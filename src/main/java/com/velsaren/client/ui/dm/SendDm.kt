package com.velsaren.client.ui.dm

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.DmMessage
import com.velsaren.client.data.Repository

/**
 * Отправить DM; при успехе заменить оптимистичную запись ответом сервера,
 * при ошибке — убрать её и восстановить ввод.
 * [sendingMutable] сбрасывается в конце.
 */
internal suspend fun sendDmMessage(
    repo: Repository,
    peerId: String,
    text: String,
    msgs: SnapshotStateList<DmMessage>,
    localId: String,
    sendingMutable: MutableState<Boolean>,
    inputMut: MutableState<String>,
    errMut: MutableState<String?>,
) {
    // The optimistic entry with id localId is expected to be in msgs already; this call only
    // replaces or removes it.
    when (val sent = repo.api.sendDm(peerId, text)) {
        is ApiResult.Ok -> {
            val i = msgs.indexOfFirst { it.id == localId }
            val real = sent.value
            // If the entry is gone, for example after the list was reloaded, or the server
            // returned null, the optimistic entry is left unchanged.
            if (i >= 0 && real != null) msgs[i] = real
        }
        is ApiResult.Err -> {
            // Откатить оптимистичную запись и вернуть текст в поле ввода
            msgs.removeAll { it.id == localId }
            // Restoring the text lets the user retry without retyping it.
            setChatInput(inputMut, text)
            setChatSendErr(errMut, sent.message)
        }
    }
    // Runs after both branches, so the sending flag is cleared on success and on failure alike.
    setChatSending(sendingMutable, false)
}
