/*
 * Two-valued enum, CACHE and REMOTE, with no fields or methods.
 */
package com.melvinia.beacon.articles;

public enum DataSource {
  CACHE,
  REMOTE
}
