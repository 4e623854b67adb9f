package com.melvinia.beacon.chat.repository;

/**
 * Gives a new id on each call, for chats and for the events and attachments sent in them.
 */
public interface ChatIdGenerator {
  /**
   * The format is up to the implementation. Callers rely only on each value being new.
   */
  String generateId();
}
