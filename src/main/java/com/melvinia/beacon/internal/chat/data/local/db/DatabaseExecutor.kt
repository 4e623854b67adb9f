package com.melvinia.beacon.internal.chat.data.local.db

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One thread runs all posted work in submission order, so queued writes never overlap.
 */
private val executor: ExecutorService = Executors.newSingleThreadExecutor()

// Runs the given work on a single shared background thread
internal fun execute(f: () -> Unit) = executor.execute(f)
