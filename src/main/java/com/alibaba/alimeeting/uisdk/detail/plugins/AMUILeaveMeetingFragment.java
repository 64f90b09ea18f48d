/*
 * Confirmation dialog shown when the user leaves a meeting. The title and message depend on the
 * flag passed to setData. The buttons come from getMenus, which always offers leaving and adds
 * finishing only when the current publisher is host or creator. Clicks and the dialog's dismissal
 * are reported through IAMUILeaveMeetingListener. setData must run before onCreateView, which
 * reads its values once to fill the text.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.alimeeting.uisdk.R;
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseDialogFragment;
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder;
import com.alibaba.alimeeting.uisdk.utils.AMUIMeetingUIUtilsKt;
import com.obravex.meeting.api.AMSDKMeetingManager;
import com.obravex.meeting.api.member.AMSDKMeetingClient;

import java.util.ArrayList;
import java.util.List;

public class AMUILeaveMeetingFragment extends AMUIBaseDialogFragment {
    private TextView mDialogTitle;
    private TextView mDialogMsg;
    private LinearLayout mBtnContainer;
    private View mCancelBtn;

    /**
     * Picks the master variants of the title and message. It does not affect which buttons appear;
     * getMenus decides those on its own.
     */
    private boolean mIsMaster;
    private int mMemberNum;
    private IAMUILeaveMeetingListener mLeaveMeetingListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_meeting_leave_meeting_fragment, container, false);
        mDialogTitle = view.findViewById(R.id.title);
        mDialogMsg = view.findViewById(R.id.hint);
        mBtnContainer = view.findViewById(R.id.menu_container);
        mCancelBtn = view.findViewById(R.id.dialog_cancel);
        populateViewContent(inflater, container, view.getContext());

        // Back presses and outside touches cannot close the dialog. It closes only through dismiss
        // calls, such as the cancel button or a leave click that has a listener.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * The values are only stored. Changing them after the view exists does not update the shown
     * text.
     */
    public void setData(boolean isMaster, int memberNum) {
        mIsMaster = isMaster;
        mMemberNum = memberNum;
    }

    public void setLeaveListener(IAMUILeaveMeetingListener leaveListener) {
        mLeaveMeetingListener = leaveListener;
    }

    private void populateViewContent(LayoutInflater inflater, ViewGroup container, Context context) {
        String title = getDialogTitle(context);
        String msg = getDialogMsg(context);
        mDialogTitle.setText(title);
        mDialogMsg.setText(msg);
        // One params object, full width and 49 dp high, is reused for every menu row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AMUIMeetingUIUtilsKt.dpToPx(context, 49));
        // Rows are added in the order getMenus returns them, so leave always comes before finish.
        for (AMUILeaveMenu menu : getMenus()) {
            if (menu == AMUILeaveMenu.LEAVE_MEETING) {
                LinearLayout v = (LinearLayout) inflater.inflate(R.layout.layout_meeting_menu_item, container, false);
                TextView itemTitle = v.findViewById(R.id.itemTitle);
                itemTitle.setTextColor(ContextCompat.getColor(context, R.color.meeting_member_list_add));
                itemTitle.setText(context.getString(R.string.meeting_leave_meeting_leave));
                itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                mBtnContainer.addView(v, lp);
                // With no listener the click does nothing and the dialog stays open. With one, the
                // listener runs first and then the dialog is dismissed.
                itemTitle.setOnClickListener(v1 -> {
                    if (mLeaveMeetingListener != null) {
                        mLeaveMeetingListener.onLeaveMeetingClick();
                        dismiss();
                    }
                });
            }
            if (menu == AMUILeaveMenu.FINISH_MEETING) {
                LinearLayout v = (LinearLayout) inflater.inflate(R.layout.layout_meeting_menu_item, container, false);
                TextView itemTitle = v.findViewById(R.id.itemTitle);
                itemTitle.setTextColor(ContextCompat.getColor(context, R.color.meeting_member_actions_positive));
                itemTitle.setText(context.getString(R.string.meeting_leave_meeting_finish));
                itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                mBtnContainer.addView(v, lp);
                // Only the listener is told; this row does not dismiss the dialog itself.
                itemTitle.setOnClickListener(v1 -> {
                    if (mLeaveMeetingListener != null) {
                        mLeaveMeetingListener.onFinishMeetingClick();
                    }
                });
            }
        }
    }

    private String getDialogTitle(Context context) {
        String title = null;
        if (mIsMaster) {
            title = context.getResources().getString(R.string.meeting_leave_meeting_title_leave_finish);
        } else {
            title = context.getResources().getString(R.string.meeting_leave_meeting_title_leave);
        }
        return title;
    }

    private String getDialogMsg(Context context) {
        String msg = null;
        if (mIsMaster) {
            msg = context.getResources().getString(R.string.meeting_leave_meeting_msg_leave_finish);
        } else {
            msg = context.getResources().getString(R.string.meeting_leave_meeting_msg_leave);
        }
        return msg;
    }

    /**
     * Example: with no current manager or no publisher client, the result is just [LEAVE_MEETING].
     * A publisher that is host or creator gets [LEAVE_MEETING, FINISH_MEETING].
     */
    private List<AMUILeaveMenu> getMenus() {

        List<AMUILeaveMenu> list = new ArrayList<>();
        list.add(AMUILeaveMenu.LEAVE_MEETING);

        AMSDKMeetingManager manager = AMUIManagerHolder.getCurManager();
        if (manager == null) {
            return list;
        }
        AMSDKMeetingClient publisherClient = manager.getPublisherClient();
        if (publisherClient == null) {
            return list;
        }
        if (publisherClient.isHost() || publisherClient.isCreator()) {
            list.add(AMUILeaveMenu.FINISH_MEETING);
        }
        return list;
    }

    @Override
    public void safeShow(FragmentActivity activity, String tag) {
        AMUIBaseDialogFragment.safeShowFragment(activity, this, tag);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Reports each dismissal after the base class has handled it, whichever button caused it.
        super.onDismiss(dialog);
        if (this.mLeaveMeetingListener != null) {
            this.mLeaveMeetingListener.onLeaveFragmentDismiss();
        }
    }

    enum AMUILeaveMenu {
        LEAVE_MEETING, // 离开会议
        FINISH_MEETING, // 关闭会议
    }

    /**
     * When a click closes the dialog, onLeaveFragmentDismiss arrives after the click callback.
     */
    public interface IAMUILeaveMeetingListener {
        void onLeaveMeetingClick();

        void onFinishMeetingClick();

        // Fragment Dialog dismiss 后的回调
        void onLeaveFragmentDismiss();
    }
}
