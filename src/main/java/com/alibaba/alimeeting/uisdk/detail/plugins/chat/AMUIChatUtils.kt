package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.content.Context
import androidx.annotation.DrawableRes
import com.alibaba.alimeeting.uisdk.R
import java.text.SimpleDateFormat
import java.util.Locale

object AMUIChatUtils
{

    /** 时间格式化*/
    private val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    fun formatTime(timeInMills : Long) : String {
        return dateFormat.format(timeInMills)
    }

    // Permission types 1 to 3 (unmute audio, unmute video, screen share) fill one shared
    // description template. Any other type yields an empty string.
    fun mapperPermissionDescription(context: Context, type : Int) : String{
        return when (type) {
            1 -> context.getString(R.string.meeting_permission_apply_description_one, context.getString(R.string.meeting_permission_apply_unmute_audio))
            2 -> context.getString(R.string.meeting_permission_apply_description_one, context.getString(R.string.meeting_permission_apply_unmute_video))
            3 -> context.getString(R.string.meeting_permission_apply_description_one, context.getString(R.string.meeting_permission_apply_screen_share))
            else -> ""
        }
    }

    // Emoji types 0 to 4 map to drawables. Other values return null, so callers need a fallback.
    @DrawableRes
    fun mapperEmojiRes(type : Int) : Int? {
        return when(type) {
            0 -> R.drawable.ic_meeting_emoji_applaud
            1 -> R.drawable.ic_meeting_emoji_raise
            2 -> R.drawable.ic_meeting_emoji_like
            3 -> R.drawable.ic_meeting_emoji_ok
            4 -> R.drawable.ic_meeting_emoji_vote
            else -> null
        }
    }
}
