/*
 * Helpers that turn chat message fields into display values: a clock time, a permission request
 * sentence, or an emoji drawable id.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.content.Context
import androidx.annotation.DrawableRes
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.AMUIChatEmoji
import java.text.SimpleDateFormat
import java.util.Locale

object AMUIChatUtils
{

    /** 时间格式化*/
    private val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Formats epoch milliseconds as HH:mm, so a message sent at 14:05 local time shows "14:05";
    // the locale is read once, when the object is first used.
    fun formatTime(timeInMills : Long) : String {
        return dateFormat.format(timeInMills)
    }

    // Codes 1, 2 and 3 each fill the same template with the audio, video or screen-share wording;
    // any other code gives an empty string.
    fun mapperPermissionDescription(context: Context, type : Int) : String{
        return when (type) {
            1 -> context.getString(R.string.meeting_permission_apply_description_one, context.getString(R.string.meeting_permission_apply_unmute_audio))
            2 -> context.getString(R.string.meeting_permission_apply_description_one, context.getString(R.string.meeting_permission_apply_unmute_video))
            3 -> context.getString(R.string.meeting_permission_apply_description_one, context.getString(R.string.meeting_permission_apply_screen_share))
            else -> ""
        }
    }

    // Unknown emoji codes return null, so callers need their own fallback, as the client holder
    // does with 0.
    @DrawableRes
    fun mapperEmojiRes(type : Int) : Int? {
        return when(type) {
            AMUIChatEmoji.APPLAUD -> R.drawable.ic_meeting_emoji_applaud
            AMUIChatEmoji.RAISE -> R.drawable.ic_meeting_emoji_raise
            AMUIChatEmoji.LIKE -> R.drawable.ic_meeting_emoji_like
            AMUIChatEmoji.OK -> R.drawable.ic_meeting_emoji_ok
            AMUIChatEmoji.VOTE -> R.drawable.ic_meeting_emoji_vote
            else -> null
        }
    }
}
