/*
 * Keeps unsent message drafts per conversation id in a private SharedPreferences file, stored as
 * one JSON object string under a single key. Every public method reads and parses the whole map,
 * and the writers change one entry and serialise the whole map back, so drafts for other
 * conversations are carried along unchanged. Moshi adapters for a String-to-String map do the
 * conversion both ways.
 */
package com.melvinia.beacon.articles

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.internal.chat.extensions.getStringOrEmpty
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class DraftStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("com.melvinia.beacon.prefs.draft", Context.MODE_PRIVATE)

    private fun readDrafts(): MutableMap<String, String> {
        val drafts = prefs.getStringOrEmpty("com.melvinia.beacon.prefs.draft")
        // An empty stored string, as before any draft is saved, gives a fresh empty map without
        // parsing.
        return if (drafts.isEmpty()) mutableMapOf()
        else {
            val moshi = Moshi.Builder().build()
            val adapter =
                moshi.adapter<MutableMap<String, String>>(
                    Types.newParameterizedType(
                        MutableMap::class.java,
                        String::class.java,
                        String::class.java
                    )
                )
            adapter.fromJson(drafts)!!
        }
    }

    private fun writeDrafts(map: Map<String, String>) {
        val moshi = Moshi.Builder().build()
        val adapter =
            moshi.adapter<Map<String, String>>(
                Types.newParameterizedType(
                    Map::class.java,
                    String::class.java,
                    String::class.java
                )
            )

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next readDrafts already sees the change.
        prefs
            .edit()
            .putString("com.melvinia.beacon.prefs.draft", adapter.toJson(map))
            .apply()
    }

    fun getDraft(conversationId: String): String {
        val drafts = readDrafts()
        return if (drafts.containsKey(conversationId)) drafts[conversationId]!! else ""
    }

    fun saveDraft(conversationId: String, draft: String) {
        val drafts = readDrafts()
        drafts[conversationId] = draft
        writeDrafts(drafts)
    }

    fun hasDraft(conversationId: String): Boolean {
        val drafts = readDrafts()
        // A draft saved as an empty string counts as absent here, while getDraft returns an empty
        // string for it either way.
        return drafts.containsKey(conversationId) && drafts[conversationId]!!.isNotEmpty()
    }

    fun clearDraft(conversationId: String) {
        val drafts = readDrafts()
        drafts.remove(conversationId)
        writeDrafts(drafts)
    }
}
