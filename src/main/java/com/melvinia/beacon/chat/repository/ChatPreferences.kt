/*
 * Stores a chat session's id, token, state and end reason as strings in a private
 * SharedPreferences file behind ChatStore. State and end reason are saved by enum name and read
 * back with valueOf. Setters use apply, which writes to disk in the background, whereas clear
 * commits.
 */
package com.melvinia.beacon.chat.repository

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.internal.chat.common.ChatStateManager.ChatState
import com.melvinia.beacon.internal.chat.common.ChatStateManager.EndReason
import com.melvinia.beacon.internal.chat.extensions.getStringOrEmpty

internal class ChatPreferences(context: Context) : ChatStore {

    /**
     * Each key is read and written only in this class; renaming one leaves values saved under the
     * old key unread.
     */
    private val chatIdKey = "com.melvinia.beacon.CHAT_ID"
    private val chatTokenKey = "com.melvinia.beacon.CHAT_TOKEN"
    private val chatStateKey = "com.melvinia.beacon.CHAT_STATE"
    private val finishedReasonKey = "com.melvinia.beacon.FINISHED_REASON"

    private val preferences: SharedPreferences = context.getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE
    )

    /**
     * An unset state reads as IDLE because its name is the default; a stored name must match a
     * ChatState constant for valueOf.
     */
    override fun getChatState(): ChatState {
        return ChatState.valueOf(preferences.getStringOrEmpty(chatStateKey, ChatState.IDLE.name))
    }

    override fun setEndReason(value: EndReason) {
        preferences.edit().putString(finishedReasonKey, value.name).apply()
    }

    override fun setChatState(value: ChatState) {
        preferences.edit().putString(chatStateKey, value.name).apply()
    }

    /**
     * True only when the given id equals the stored one exactly.
     */
    override fun isCurrentChat(chatId: String): Boolean {
        return getChatId() == chatId
    }

    override fun getChatId(): String {
        return preferences.getStringOrEmpty(chatIdKey)
    }

    override fun setChatId(value: String) {
        preferences.edit().putString(chatIdKey, value).apply()
    }

    /**
     * An unset end reason reads as NOT_FINISHED, passed as the default.
     */
    override fun getEndReason(): EndReason {
        return EndReason.valueOf(preferences.getStringOrEmpty(finishedReasonKey, EndReason.NOT_FINISHED.name))
    }

    override fun setChatToken(value: String) {
        preferences.edit().putString(chatTokenKey, value).apply()
    }

    override fun clear() {
        // Only the session's id and token go: the chat state and end reason are ChatStateManager's,
        // and a reset has already set them when its data is removed. commit writes synchronously,
        // unlike apply used elsewhere, so the values are gone when this returns.
        preferences.edit().remove(chatIdKey).remove(chatTokenKey).commit()
    }

    override fun getChatToken(): String {
        return preferences.getStringOrEmpty(chatTokenKey)
    }

    companion object {
        private const val PREFERENCES_NAME = "com.melvinia.beacon.chat_prefs"
    }
}
