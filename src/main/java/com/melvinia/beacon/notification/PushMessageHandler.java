package com.melvinia.beacon.notification;

import java.util.Map;

/**
 * Handles the data of a push message and returns whether it was handled.
 */
public interface PushMessageHandler {
  /**
   * False means the data was not recognised, or could not be processed.
   */
  boolean handle(Map<String, String> data);
}
