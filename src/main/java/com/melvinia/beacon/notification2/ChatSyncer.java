package com.melvinia.beacon.notification2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Kotlin suspend functions seen from Java through Continuation parameters.
 */
public interface ChatSyncer {

  Object flush(Continuation<? super Unit> continuation);

  boolean isActive();

  Object sendMessage(String str, Continuation<? super Unit> continuation);
}
