package com.zenrorio.voiceclone.face

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * An event with a caller-chosen name and payload, dispatched to the view
 * identified by [surfaceId] and [viewTag].
 */
internal class DirectEvent(
    surfaceId: Int,
    viewTag: Int,
    private val name: String,
    private val payload: WritableMap
) : Event<DirectEvent>(surfaceId, viewTag) {
    /**
     * The caller's name is returned unchanged as the event name, so listeners must use exactly
     * that string.
     */
    override fun getEventName(): String = name
    override fun getEventData(): WritableMap = payload
}
