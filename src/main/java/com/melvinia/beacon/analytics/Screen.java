/*
 * Eight screen constants in a fixed order, with no other data.
 */
package com.melvinia.beacon.analytics;

public enum Screen {
  CONFIG,
  SUGGESTIONS,
  SEARCH,
  SEND_MESSAGE,
  ARTICLE,
  CONVERSATIONS,
  CONVERSATION,
  COMPOSE_REPLY
}
