/*
 * Shows the pending permission requests from meeting clients as a sorted list, with one row per
 * client. The rows are read from AMUIClientPermissionApplyManager.getApplySets() whenever the page
 * becomes visible or the apply-list observer callback fires. The adapter keeps its own copy of
 * those rows and sorts it with AMUIPermissionComparator. Each row shows the avatar, the name, how
 * long ago the request arrived, the requested permissions and the audio state. Tapping a row opens
 * AMUIClientPermissionSettingFragment with that client's apply items. Refreshes that happen before
 * onCreateView has built the adapter are skipped, because every refresh goes through the nullable
 * adapter field.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseViewPagerFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionApplyManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIPermissionApplyItem
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIPermissionApplySet
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIPermissionComparator
import com.alibaba.alimeeting.uisdk.detail.plugins.host.IAMUIPermissionApplyObserver
import com.alibaba.alimeeting.uisdk.detail.plugins.host.dialogs.AMUIClientPermissionSettingFragment
import com.alibaba.alimeeting.uisdk.utils.bindClientAvatar
import com.alibaba.alimeeting.uisdk.utils.getClientName
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKMeetingClient

import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale

class AMUIMemberPermissionApplyFragment: AMUIBaseViewPagerFragment(), IAMUIPermissionApplyObserver{
    companion object {
        private const val TAG = "MemberPermissionApplyPage"
        /**
         * Builds one sentence from the requested permissions, picking the string resource by list
         * size: 0 gives an empty string, 2 or 3 fill the matching multi-argument format, and every
         * other size, including 1, uses the single-argument format with only the first entry.
         */
        private fun getDescription(context: Context, permissionList: List<AMSDKPermission>): String {
            val size = permissionList.size
            return when {
                size == 0 -> {
                    ""
                }

                size == 3 -> {
                    val first = getPermissionDescription(context, permissionList[0])
                    val second = getPermissionDescription(context, permissionList[1])
                    val third = getPermissionDescription(context, permissionList[2])
                    context.getString(
                        R.string.meeting_permission_apply_description_three,
                        first,
                        second,
                        third
                    )
                }

                size == 2 -> {
                    val first = getPermissionDescription(context, permissionList[0])
                    val second = getPermissionDescription(context, permissionList[1])
                    context.getString(
                        R.string.meeting_permission_apply_description_two,
                        first,
                        second
                    )
                }
                else -> {
                    val first = getPermissionDescription(context, permissionList[0])
                    context.getString(R.string.meeting_permission_apply_description_one, first)
                }
            }
        }

        /**
         * This when is used as an expression and has no else branch, so it compiles only while
         * these four branches cover every AMSDKPermission value. Adding a new permission means
         * adding a branch here.
         */
        private fun getPermissionDescription(
            context: Context,
            permission: AMSDKPermission
        ): String = when (permission) {
            AMSDKPermission.UnMuteAudio -> {
                context.getString(R.string.meeting_permission_apply_unmute_audio)
            }
            AMSDKPermission.UnMuteVideo -> {
                context.getString(R.string.meeting_permission_apply_unmute_video)
            }
            AMSDKPermission.ShareScreen -> {
                context.getString(R.string.meeting_permission_apply_screen_share)
            }
            AMSDKPermission.Chat -> {
                context.getString(R.string.meeting_permission_apply_chat)
            }
        }
    }

    /**
     * Stays null until onCreateView runs, so the null-safe refresh calls do nothing before the
     * view exists.
     */
    private var applyListAdapter: PermissionApplyListAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(
            R.layout.fragment_meeting_permission_apply_list,
            container,
            false
        )?.apply {
            initViews(this, inflater)
        }
    }

    private fun initViews(contentView: View, inflater: LayoutInflater) {
        applyListAdapter = PermissionApplyListAdapter(inflater)
        contentView.findViewById<RecyclerView>(R.id.permissionApplyList).apply {
            layoutManager = LinearLayoutManager(contentView.context)
        }.adapter = applyListAdapter
    }

    /**
     * The list is only reloaded when the pager reports the page as visible. Becoming hidden leaves
     * the current rows unchanged.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if(isVisibleToUser){
            applyListAdapter?.setItems(AMUIClientPermissionApplyManager.getApplySets())
        }
    }

    /**
     * The changed item is ignored. The whole list is reloaded and re-sorted from the manager
     * instead.
     */
    override fun onPermissionApplyListChanged(apply: AMUIPermissionApplyItem?) {
        applyListAdapter?.setItems(AMUIClientPermissionApplyManager.getApplySets())
    }

    private class PermissionApplyListAdapter(val inflater: LayoutInflater) :
        RecyclerView.Adapter<PermissionApplyViewHolder>() {
        private val permissionApplyList: ArrayList<AMUIPermissionApplySet> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PermissionApplyViewHolder {
            return PermissionApplyViewHolder(
                inflater.inflate(
                    R.layout.layout_meeting_permission_apply_list_item, parent, false
                )
            )
        }

        /**
         * Clears the list and copies the given rows into this adapter's own list. Sorting
         * therefore reorders only the copy, not the caller's list. notifyDataSetChanged then
         * rebinds every row, with no per-item diff.
         */
        fun setItems(applies: List<AMUIPermissionApplySet>){
            permissionApplyList.apply { clear() }.apply {
                addAll(applies)
            }
            Collections.sort(permissionApplyList,AMUIPermissionComparator())
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return permissionApplyList.size
        }

        override fun onBindViewHolder(viewHolder: PermissionApplyViewHolder, position: Int) {
            viewHolder.setUp(permissionApplyList[position])
        }
    }

    private class PermissionApplyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        companion object {
            /**
             * A single formatter shared by all holders. It prints the request's clock time once it
             * is an hour old or more.
             */
            private val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
            /**
             * 60,000 ms is one minute, and the next constant is 3,600,000 ms, which is one hour.
             */
            private const val MINUTES_MILLS_TIME = 60 * 1000L
            private const val MINUTE_60_MILLS_TIME = 60 * MINUTES_MILLS_TIME
        }

        /**
         * The client shown by this row, which onClick reads. A holder can be recycled and bound
         * again to a different row.
         */
        private var curClient: AMSDKMeetingClient? = null

        fun setUp(item: AMUIPermissionApplySet?) {
            // The field is assigned before the null check, so a null item clears both the
            // remembered client and the click listener, and a click then does nothing.
            curClient = item?.client

            if (item == null) {
                itemView.setOnClickListener(null)
                return
            }

            itemView.setOnClickListener(this)

            val client = item.client

            itemView.context.let { context ->
                val userName = getClientName(item.client)
                //头像
                itemView.findViewById<AMUIAvatarLayout>(R.id.userAvatar).apply {
                    bindClientAvatar(client, this)
                }
                //用户名字信息
                itemView.findViewById<TextView>(R.id.userName).apply {
                    text = userName
                }
                //用户描述信息
                itemView.findViewById<TextView>(R.id.userDescription).apply {
                    // Joins the elapsed-time text and the permission sentence with a single space
                    // between them.
                    text = String.format(
                        "%s %s",
                        getShowTime(context, item.latestArriveTime),
                        AMUIMemberPermissionApplyFragment.getDescription(context, item.getPermissionList())
                    )
                }

                // The image's selected state mirrors client.isAudioOn.
                itemView.findViewById<ImageView>(R.id.icAudioStatus).apply {
                    isSelected = client.isAudioOn
                }
            }
        }

        /**
         * Works from the time elapsed since applyTime. At 30,000 ms it shows the "right now"
         * string. At 330,000 ms it computes 330000/1000/60 = 5 and shows the minutes-ago string
         * with 5. At 3,600,000 ms or more it shows the HH:mm clock time of applyTime. A future
         * applyTime gives a negative difference, which also shows "right now".
         */
        private fun getShowTime(context: Context, applyTime: Long): String {
            val current = System.currentTimeMillis()
            val time = current - applyTime

            return when {
                time < MINUTES_MILLS_TIME -> {
                    context.getString(R.string.meeting_apply_time_format_rightnow)
                }
                time < MINUTE_60_MILLS_TIME -> {
                    context.getString(
                        R.string.meeting_apply_time_format_minutes_ago,
                        time / 1000 / 60L
                    )
                }
                else -> {
                    timeFormat.format(applyTime)
                }
            }
        }

        /**
         * Opens the dialog only when the row has a client whose uuid is non-null and the view's
         * context is a FragmentActivity. The elvis branch logs instead when the cast yields null.
         */
        override fun onClick(v: View) {
            curClient?.apply {
                uuid?.let { uuid ->
                    (v.context as? FragmentActivity)?.run {
                        //显示申请项弹窗
                        val applyItems = AMUIClientPermissionApplyManager.getClientApplyItems(uuid)
                        AMUIClientPermissionSettingFragment.create(v.context, uuid, applyItems).safeShow(this, "client_permission_apply")
                    } ?: run {
                        AMUISDKLogger.d(this@PermissionApplyViewHolder, TAG, "parentActivity is empty, skip show dialog")
                    }
                }
            }
        }
    }

    override fun getFragmentName(): String {
        return "PagePermissionApplies"
    }
}
