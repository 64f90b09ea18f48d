/*
 * Shows incoming emoji and permission-request chat messages as a short list of entries that remove
 * themselves after a delay. newEmojiMessage adds an entry to the adapter, keyed by the current
 * time in milliseconds. It also posts a delayed handler message carrying that key, so the same
 * entry is removed five seconds later. The adapter keeps at most three entries, drops the oldest
 * first, and fades older rows with lower alpha. show and hide do nothing until bindRecyclerView
 * has supplied the view, and again after release clears it.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.emoji

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatType
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatUtils
import com.alibaba.alimeeting.uisdk.utils.dpToPx
import com.obravex.meeting.api.AMSDKChatMessage

class AMUIChatEmojiShowHelper constructor(context: Context) {
    private var recyclerView: RecyclerView? = null
    private var emojiAdapter: AMUIEmojiAdapter
    /**
     * The handler is bound to the looper of the thread that builds this helper, so the constructor
     * must run on a thread that has a Looper, or the !! throws. Only MSG_REMOVE_MSG messages with
     * a Long key are consumed and return true; any other message returns false.
     */
    private val mainHandler = Handler(Looper.myLooper()!!, Handler.Callback { msg ->
        msg?.let {
            if (it.what == MSG_REMOVE_MSG) {
                (it.obj as? Long)?.let { msgId ->
                    emojiAdapter.removeEmoji(msgId)
                }
                return@Callback true
            }
        }
        return@Callback false
    })

    init {
        // Alphas are indexed from the newest row: the newest gets 1, the next 0.6 and the oldest
        // 0.3. Three values match MAX_SHOW_SIZE, so the lookup in onBindViewHolder stays in range.
        emojiAdapter = AMUIEmojiAdapter(
            LayoutInflater.from(context),
            MAX_SHOW_SIZE,
            arrayOf(1F, 0.6F, 0.3F)
        )
    }

    fun bindRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        val layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        // stackFromEnd anchors rows to the bottom, so new entries appear at the bottom and older
        // ones move up.
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = emojiAdapter
        // 8 dp is converted to pixels using the RecyclerView's own context before it is given to
        // the decoration.
        recyclerView.addItemDecoration(
            AMUISpaceItemDecoration(
                dpToPx(
                    recyclerView.context,
                    8
                )
            )
        )
    }

    fun newEmojiMessage(emoji: Int, userName: String?, msg: AMSDKChatMessage) {
        // Two messages in the same millisecond share a key, for example both at 1000. The first
        // timeout then removes the first match and the second timeout removes the other, so both
        // still expire.
        val msgId = System.currentTimeMillis()
        emojiAdapter.appendData(AMUIEmojiMessage(emoji, userName, msgId, msg))

        val msgRemove = mainHandler.obtainMessage()
        msgRemove.obj = msgId
        msgRemove.what = MSG_REMOVE_MSG
        // If three newer entries arrive within the 5000 ms, appendData has already evicted this
        // one, and removeEmoji finds no match and changes nothing.
        mainHandler.sendMessageDelayed(msgRemove, EMOJI_DISMISS_DELAY)
    }

    fun release() {
        recyclerView = null
    }

    fun show() {
        // This returns early before bindRecyclerView is called or after release.
        val recyclerView = recyclerView ?: return

        if (recyclerView.visibility != View.VISIBLE) {
            // The view is made visible first, then faded from 0 to 1 over 500 ms; the fade is
            // skipped if the view is already visible.
            val animator: ObjectAnimator = ObjectAnimator.ofFloat(recyclerView, "alpha", 0f, 1f)
            animator.duration = 500
            recyclerView.visibility = View.VISIBLE
            animator.start()
        }
    }

    fun hide() {
        val recyclerView = recyclerView ?: return

        if (recyclerView.visibility == View.VISIBLE) {
            // The fade runs from 1 to 0 over 1000 ms. Visibility becomes GONE only in
            // onAnimationEnd, so the view stays on screen while it fades.
            val animator: ObjectAnimator = ObjectAnimator.ofFloat(recyclerView, "alpha", 1f, 0f)
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    recyclerView.visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            animator.duration = 1000
            animator.start()
        }
    }

    /**
     * The entry keeps the message time in msgId; the delayed removal uses it to find this entry
     * again.
     */
    class AMUIEmojiMessage constructor(emoji: Int, userName: String?, msgId: Long, msg: AMSDKChatMessage) {
        val emoji: Int
        val userName: String?
        val msgId: Long
        val msg: AMSDKChatMessage

        init {
            this.emoji = emoji
            this.userName = userName
            this.msgId = msgId
            this.msg = msg
        }
    }

    class AMUIEmojiViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(emojiMessage: AMUIEmojiMessage, alpha: Float) {

            // Permission requests show "name: description" with a fixed permission icon. All other
            // messages show the sender name and the icon mapped from the emoji code.
            if (AMUIChatType.PERMISSION_ASK == emojiMessage.msg.type) {
                val context = itemView.context
                itemView.findViewById<TextView>(R.id.emojiSender).text =
                    String.format("%s: %s",
                        emojiMessage.userName,
                        AMUIChatUtils.mapperPermissionDescription(context, emojiMessage.msg.identifier)
                    )

                itemView.findViewById<ImageView>(R.id.emojiIcon).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.emojiIcon)
                    .setImageResource(R.drawable.ic_meeting_emoji_permission_apply)
            } else {
                itemView.findViewById<TextView>(R.id.emojiSender).text = emojiMessage.userName
                // Every branch sets the icon's visibility, because a recycled row may still carry
                // the previous entry's icon state.
                val emojiRes = AMUIChatUtils.mapperEmojiRes(emojiMessage.emoji)
                if (emojiRes != null) {
                    itemView.findViewById<ImageView>(R.id.emojiIcon).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.emojiIcon).setImageResource((emojiRes))

                } else {
                    // When no drawable maps to the code, the icon is hidden and only the sender
                    // name shows.
                    itemView.findViewById<ImageView>(R.id.emojiIcon).visibility = View.GONE

                }
            }

            // The row alpha is set after both branches, so permission rows fade by age the same
            // way emoji rows do.
            itemView.alpha = alpha

        }
    }

    class AMUIEmojiAdapter constructor(inflater: LayoutInflater, maxShowItems: Int, alphas: Array<Float>?) :
        RecyclerView.Adapter<AMUIEmojiViewHolder>() {
        private val inflater = inflater
        private val emojiData: MutableList<AMUIEmojiMessage> = mutableListOf()
        private val maxShowItems = maxShowItems
        private val alphas = alphas

        fun appendData(msg: AMUIEmojiMessage) {
            // For example, with a limit of 3 and entries [a, b, c], appending d removes a and
            // leaves [b, c, d].
            if (emojiData.size >= maxShowItems) {
                emojiData.removeAt(0)
            }
            emojiData.add(msg)
            // A full refresh is needed because every row's alpha depends on its distance from the
            // end, so one insert shifts the alpha of all rows.
            notifyDataSetChanged()
        }

        fun removeEmoji(msgId: Long) {
            val emojiToRemove = emojiData.firstOrNull {
                msgId == it.msgId
            }
            emojiToRemove?.let {
                emojiData.remove(it)
                // This refreshes only when a match was found; after a removal the remaining rows
                // move closer to the end and get brighter alphas.
                notifyDataSetChanged()
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AMUIEmojiViewHolder {
            return AMUIEmojiViewHolder(
                inflater.inflate(
                    R.layout.layout_meeting_emoji_item,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return emojiData.size
        }

        override fun onBindViewHolder(holder: AMUIEmojiViewHolder, position: Int) {
            // For example, with size 3, position 2 (the bottom, newest row) gives reversePosition
            // 0 and alpha 1, while position 0 gives 2 and alpha 0.3. When alphas is null, every
            // row gets alpha 1.
            val reversePosition = emojiData.size - 1 - position
            val emojiMsg = emojiData[position]
            val alpha = alphas?.get(reversePosition) ?: 1f
            holder.bindData(emojiMsg, alpha)
        }
    }

    companion object {
        private const val TAG = "AMUIChatEmojiShow"
        /**
         * This what-code marks the delayed removal messages that the handler callback acts on.
         */
        private const val MSG_REMOVE_MSG = 1111
        private const val MAX_SHOW_SIZE = 3
        private const val EMOJI_DISMISS_DELAY = 5000L

    }
}
