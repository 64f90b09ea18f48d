/*
 * Bottom sheet for inviting others to the current meeting. It shows the subject, code, time and an
 * optional password, and offers SMS, mail, three clipboard copies and cancel. create puts the
 * meeting detail, a computed pixel height and a scroll flag into the arguments. The constructor
 * turns on checkMaxHeight, so the base dialog takes its height cap from those arguments.
 * onCreateDialog restores the detail and the scroll flag, and initViews fills the layout from the
 * detail and the current join config. Share actions record page trace events under
 * getFragmentName.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.alimeeting.uisdk.AMUIMeetingDetail;
import com.alibaba.alimeeting.uisdk.AMUIMeetingJoinConfig;
import com.alibaba.alimeeting.uisdk.R;
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace;
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIFixedHeightBottomSheetFragment;
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder;
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingFormat;
import com.alibaba.alimeeting.uisdk.utils.AMUIMeetingUIUtilsKt;
import com.alibaba.alimeeting.uisdk.utils.BottomSheetParam;

import org.jetbrains.annotations.NotNull;

public class AMUIMeetingInviteFragment extends AMUIFixedHeightBottomSheetFragment implements View.OnClickListener {

    private static final String EXTRA_MEETING_DETAIL = "details";

    private static final String EXTRA_NEED_SCROLL = "needScroll";
    /**
     * When true, touches inside the scroll view stop parent views from intercepting them, so the
     * content scrolls instead of the sheet being dragged.
     */
    private boolean isScrollWork;

    /**
     * Set directly by create, and again from the arguments in onCreateDialog. initViews and
     * onClick expect it to be set.
     */
    private AMUIMeetingDetail meetingDetail;
    private ScrollView scrollView;

    @NotNull
    @Override
    protected String getFragmentName() {
        // Page name under which AMUIPageTrace records the click events below.
        return "PageMeetingInvite";
    }

    public static AMUIMeetingInviteFragment create(Context context, AMUIMeetingDetail meetingDetail) {
        Bundle bundle = new Bundle();
        // Asks getBottomSheetHeight for a sheet sized for 402. Both the resulting pixel height and
        // whether the content must scroll are kept.
        BottomSheetParam bottomSheetHeight = AMUIMeetingUIUtilsKt.getBottomSheetHeight(context, 402);
        AMUIMeetingInviteFragment fragment = new AMUIMeetingInviteFragment();
        fragment.meetingDetail = meetingDetail;
        bundle.putSerializable(EXTRA_MEETING_DETAIL, meetingDetail);
        bundle.putInt(KEY_PARAM_MAX_HEIGHT, bottomSheetHeight.getPxHeight());
        bundle.putBoolean(EXTRA_NEED_SCROLL, bottomSheetHeight.getNeedScroll());
        fragment.setArguments(bundle);
        return fragment;
    }

    public AMUIMeetingInviteFragment() {
        // Makes the base onCreateDialog read KEY_PARAM_MAX_HEIGHT from the arguments instead of
        // keeping mMaxHeight at 0.
        checkMaxHeight = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        // Read before the base builds the dialog. Without arguments, scrolling stays off. A sheet
        // the system recreates gets its detail back from the arguments.
        if (bundle != null) {
            isScrollWork = bundle.getBoolean(EXTRA_NEED_SCROLL, false);
            meetingDetail = (AMUIMeetingDetail) bundle.getSerializable(EXTRA_MEETING_DETAIL);
        }

        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_meeting_invite_fragment, container, false);
        initViews(v);
        return v;
    }

    @Override
    public int getSheetTheme() {
        return R.style.AliMeetingUI_BottomSheet_Invite;
    }

    @Override
    public int getTheme() {
        return R.style.AliMeetingUI_BottomSheet_Invite;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View v) {
        TextView txtSubject = v.findViewById(R.id.txtMeetingSubject);
        TextView txtNumber = v.findViewById(R.id.txtMeetingCode);
        TextView txtTime = v.findViewById(R.id.txtMeetingTime);
        TextView txtPassword = v.findViewById(R.id.txtMeetingPassword);
        View info = v.findViewById(R.id.layoutMeetingInfo);

        txtSubject.setText(meetingDetail.subject);
        // The code comes from the current join config, not from the meeting detail.
        String meetingCode = AMUIManagerHolder.getCurJoinConfig().getMeetingCode();
        txtNumber.setText(Html.fromHtml(getString(R.string.meeting_share_meeting_info_code, meetingCode)));
        txtTime.setText(AMUIMeetingFormat.formatDetailTime(v.getContext(), meetingDetail.beginDate, meetingDetail.endDate));
        // A null or empty password hides its row and sets the info block to 115 dp. With a
        // password the row is shown and the block grows to 135 dp.
        if (TextUtils.isEmpty(meetingDetail.password)) {
            txtPassword.setVisibility(View.GONE);
            info.getLayoutParams().height = AMUIMeetingUIUtilsKt.dpToPx(v.getContext(), 115);
        } else {
            txtPassword.setText(Html.fromHtml(getString(R.string.meeting_share_meeting_info_password, meetingDetail.password)));
            txtPassword.setVisibility(View.VISIBLE);
            info.getLayoutParams().height = AMUIMeetingUIUtilsKt.dpToPx(v.getContext(), 135);
        }


        v.findViewById(R.id.btnSendMessage).setOnClickListener(this);
        v.findViewById(R.id.btnSendMail).setOnClickListener(this);
        v.findViewById(R.id.btnCopyCode).setOnClickListener(this);
        v.findViewById(R.id.btnCopyLink).setOnClickListener(this);
        v.findViewById(R.id.btnCopyInvite).setOnClickListener(this);
        v.findViewById(R.id.btnCancel).setOnClickListener(this);

        scrollView = v.findViewById(R.id.scrollContent);
        // Returning false leaves each touch to the scroll view's own handling. The listener only
        // toggles parent interception on every event.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(isScrollWork);
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        Context context = v.getContext();

        // SMS and mail use ACTION_SENDTO with an empty smsto: or mailto: address, so the user
        // picks the recipient in the other app. The sheet is dismissed only when some app can
        // handle the intent.
        if (id == R.id.btnSendMessage) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                sendIntent.putExtra("sms_body", meetingDetail.shareMessage);
                if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(sendIntent);
                    // dismissAllowingStateLoss avoids an IllegalStateException if the state gets
                    // saved while the other activity starts.
                    dismissAllowingStateLoss();
                } else {
                    AMUIMeetingUIUtilsKt.showMeetingToast(v.getContext(), R.string.meeting_error_system);
                }
                // Traced whether or not an app was found, but skipped when an exception jumps to
                // the catch block.
                AMUIPageTrace.onPageEvent(getFragmentName(), "tapInviteBySMS");
            } catch (Exception ignore) {
                AMUIMeetingUIUtilsKt.showMeetingToast(v.getContext(), R.string.meeting_error_system);
            }
        } else if (id == R.id.btnSendMail) {
            try {
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                i.putExtra(Intent.EXTRA_TEXT, meetingDetail.shareMessage);
                if (i.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(i);
                    dismissAllowingStateLoss();
                } else {
                    AMUIMeetingUIUtilsKt.showMeetingToast(v.getContext(), R.string.meeting_mail_may_not_installed);
                }
                AMUIPageTrace.onPageEvent(getFragmentName(), "tapInviteByEmail");
            } catch (Exception ignore) {
                AMUIMeetingUIUtilsKt.showMeetingToast(v.getContext(), R.string.meeting_mail_may_not_installed);
            }
        } else if (id == R.id.btnCopyCode) {
            // A missing join config still passes a null code to the clipboard call and still shows
            // the copied toast.
            AMUIMeetingJoinConfig curJoinConfig = AMUIManagerHolder.getCurJoinConfig();
            String code = curJoinConfig == null ? null : curJoinConfig.getMeetingCode();
            AMUIMeetingUIUtilsKt.setClipboardText(v.getContext(), code);
            AMUIMeetingUIUtilsKt.showMeetingToast(v.getContext(), R.string.meeting_schedule_tips_code_copyed);
            dismissAllowingStateLoss();
            AMUIPageTrace.onPageEvent(getFragmentName(), "tapInviteByCopyMeetingId");
        } else if (id == R.id.btnCopyLink) {
            // An empty link leaves the clipboard unchanged, yet the toast and the dismissal still
            // happen.
            if (!TextUtils.isEmpty(meetingDetail.shareLink)) {
                AMUIMeetingUIUtilsKt.setClipboardText(v.getContext(), meetingDetail.shareLink);
            }
            AMUIMeetingUIUtilsKt.showMeetingToast(v.getContext(), R.string.meeting_schedule_tips_link_copyed);
            dismissAllowingStateLoss();
            AMUIPageTrace.onPageEvent(getFragmentName(), "tapInviteByCopyLink");
        } else if (id == R.id.btnCopyInvite) {
            // Same rule as the link: an empty message skips only the clipboard write.
            if (!TextUtils.isEmpty(meetingDetail.shareMessage)) {
                AMUIMeetingUIUtilsKt.setClipboardText(v.getContext(), meetingDetail.shareMessage);
            }
            AMUIMeetingUIUtilsKt.showMeetingToast(v.getContext(), R.string.meeting_schedule_tips_message_copyed);
            dismissAllowingStateLoss();
            AMUIPageTrace.onPageEvent(getFragmentName(), "tapInviteByCopyInfo");
        } else if (id == R.id.btnCancel) {
            // Cancel records no trace event.
            dismiss();
        }
    }
}
