package com.melvinia.beacon.chat.repository;

/**
 * Implemented by types that expose a string tag.
 */
public interface Tagged {
  String getTag();
}
