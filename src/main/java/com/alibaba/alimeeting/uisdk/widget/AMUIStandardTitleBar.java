/*
 * Title bar view that inflates a layout holding a back icon, back text, title text, and a next
 * action shown as either an icon or text. Initial text, colour, back icon, back visibility and
 * title alignment come from XML attributes. After any change that can resize a part, a pass is
 * posted to run once layout is done; it sets the title's side margins from the back and action
 * areas' measured widths and places the action area at the right edge. Clicks on any part go to a
 * single OnActionListener as one of the VIEW_TYPE constants.
 */
package com.alibaba.alimeeting.uisdk.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.alimeeting.uisdk.R;

public class AMUIStandardTitleBar extends RelativeLayout implements View.OnClickListener {

    /**
     * These four constants are the action types passed to the listener and accepted by getView and
     * setVisible.
     */
    public static final int VIEW_TYPE_BACK = 1;

    public static final int VIEW_TYPE_TITLE = 2;

    public static final int VIEW_TYPE_NEXT = 3;

    public static final int VIEW_TYPE_BACKTEXT = 4;

    private ImageView mImgBack;
    private TextView mTxtBack;

    private TextView mTxtTitle;

    private ImageView mImgNext;
    private TextView mTxtNext;

    /**
     * Starts true, so the title is treated as centered unless the gravity attribute says
     * otherwise.
     */
    private boolean mIsTitleCenter = true;

    private OnActionListener mActionListener;

