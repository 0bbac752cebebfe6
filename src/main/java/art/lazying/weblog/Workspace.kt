/*
 * Holds one serializable snapshot of local state: chats, queued messages, drafts, tracked jobs,
 * publications, blogs, remote posts grouped by string key, and reference labels.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding data that lacks any key still succeeds, yielding empty
 * collections, no selected chat or draft attempt, and agent "balanced".
 */
@Serializable
data class Workspace(
    val chats: List<LocalChat> = emptyList(),
    val selectedChat: String? = null,
    val queue: List<QueuedMessage> = emptyList(),
    val drafts: List<SavedDraft> = emptyList(),
    val jobs: List<TrackedJob> = emptyList(),
    val publications: List<PublishOperation> = emptyList(),
    val draftAttempt: DraftAttempt? = null,
    val blogs: List<Blog> = emptyList(),
    val remotePosts: Map<String, List<RemotePost>> = emptyMap(),
    val agent: String = "balanced",
    val referenceLabels: Map<String, ReferenceLabel> = emptyMap(),
)
