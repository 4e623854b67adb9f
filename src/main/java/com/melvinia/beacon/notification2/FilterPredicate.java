package com.melvinia.beacon.notification2;

import java.util.Map;

/**
 * Tests a string map and returns whether it passes.
 */
public interface FilterPredicate {
  boolean matches(Map<String, String> map);
}
