/*
 * Builds a multipart form for realtime channel authorization, and makes ErrorApi values with code
 * 0.
 */
package com.melvinia.beacon.internal.chat.model

import okhttp3.MultipartBody

/**
 * Sends the socket id and one channel, as the first indexed channel entry.
 */
internal fun createRealtimeAuthRequestBody(socketId: String,
                                  channelName: String): MultipartBody = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addFormDataPart("socket_id", socketId)
    .addFormDataPart("channel_name[0]", channelName)
    .build()

internal fun invalidErrorApi(): ErrorApi = ErrorApi(0, null)

internal fun unknownErrorApi(): ErrorApi = ErrorApi(0, "Unknown error")
