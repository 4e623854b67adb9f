package com.melvinia.beacon.chat.repository;

import com.melvinia.beacon.internal.chat.common.ChatStateManager.ChatState;
import com.melvinia.beacon.internal.chat.common.ChatStateManager.EndReason;

/**
 * Persisted state for one chat session, including the conversation id, draft text, chat state and
 * end reason.
 */
public interface ChatStore {

  String getConversationId();

  boolean hasPendingUpload(String str);

  String getDraftText();

  void setDraftText(String str);

  ChatState getChat();

  void setChat(ChatState chatState);

  EndReason getState();

  void setState(EndReason endReason);

  /**
   * Write-only here; no matching getter is declared.
   */
  void setUserId(String str);

  void clear();
}
