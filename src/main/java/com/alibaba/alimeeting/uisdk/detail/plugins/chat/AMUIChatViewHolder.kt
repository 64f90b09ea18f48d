/*
 * The base for chat row holders, giving subclasses a sender comparison and an HTML-to-styled-text
 * converter.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.graphics.Color
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class AMUIChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bindData(curMsg: AMUIChatMessageWrapper, preMsg: AMUIChatMessageWrapper?);

    protected fun isSameUser(msg1: AMUIChatMessageWrapper, msg2: AMUIChatMessageWrapper?): Boolean {
        // With a null preMsg the comparison is against null, so it is false unless the current
        // sender id is also null.
        return msg1.msg.originMemberUUID.equals(msg2?.msg?.originMemberUUID, true)
    }

    /**
     * Parses the text as HTML and swaps each URLSpan for blue colouring over the same range, so
     * links look highlighted but carry no URL span; empty or null text returns null.
     */
    protected fun handleInputText(text : String?) : Spanned? {
        if(TextUtils.isEmpty(text)) {
            return null
        }
        val spanned = Html.fromHtml(text)
        val urls = spanned.getSpans(0, spanned.length, URLSpan::class.java)
        val builder = SpannableStringBuilder(spanned)
        for (url in urls){
            builder.removeSpan(url)
            builder.setSpan(ForegroundColorSpan(Color.BLUE), spanned.getSpanStart(url), spanned.getSpanEnd(url),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        }
        return builder
    }
}
