/*
 * Defines Koin modules for the chat data source and picks one by build type. The real module
 * registers a singleton ChatApiService and a ChatApiClient whose dependencies are resolved from
 * the container. The mock module registers a MockChatDataSource that reads from the app's assets.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.chat.repository.ChatStore
import com.melvinia.beacon.internal.chat.api.ChatApiService
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.api.ChatApiClient
import com.melvinia.beacon.internal.chat.api.MockChatDataSource
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.ui.BuildConfig
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

private val chatApi = module {

  single<ChatApiService> {
    ChatApiService.createService(get())
  }

  single<ChatDataSource> {
    ChatApiClient(
      datastore = get(),
      chatApiService = get(),
      chatDatastore = get<ChatStore>(),
      attachmentHelper = get<AttachmentManager>()
    )
  }

}

private val mockChatApi = module {

  single<ChatDataSource> {
    // androidContext() needs the Android context to be set when Koin starts, or resolution fails.
    MockChatDataSource(
      assetManager = androidContext().assets
    )
  }

}

/**
 * Selects the asset-backed mock data source when the build type is "mock".
 * */
fun provideChatApiModule() =
  when (BuildConfig.BUILD_TYPE) {
    "mock" -> mockChatApi
    else   -> chatApi
  }
