/*
 * Bottom sheet offering five reactions and a cancel button. It reports the chosen AMUIChatEmoji
 * code to a listener and then closes. A listener can be set through setEmojiSelectListener before
 * the sheet attaches; onAttach falls back to the host context only if none was set. Every click
 * closes the sheet, and with no listener the sheet closes without reporting anything.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.emoji

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIFixedHeightBottomSheetFragment
import com.alibaba.alimeeting.uisdk.utils.dpToPx
import com.alibaba.alimeeting.uisdk.utils.getVirtualBarHeight

/**
 * The height comes from the context the sheet is attached to. A sheet the system recreates has
 * lost its listener and takes the activity it is attached to instead.
 */
class AMUIMeetingEmojiSelectFragment :
    AMUIFixedHeightBottomSheetFragment(), View.OnClickListener {
    private var mListener: IAMUIEmojiSelectListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The maximum height is 178 dp converted to pixels, plus the value returned by
        // getVirtualBarHeight.
        mMaxHeight = dpToPx(context, 178) + getVirtualBarHeight()
        // A listener set explicitly before attach takes priority over the context. If the context
        // does not implement the interface, mListener stays null.
        if (mListener == null) mListener = context as? IAMUIEmojiSelectListener
    }

    /**
     * The method returns the fragment itself, so the call can be chained when the sheet is built.
     */
    fun setEmojiSelectListener(emojiSelectListener: IAMUIEmojiSelectListener): AMUIMeetingEmojiSelectFragment {
        mListener = emojiSelectListener
        return this
    }

    override fun getFragmentName(): String {
        return "PageEmoji"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView: View = inflater.inflate(R.layout.fragment_meeting_emoji_select, container, false)
        initViews(contentView)
        return contentView
    }

    private fun initViews(contentView: View) {
        contentView.findViewById<View>(R.id.emojiLike).setOnClickListener(this)
        contentView.findViewById<View>(R.id.emojiApplaud).setOnClickListener(this)
        contentView.findViewById<View>(R.id.emojiRaise).setOnClickListener(this)
        contentView.findViewById<View>(R.id.emojiOk).setOnClickListener(this)
        contentView.findViewById<View>(R.id.emojiVote).setOnClickListener(this)
        contentView.findViewById<View>(R.id.btnCancel).setOnClickListener(this)
    }

    /**
     * The cancel button and any other id match no branch, so those clicks only dismiss.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (mListener == null) {
            dismiss()
            return
        }
        // mListener was checked for null just above, and nothing in this method clears it before
        // these calls.
        if (id == R.id.emojiLike) {
            mListener!!.onEmojiSelected(AMUIChatEmoji.LIKE)
        } else if (id == R.id.emojiApplaud) {
            mListener!!.onEmojiSelected(AMUIChatEmoji.APPLAUD)
        } else if (id == R.id.emojiRaise) {
            mListener!!.onEmojiSelected(AMUIChatEmoji.RAISE)
        } else if (id == R.id.emojiOk) {
            mListener!!.onEmojiSelected(AMUIChatEmoji.OK)
        } else if (id == R.id.emojiVote) {
            mListener!!.onEmojiSelected(AMUIChatEmoji.VOTE)
        }
        dismiss()
    }
}
