/*
 * Builds the display string for a meeting's time range and holds small date formatters for the two
 * supported languages. formatDetailTime picks one of four layouts by comparing the start and end
 * with the current year and with each other. It then delegates each piece to a private helper.
 * Each helper checks the same language flag resource to choose the Chinese-style or English
 * pattern. Every result ends with the default time zone's short name.
 */
package com.alibaba.alimeeting.uisdk.detail.utils

import android.content.Context
import com.alibaba.alimeeting.uisdk.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object AMUIMeetingFormat {

    /**
     * No time zone is set on these shared formatters, so they use the JVM default zone, the same
     * zone as the Calendar instances built in formatDetailTime.
     */
    private val mCnYearFormat = SimpleDateFormat("yyyy年M月d日", Locale.CHINA)
    private val mEnYearFormat = SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH)
    private val mHourFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
    private val mEnWeekFirstFormat = SimpleDateFormat("EEE, MMM d", Locale.ENGLISH)
    private val mCnWeekFirstFormat = SimpleDateFormat("EE, M月d日", Locale.CHINA)
    private val mCnWeekBehindFormat = SimpleDateFormat("M月d日 EE", Locale.CHINA)
    private val mCnNoWeekFormat = SimpleDateFormat("M月d日", Locale.CHINA)
    private val mEnNoWeekFormat = SimpleDateFormat("MMM d", Locale.ENGLISH)

    @JvmStatic
    fun formatDetailTime(context: Context, startTimeMills: Long, endTimeMills: Long): String {
        // If either bound is zero, the result is an empty string with no time-zone suffix.
        if (startTimeMills == 0L || endTimeMills == 0L) {
            return ""
        }
        // The current calendar is cloned so that start and end share its zone and locale, while
        // current keeps "now" for the year check.
        val current = Calendar.getInstance()

        val startTime = current.clone() as Calendar
        val endTime = current.clone() as Calendar
        startTime.timeInMillis = startTimeMills
        endTime.timeInMillis = endTimeMills
        val builder = StringBuilder()
        // If the start falls in a year other than the current one, both ends show their full date
        // with year, whatever the end's year.
        if (current.get(Calendar.YEAR) != startTime.get(Calendar.YEAR)) {
            builder.append(formatYearDate(context, startTime))
                    .append(' ').append(formatHourDate(startTimeMills))
                    .append(" - ")
                    .append(formatYearDate(context, endTime))
                    .append(' ').append(formatHourDate(endTimeMills))
        } else if (isSameDay(startTime, endTime)) {
            builder.append(formatMonthDate(context, startTime))
                    .append(' ').append(formatHourDate(startTimeMills))
                    .append(" - ")
                    .append(formatHourDate(endTimeMills))

        } else if(startTime.get(Calendar.YEAR) == endTime.get(Calendar.YEAR)){
            builder.append(formatMonthDateNoWeek(context, startTime))
                    .append(' ').append(formatHourDate(startTimeMills))
                    .append(" - ")
                    .append(formatMonthDateNoWeek(context, endTime))
                    .append(' ').append(formatHourDate(endTimeMills))
        } else {
            builder.append(formatMonthDateNoWeek(context, startTime))
                    .append(' ').append(formatHourDate(startTimeMills))
                    .append(" - ")
                    .append(formatYearDate(context, endTime))
                    .append(' ').append(formatHourDate(endTimeMills))
        }

        // Passing false asks for the standard-time short name, even while daylight saving time is
        // in effect.
        return builder.append(
                String.format(
                        Locale.ENGLISH,
                        " (%s)",
                        TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
                )
        ).toString()
    }


    @JvmStatic
    fun isSameDay(item1: Calendar, item2: Calendar):Boolean{
        // Comparing year together with day-of-year avoids matching the same day number in
        // different years. Both calendars should use the same zone.
        return item1[Calendar.YEAR] == item2[Calendar.YEAR] && item1[Calendar.DAY_OF_YEAR] == item2[Calendar.DAY_OF_YEAR]
    }

    private fun formatYearDate(context: Context, calendar: Calendar): String {

        // Only the exact flag value "zh" selects the Chinese pattern. Any other value falls back
        // to English.
        return if ("zh" == context.getString(R.string.meeting_language_flag)) {
            mCnYearFormat.format(calendar.timeInMillis)
        } else {
            mEnYearFormat.format(calendar.timeInMillis)
        }
    }

    private fun formatHourDate(timeInMillis: Long): String {
        // The HH pattern gives 24-hour time, e.g. 14:05.
        return mHourFormat.format(timeInMillis)
    }

    //8月10日
    private fun formatMonthDateNoWeek(context: Context, calendar: Calendar): String {
        return if ("zh" == context.getString(R.string.meeting_language_flag)) {
            mCnNoWeekFormat.format(calendar.timeInMillis)
        } else {
            mEnNoWeekFormat.format(calendar.timeInMillis)
        }
    }

    //8月10日 周一
    private fun formatMonthDate(context: Context, calendar: Calendar): String {
        // The English pattern puts the weekday first, while the Chinese one puts it after the
        // date.
        return if ("zh" == context.getString(R.string.meeting_language_flag)) {
            mCnWeekBehindFormat.format(calendar.timeInMillis)
        } else {
            mEnWeekFirstFormat.format(calendar.timeInMillis)
        }
    }
}
