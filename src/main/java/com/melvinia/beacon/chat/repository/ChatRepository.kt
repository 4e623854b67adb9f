package com.melvinia.beacon.chat.repository

import com.melvinia.beacon.articles.DataSource
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.data.local.db.ChatDao
import com.melvinia.beacon.internal.chat.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.chat.data.local.db.UserDb
import com.melvinia.beacon.internal.chat.data.local.db.UserDbSamples
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.ui.api.ApiClient
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.melvinia.beacon.model.BeaconUser

/**
 * The current chat's id lives in the datastore; every lookup of the current chat reads it back
 * from there.
 */
internal class ChatRepository(
    private val chatIdGenerator: ChatIdGenerator,
    private val beaconApiClient: ApiClient,
    private val chatApiClient: ChatDataSource,
    private val chatDatastore: ChatStore,
    private val chatDao: ChatDao,
    private val userRepo: UserRepository,
    private val mapper: Mapper
) {
    private fun findCachedChat(id: String): ChatEnvelopeDB? = chatDao.getChatById(id)

    /**
     * The id must be stored before anything else so later calls to getChatId find this chat;
     * the customer is saved too so getCurrentCustomerOrEmpty can resolve them.
     */
    private fun cacheEnvelope(it: ChatEnvelopeApi): ChatEnvelopeDB {
        // The stored value is the id of the current chat
        with(chatDatastore) {
            setChatId(it.id)
        }
        userRepo.saveUser(it.customer)
        return mapper
            .mapToDb(it)
            .also { chatDao.insertChat(it) }
    }

    /**
     * Returns the agent of the current chat; null when no chat is cached or no agent has been
     * assigned yet.
     */
    fun getCurrentAgent(): UserDb? {
        return findCachedChat(
            chatDatastore.getChatId()
        )?.agentId?.let { userRepo.findUser(it) }
    }

    /**
     * Any source other than CACHE goes to the network, and the result overwrites the stored row.
     */
    suspend fun loadChat(
        source: DataSource = DataSource.REMOTE
    ): ChatEnvelopeDB? {
        return when (source) {
            DataSource.CACHE -> findCachedChat(chatDatastore.getChatId())
            else -> fetchChat()
        }
    }

    /**
     * Uses updateChat, not insert, so this expects the chat to be cached already by createChat.
     */
    private suspend fun fetchChat(): ChatEnvelopeDB {
        return chatDatastore
            .getChatId()
            .let { chatApiClient.getChat(it) }
            .let { mapper.mapToDb(it) }
            .also { chatDao.updateChat(it) }
    }

    /**
     * The chat token is stored before the chat is created, and the chat id is a fresh one on each
     * call.
     */
    suspend fun createChat(
        subject: String,
        user: BeaconUser,
        events: List<TimelineEvent>,
        installId: String?
    ): ChatEnvelopeDB {
        val chatToken = beaconApiClient.fetchChatToken(user.name).orEmpty()
        chatDatastore.setChatToken(chatToken)
        val createdChat = chatApiClient.createChat(
            chatId = chatIdGenerator.generateId(),
            subject = subject,
            events = events,
            installId = installId
        )

        return cacheEnvelope(createdChat)
    }

    /**
     * An agent without an id is ignored entirely, so nothing is saved for them.
     */
    fun updateAgent(agent: UserApi) {
        val agentId = agent.id?.toLong() ?: return
        userRepo.saveUser(agent)
        chatDao.updateAgentId(agentId, chatDatastore.getChatId())
    }

    /**
     * Returns the customer of the current chat; falls back to an empty sample user instead of null
     * when no chat is cached.
     */
    fun getCurrentCustomerOrEmpty() = findCachedChat(chatDatastore.getChatId())
        ?.let { userRepo.findUser(it.customerId) }
        ?: UserDbSamples.empty()
}
