/*
 * Keeps the live InnerAudioContext objects in one list and finds each by its string id. Every
 * operation acts on the first context with a matching id, and an unknown id is a silent no-op.
 * createContext keeps ids unique by destroying and removing any earlier context with the same id.
 * destroy and release also remove the context from the list, while destroyAll leaves the destroyed
 * contexts in it.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.main.host.Host

internal class InnerAudioContextManager(
    private val api: InnerAudioApi?,
    private val host: Host
) {

    private val innerAudioContexts by lazy { mutableListOf<InnerAudioContext>() }

    fun findById(id: String): InnerAudioContext? {
        return innerAudioContexts.find { it.id == id }
    }

    fun pause(id: String) {
        innerAudioContexts.find { it.id == id }?.pause(true)
    }

    /**
     * Stops the context rather than destroying it, then drops it from the list.
     */
    fun release(id: String) {
        innerAudioContexts.find { it.id == id }?.let {
            it.stop()
            innerAudioContexts.remove(it)
        }
    }

    fun stop(id: String) {
        innerAudioContexts.find { it.id == id }?.stop()
    }

    fun createContext(
        id: String,
        src: String,
        startTime: Double,
        autoplay: Boolean,
        loop: Boolean,
        volume: Float,
        rate: Float,
        extra: Long? = null,
        listener: InnerAudioContext.PlaybackListener? = null
    ) {
        // Destroying before removing lets the old players release their resources. After the add,
        // the list holds one context for this id.
        innerAudioContexts.filter { it.id == id }.forEach { it.destroy() }
        innerAudioContexts.removeAll { innerAudioContext -> innerAudioContext.id == id }
        val context =
            InnerAudioContext(
                api = api,
                activity = host.activity,
                host = host,
                id = id,
                src = src,
                startTime = startTime,
                obeyMuteSwitch = false,
                autoplay = autoplay,
                loop = loop,
                volume = volume,
                playbackRate = rate,
                extra = extra,
                playbackListener = listener
            )
        innerAudioContexts.add(context)
    }

    fun updateContext(
        id: String,
        src: String,
        isPlayMethod: Boolean,
        autoplay: Boolean,
        startTime: Double,
        loop: Boolean,
        volume: Float,
        rate: Float,
        extra: Long? = null
    ) {
        innerAudioContexts.find { it.id == id }?.update(
            src,
            isPlayMethod,
            autoplay, startTime, loop, volume, rate, extra
        )
    }

    fun seek(id: String, position: Double) {
        innerAudioContexts.find { it.id == id }?.seek(true, position, true)
    }

    fun destroy(id: String) {
        innerAudioContexts.find { it.id == id }?.let {
            it.destroy()
            innerAudioContexts.remove(it)
        }
    }

    fun destroyAll() {
        // The destroyed contexts stay in the list, so a later findById can still return them.
        innerAudioContexts.forEach {
            it.destroy()
        }
    }
}
