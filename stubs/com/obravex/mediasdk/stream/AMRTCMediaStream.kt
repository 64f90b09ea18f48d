// Stands in for the media engine's stream (com.obravex.mediasdk is not served): no media flows,
// it keeps its id, its media types and the views it plays into.
package com.obravex.mediasdk.stream

import com.obravex.mediasdk.connection.AMRTCMediaConnection
import com.obravex.mediasdk.render.AMRTCRenderView
import java.util.UUID

class AMRTCMediaStream(val options: AMRTCMediaStreamOptions, val callback: AMRTCMediaStreamEventCallback?) {

    val streamId: String = options.id ?: UUID.randomUUID().toString()

    /** Network grade 0..5 measured on the stream; -1 while nothing was measured. */
    var netGrade = -1
        internal set

    /** "DISCONNECTED", "WEAK", or null while nothing was measured. */
    var netStatus: String? = null
        internal set

    private val views = LinkedHashSet<AMRTCRenderView>()

    /** The views this stream plays into. */
    val playViews: Set<AMRTCRenderView>
        get() = synchronized(views) { views.toSet() }

    /**
     * Creates the stream on the connection, which reports AMRTCMediaStreamStateCreateSuccess on its thread.
     */
    fun initStream(connection: AMRTCMediaConnection?) {
        connection?.createStream(this)
    }

    fun playWithView(view: AMRTCRenderView) {
        synchronized(views) { views.add(view) }
    }

    fun stopPlayWithView(view: AMRTCRenderView) {
        synchronized(views) { views.remove(view) }
    }

    fun stopAllPlayView() {
        synchronized(views) { views.clear() }
    }
}
