/*
 * Robolectric tests drive the meeting detail page against a test meeting server and check the
 * video grid through the views it lays out. They cover tile names and mic and signal icons, paging
 * dots, the full-screen view, the speaker strip, tips, emoji messages and grid spans. Each test
 * opens the page and lets peers join through join, which waits until the adapter has grown by that
 * many items. It then acts on the server, the page or the media callback and polls with waitFor
 * until the views match. The helpers read only the grid's attached child views, so they see the
 * tiles of the page that is laid out, not every adapter item.
 */
package com.alibaba.alimeeting.uisdk

import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.AMUIMeetingEmojiSelectFragment
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIUIIndicator
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEventCallback
import com.obravex.mediasdk.connection.AMRTCMediaStreamEvent
import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoGridTest : MeetingPageFixture() {
    /**
     * Set by each test through openPage; every view helper below reads it, so they may run only
     * after that call.
     */
    private lateinit var page: AMUIMeetingDetailActivity
    private val grid get() = page.findViewById<RecyclerView>(R.id.video_grid)
    /**
     * Only attached children count, so on a paged grid this is one page of tiles, as the paging
     * test shows with 9 tiles and then 1.
     */
    private val tiles get() = (0 until grid.childCount).map { grid.getChildAt(it) }
    private fun names() = tiles.map { it.findViewById<TextView>(R.id.user_name).text.toString() }
    private fun tile(name: String) = tiles.first { it.findViewById<TextView>(R.id.user_name).text.toString() == name }
    /**
     * Gives the resource id the drawable was created from, so icons are compared by id and not by
     * pixels; with bg set it reads the view background, which is where the voice indicator's icon
     * is checked.
     */
    private fun res(v: ImageView, bg: Boolean = false) = shadowOf(if (bg) v.background else v.drawable).createdFromResId
    /**
     * Yields the tip text only while the tip's grandparent container is visible, so a hidden tip
     * reads as null instead of its stale text.
     */
    private fun tip(): String? = page.findViewById<View>(R.id.meetingTipsContainer).findViewById<TextView>(R.id.meeting_tips_text)
        .takeIf { (it.parent.parent as View).visibility == View.VISIBLE }?.text?.toString()
    private fun ongoing(id: Int) = page.findViewById<View>(R.id.meetingOngoingLayout).findViewById<View>(id)
    private fun fullScreen() = page.findViewById<View>(R.id.singleFullScreenLayout)

    /** Grid (columns, rows) as laid out: the tiles' share of the grid's width and height. */
    private fun span() = tiles[0].let { Math.round(grid.width / it.width.toFloat()) to Math.round(grid.height / it.height.toFloat()) }

    /** The page dots' colours as drawn, the selected one white. */
    private fun dots(): List<Int> = ArrayList<Int>().also { drawn ->
        ongoing(R.id.page_indicator).draw(object : Canvas() {
            // Each circle the indicator draws is recorded in draw order, one colour per dot; with
            // two pages and the first selected this gives white, then 0x66FFFFFF.
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { drawn += paint.color }
        })
    }

    /**
     * The expected count is taken before the peers connect: with only Me shown and two joiners, n
     * is 3, and settle waits for the adapter to report 3.
     */
    private fun join(vararg who: String): List<Peer> {
        val n = grid.adapter!!.itemCount + who.size
        // Peers are made in argument order, so the returned list lines up with who, as
        // join("b")[0] relies on; uuid and token both derive from the given letter.
        return who.map { peer("member-$it", "token-$it") }.also { settle { grid.adapter!!.itemCount == n } }
    }

    /**
     * Settling needs the caller's condition, no pending layout on the decor view and no pending
     * adapter updates, because child views read earlier could still be the old ones.
     */
    private fun settle(what: () -> Boolean = { true }) =
        waitFor("laid out") { what() && !page.window.decorView.isLayoutRequested && !grid.hasPendingAdapterUpdates() }

    private fun doubleTap(v: View) {
        val t = SystemClock.uptimeMillis()
        // Two taps at one point: i / 2 * 100 gives down times t, t, t+100, t+100, while i * 60
        // steps event times to t, t+60, t+120, t+180.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
            .forEachIndexed { i, a -> v.dispatchTouchEvent(MotionEvent.obtain(t + i / 2 * 100, t + i * 60, a, 5f, 5f, 0)) }
    }

    /** The media engine reports [event] on the member's stream, which it measures as weak. */
    private fun engineReportsOnStream(uuid: String, event: AMRTCMediaStreamEvent = AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetWeak) {
        // Reads the manager's private callback field by reflection so stream events can be
        // injected as the media engine would send them; the cast needs the current manager to be
        // the implementation class.
        val cb = AMSDKMeetingManagerImpl::class.java.getDeclaredField("meetingCallbackHandler")
            .apply { isAccessible = true }.get(AMUIManagerHolder.curManager) as AMRTCMediaConnectionEventCallback
        // The WEAK status is what the speaker test expects to become the very-bad signal icon and
        // the bad-network tip.
        val stream = AMRTCMediaStream(AMRTCMediaStreamOptions.Builder().id(uuid).build(), null).apply { netStatus = "WEAK" }
        cb.onStreamEvent(event, stream)
    }

    @Test
    fun gridShowsATileForEachMemberWithNameMicAndNetwork() {
        page = openPage()
        assertEquals(listOf("Me"), names())
        // Alone in the meeting the page shows the single-enter tip, which is gone once a second
        // tile appears.
        assertEquals(app.getString(R.string.meeting_single_enter_tips), tip())
        val bob = join("b")[0]
        waitFor("Bob's tile") { names() == listOf("Me", "Bob") }
        assertEquals(null, tip())
        val bobsTile = tile("Bob")
        // The own tile hides the signal indicator, while a remote tile shows it.
        assertEquals(View.GONE, tile("Me").findViewById<View>(R.id.signal_indicator).visibility)
        assertEquals(View.VISIBLE, bobsTile.findViewById<View>(R.id.signal_indicator).visibility)
        assertEquals(R.drawable.ic_meeting_new_grid_voice_enable, res(bobsTile.findViewById(R.id.voice_indicator), true))
        // Bob mutes his own UUID through a server request, and the grid must swap his voice
        // background to the muted drawable.
        bob.request("mute", JSONObject().fluentPut("memberUUID", "member-b").fluentPut("mute", true))
        waitFor("Bob's mic muted") { res(tile("Bob").findViewById(R.id.voice_indicator), true) == R.drawable.ic_meeting_new_grid_voice_mute }
    }

    @Test
    fun moreMembersThanAPageHoldsArePagedWithTheIndicator() {
        ('d'..'j').forEach { server.addMember("meeting-1", "member-$it", "M-$it", "token-$it") }
        page = openPage()
        join("b", "c", *('d'..'j').map { "$it" }.toTypedArray())
        // Me plus b, c and d to j makes 10 members; 9 fit on the first page, so two dots show, and
        // position 9, the tenth item, leaves M-j alone on page two.
        assertEquals(9, tiles.size)
        assertEquals(listOf(Color.WHITE, 0x66FFFFFF), dots())
        grid.scrollToPosition(9)
        waitFor("page 2") { tiles.size == 1 }
        assertEquals(listOf("M-j"), names())
        assertEquals(listOf(0x66FFFFFF, Color.WHITE), dots())
    }

    @Test
    fun doubleTapShowsATileFullScreenAndBackReturns() {
        page = openPage()
        join("b")
        assertEquals(View.GONE, fullScreen().visibility)
        doubleTap(tile("Bob"))
        assertEquals(View.VISIBLE, fullScreen().visibility)
        assertEquals("Bob", fullScreen().findViewById<TextView>(R.id.name_info).text.toString())
        // Back is sent as a down and up pair, and full screen is checked closed right after, with
        // no looper idle in between.
        page.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        page.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, fullScreen().visibility)
    }

    @Test
    fun talkingPeerShowsTheMainSpeakerStripAndItsWeakNetwork() {
        page = openPage()
        join("b")
        val strip = ongoing(R.id.main_speaker_layout)
        assertEquals(View.GONE, strip.visibility)
        // The server's talking flag for Bob is what should bring up the main speaker strip with
        // his name.
        server.setTalking("meeting-1", "member-b", true)
        waitFor("main speaker strip") { strip.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.meeting_main_speaker, "Bob"), page.findViewById<TextView>(R.id.main_speaker_txt).text.toString())
        // A weak stream event for Bob yields the bad-network tip naming him and the very-bad
        // signal icon on his tile.
        engineReportsOnStream("member-b")
        waitFor("weak network tip") { tip() == app.getString(R.string.meeting_network_quality_bad, "Bob") }
        assertEquals(R.drawable.ic_meeting_new_signal_very_bad, res(tile("Bob").findViewById(R.id.signal_indicator)))
        // Clicking the strip opens the speaker full screen, the same view a double tap opens.
        strip.performClick()
        assertEquals("Bob", fullScreen().findViewById<TextView>(R.id.name_info).text.toString())
    }

    @Test
    fun memberWaitsForTheHostUntilTheHostJoins() {
        // Joining as Bob, who is not the host here, so the page shows the wait-for-host tip.
        page = openPage(joinConfig("member-b", "token-b", "Bob").builder())
        val waiting = app.getString(R.string.meeting_tips_wait_for_master_join)
        assertEquals(waiting, tip())
        // The waiting tip has no close button; the tips that follow it have one again.
        val close = page.findViewById<View>(R.id.tips_indicator)
        assertEquals(View.GONE, close.visibility)
        // A weak event on the member's own stream gives the self tip, which replaces the waiting
        // tip.
        engineReportsOnStream("member-b")
        waitFor("own weak network tip") { tip() == app.getString(R.string.meeting_network_quliay_badself) }
        assertEquals(View.VISIBLE, close.visibility)
        // Another member joining while the host is still away brings the waiting tip back.
        join("c")
        waitFor("waiting again") { tip() == waiting && close.visibility == View.GONE }
        // A remote stream that is not received shows the no-video tip.
        engineReportsOnStream("member-c", AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamNotReceive)
        waitFor("no video tip") { tip() == app.getString(R.string.meeting_no_video_streaming) }
        assertEquals(View.VISIBLE, close.visibility)
        join("a")
        // Member a joining ends the wait, so no tip shows at all.
        waitFor("host joined") { tip() == null }
    }

    @Test
    fun emojiIsSentShownAndReceived() {
        page = openPage()
        val bob = join("b")[0]
        ongoing(R.id.actionLayoutEmoji).performClick()
        // The sheet is added through a posted transaction, so the main looper is idled before its
        // view is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        page.supportFragmentManager.findFragmentByTag("emoji_dialog")!!.requireView().findViewById<View>(R.id.emojiOk).performClick()
        // Sending is checked on the server's chat log: an interact message with identifier 3 for
        // the OK button.
        waitFor("emoji on the server") { meeting.chatMessages.any { "\"interact\"" in it && "\"identifier\":3" in it } }
        val list = page.findViewById<RecyclerView>(R.id.emojiMessageList)
        fun senders() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.emojiSender).text.toString() }
        waitFor("own emoji shown") { senders() == listOf("Alice") }
        // Bob sends an interact chat on the meeting topic; it must be listed after Alice's own
        // emoji.
        bob.request("chat", JSONObject().fluentPut("message", JSONObject().fluentPut("type", "interact").fluentPut("identifier", 0)), "meeting")
        waitFor("Bob's emoji shown") { senders() == listOf("Alice", "Bob") }
        // The sheet as the system recreates it, through its no-argument constructor.
        val restored = page.supportFragmentManager.fragmentFactory
            .instantiate(page.classLoader, AMUIMeetingEmojiSelectFragment::class.java.name) as AMUIMeetingEmojiSelectFragment
        // The recreated sheet is shown under the same tag and must still send, here the like
        // emoji, without the arguments the page normally passes.
        restored.show(page.supportFragmentManager, "emoji_dialog")
        shadowOf(Looper.getMainLooper()).idle()
        restored.requireView().findViewById<View>(R.id.emojiLike).performClick()
        waitFor("emoji of the recreated sheet shown") { senders() == listOf("Alice", "Bob", "Alice") }
    }

    @Test
    fun gridSpansFollowTheMemberCountAndOrientation() {
        ('d'..'e').forEach { server.addMember("meeting-1", "member-$it", "M-$it", "token-$it") }
        page = openPage()
        settle()
        // With only the own tile the grid is one column by one row.
        assertEquals(1 to 1, span())
        // Portrait: square tiles, the grid as high as its rows.
        for ((who, cr) in listOf(arrayOf("b") to (2 to 1), arrayOf("c") to (2 to 2), arrayOf("d", "e") to (3 to 2))) {
            join(*who)
            // Members go 2, 3, then 5, giving 2x1, 2x2 and 3x2; the height must be rows times the
            // integer column width, e.g. 2 * (300 / 3) = 200 on a 300 px grid.
            assertEquals(cr, span())
            assertEquals(cr.second * (grid.width / cr.first), grid.height)
        }
        // Landscape: the same spans over the whole page's height.
        RuntimeEnvironment.setQualifiers("+land")
        // The qualifier alone does not reach the running activity; the configuration change
        // applies it, and idling 100 ms lets posted layout work run before settling.
        controller!!.configurationChange(Configuration(page.resources.configuration))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        settle()
        assertEquals(3 to 2, span())
        // In landscape the grid fills its parent's height instead of sizing to its rows.
        assertEquals((grid.parent as View).height, grid.height)
    }
}
