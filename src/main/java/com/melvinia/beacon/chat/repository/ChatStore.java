package com.melvinia.beacon.chat.repository;

import com.melvinia.beacon.internal.chat.common.ChatStateManager.ChatState;
import com.melvinia.beacon.internal.chat.common.ChatStateManager.EndReason;

/**
 * Persisted state for one chat session: the chat token, the chat id, the chat state and the end
 * reason.
 */
public interface ChatStore {

  String getChatToken();

  boolean isCurrentChat(String chatId);

  String getChatId();

  void setChatId(String chatId);

  ChatState getChatState();

  void setChatState(ChatState chatState);

  EndReason getEndReason();

  void setEndReason(EndReason endReason);

  void setChatToken(String chatToken);

  void clear();
}