    /**
     * This constructor exists only from API 21 because it passes defStyleRes to the superclass.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AMUIStandardTitleBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    public AMUIStandardTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public AMUIStandardTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AMUIStandardTitleBar(Context context) {
        this(context, null);
    }

    /**
     * Every constructor ends here; the one-argument form passes null attributes, which leaves each
     * styled value at its default.
     */
    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_meeting_standard_titlebar, this, true);
        mImgBack = findViewById(R.id.action_back);
        mImgNext = findViewById(R.id.action_next);
        mTxtTitle = findViewById(R.id.txt_title);
        mTxtBack = findViewById(R.id.txt_back);
        mTxtNext = findViewById(R.id.txt_next);

        mImgBack.setOnClickListener(this);
        mImgNext.setOnClickListener(this);
        mTxtTitle.setOnClickListener(this);
        mTxtBack.setOnClickListener(this);
        mTxtNext.setOnClickListener(this);

        // All values are read before recycle, because the TypedArray cannot be used after recycle.
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.AMUITitleBarStyleable);
        String actionTitle = typeArray.getString(R.styleable.AMUITitleBarStyleable_meetingAttrsTextTitle);
        String actionBackText = typeArray.getString(R.styleable.AMUITitleBarStyleable_meetingAttrsTitleBackText);
        String titleGravity = typeArray.getString(R.styleable.AMUITitleBarStyleable_meetingAttrsTitleGravity);
        ColorStateList textColor = typeArray.getColorStateList(R.styleable.AMUITitleBarStyleable_meetingAttrsTextTitleColor);
        Drawable backDrawable = typeArray.getDrawable(R.styleable.AMUITitleBarStyleable_meetingAttrsTitleBackIcon);
        // The back icon is shown unless the XML sets this attribute to false.
        boolean showBackAction = typeArray.getBoolean(R.styleable.AMUITitleBarStyleable_meetingAttrsShowBackIcon, true);
        typeArray.recycle();

        if(actionTitle != null) {
            mTxtTitle.setText(actionTitle);
        }

        if(textColor != null) {
            mTxtTitle.setTextColor(textColor);
        }

        if(backDrawable != null) {
            mImgBack.setImageDrawable(backDrawable);
        }
        mImgBack.setVisibility(showBackAction ? VISIBLE : GONE);
        setBackText(actionBackText);

        if(!TextUtils.isEmpty(titleGravity)){
            // "center" or "0" centers the title; any other non-empty value aligns it left. A
            // missing value keeps the centered margin rule but leaves the XML gravity untouched.
            mIsTitleCenter = "center".equals(titleGravity) || "0".equals(titleGravity);
            setTitleTxtGravity(mIsTitleCenter);
        }

        // Posted rather than run now, because the widths it reads are still zero until the first
        // layout pass.
        postResetTitleTextLayout();
    }

    private void postResetTitleTextLayout() {
        post(new Runnable() {
            public void run() {
                resetTitleTextLayout();
            }
        });
    }

    // Keeps the title clear of the back and action areas, symmetric when centered
    private void resetTitleTextLayout() {
        View actionView = findViewById(R.id.rl_action);
        // Width of the right-hand action area as last laid out.
        int nextActionWidth = actionView.getRight() - actionView.getLeft();

        View backView = findViewById(R.id.rl_back);
        // Adds the back area's x offset, so left padding before it also counts toward the title's
        // left margin.
        int backActionWidth = (int) (backView.getRight() - backView.getLeft() + backView.getX());

        // In centered mode both margins take the larger width, so the title box stays symmetric.
        // For example, with back 120 and action 80, centered gives 120/120 and left-aligned gives
        // 120/80.
        int titleMargin = Math.max(nextActionWidth, backActionWidth);
        View titleView = findViewById(R.id.txt_title);
        if(mIsTitleCenter) {
            backActionWidth = titleMargin;
            nextActionWidth = titleMargin;
        }

        // This cast requires the title and the action area to sit in FrameLayout parents, or it
        // throws ClassCastException.
        FrameLayout.LayoutParams titleViewLP = (FrameLayout.LayoutParams) titleView.getLayoutParams();
        // Params are only reset when a margin changed, which avoids a fresh layout request on
        // every posted pass.
        if(titleViewLP.leftMargin != backActionWidth || titleViewLP.rightMargin != nextActionWidth){
            titleViewLP.setMargins(backActionWidth, titleViewLP.topMargin, nextActionWidth, titleViewLP.bottomMargin);
            titleView.setLayoutParams(titleViewLP);
        }

        FrameLayout.LayoutParams actionLP = (FrameLayout.LayoutParams) actionView.getLayoutParams();
        // The action area starts at the bar width minus the right margin. In the centered example,
        // a 1080-wide bar gives 1080 − 120 = 960.
        int left = getWidth() - nextActionWidth;
        if(actionLP.leftMargin != left){
            actionLP.setMargins(left, actionLP.topMargin, actionLP.rightMargin, actionLP.bottomMargin);
            actionView.setLayoutParams(actionLP);
        }

    }

    /**
     * Changes only the text gravity; the margin rule still follows the flag set from the XML
     * attribute.
     */
    public void setTitleTxtGravity(boolean isCenter){
        if(isCenter){
            mTxtTitle.setGravity(Gravity.CENTER);
        }else {
            mTxtTitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        }
        postResetTitleTextLayout();
    }

    public void setBackIconVisibility(boolean visibility){
        if(visibility){
            mImgBack.setVisibility(VISIBLE);
        }else {
            mImgBack.setVisibility(GONE);
        }
        postResetTitleTextLayout();
    }


    public void enableNextAction() {
        mImgNext.setVisibility(VISIBLE);
        postResetTitleTextLayout();
    }

    /**
     * The icon and the text for the next action are kept mutually exclusive: showing the icon
     * hides the text.
     */
    public void setNextActionDrawable(int resId) {
        mImgNext.setVisibility(VISIBLE);
        mImgNext.setImageResource(resId);
        if(mImgNext.getVisibility() != VISIBLE){
            mImgNext.setVisibility(VISIBLE);
        }
        mTxtNext.setVisibility(GONE);
        postResetTitleTextLayout();
    }


    public void setBackDrawable(int resId) {
        mImgBack.setImageResource(resId);
        if(mImgBack.getVisibility() != VISIBLE){
            mImgBack.setVisibility(VISIBLE);
        }

        postResetTitleTextLayout();
    }

    public void setBackText(String text){
        if(TextUtils.isEmpty(text)){
            mTxtBack.setText("");
            mTxtBack.setVisibility(GONE);
        }else {
            mTxtBack.setText(text);
            mTxtBack.setVisibility(VISIBLE);
        }
        postResetTitleTextLayout();
    }

    /**
     * Shows the text view even for empty text, and hides the icon.
     */
    public void setNextActionText(String text){
        mTxtNext.setVisibility(VISIBLE);
        if(TextUtils.isEmpty(text)){
            mTxtNext.setText("");
        }else {
            mTxtNext.setText(text);
        }
        mImgNext.setVisibility(GONE);
        postResetTitleTextLayout();

    }

    public void setTitle(String title) {
        if(TextUtils.isEmpty(title)){
            mTxtTitle.setText("");
        }else {
            mTxtTitle.setText(title);
        }

        postResetTitleTextLayout();
    }

    /**
     * Returns the bar so calls can be chained; the String overload returns nothing.
     */
    public AMUIStandardTitleBar setTitle(int resId) {
        mTxtTitle.setText(resId);
        postResetTitleTextLayout();
        return this;
    }

    /**
     * Toggles both the back icon and the back text, whereas setBackIconVisibility changes only the
     * icon.
     */
    public void showBackAction(boolean visible) {
        mImgBack.setVisibility(visible ? VISIBLE : GONE);
        mTxtBack.setVisibility(visible ? VISIBLE : GONE);
        postResetTitleTextLayout();
    }

    public void setOnActionListener(OnActionListener listener) {
        mActionListener = listener;
    }

    public View getView(int actionType) {
        if(actionType == VIEW_TYPE_BACK) {
            return mImgBack;

        }else if(actionType == VIEW_TYPE_TITLE) {
            return mTxtTitle;

        }else if(actionType == VIEW_TYPE_NEXT) {
            // Returns whichever form of the next action is showing: the icon if visible, otherwise
            // the text view.
            if(mImgNext.getVisibility() == VISIBLE){
                return mImgNext;
            }else {
                return mTxtNext;
            }
        }else if(actionType == VIEW_TYPE_BACKTEXT) {
            return mTxtBack;
        }else {
            return null;
        }
    }

    /**
     * Changes only the icon and posts no margin pass, so margins catch up on the next call that
     * does post one.
     */
    public void setNextActionVisibility(int visibility) {
        mImgNext.setVisibility(visibility);
    }

    /**
     * Types outside the four constants are skipped; one margin pass is posted after the whole list
     * is applied.
     */
    public void setVisible(boolean visible, int... viewTypes) {

        int visibility = visible ? VISIBLE : GONE;

        for(int viewType : viewTypes) {
            if(viewType == VIEW_TYPE_BACK) {
                mImgBack.setVisibility(visibility);
            }else if(viewType == VIEW_TYPE_TITLE) {
                mTxtTitle.setVisibility(visibility);
            }else if(viewType == VIEW_TYPE_NEXT) {
                mImgNext.setVisibility(visibility);
                // Showing the next action means the icon, so the text is hidden; hiding it leaves
                // the text as it was.
                if(visible){
                    mTxtNext.setVisibility(GONE);
                }
            }else if(viewType == VIEW_TYPE_BACKTEXT){
                mTxtBack.setVisibility(visibility);
            }
        }

        postResetTitleTextLayout();
    }

    @Override
    public void onClick(View view) {
        // With no listener set, every click is dropped.
        if(mActionListener == null) {
            return;
        }

        int id = view.getId();
        if(id == R.id.action_back) {
            mActionListener.onActionClicked(view, VIEW_TYPE_BACK);

        }else if(id == R.id.txt_title) {
            mActionListener.onActionClicked(view, VIEW_TYPE_TITLE);

        }else if(id == R.id.action_next || id == R.id.txt_next) {
            mActionListener.onActionClicked(view, VIEW_TYPE_NEXT);
        }else if(id == R.id.txt_back) {
            mActionListener.onActionClicked(view, VIEW_TYPE_BACKTEXT);
        }
    }

    /**
     * The second argument is one of the VIEW_TYPE constants, taken from the clicked view's id.
     */
    public interface OnActionListener {
        void onActionClicked(View v, int actionType);
    }
}
