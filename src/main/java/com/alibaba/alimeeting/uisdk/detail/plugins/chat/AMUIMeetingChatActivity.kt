/*
 * Shows the meeting chat list, sends typed text messages and turns chat input on or off according
 * to the meeting's chat permission. onCreate wires the title bar, a keyboard monitor, two
 * event-bus observers, the list and the send button. It then settles permission: at once when host
 * mode is off or the user holds host permission, otherwise through the host manager's permission
 * query. Each outcome, including a missing host manager, calls updateMeetingChatPermission, which
 * registers the activity for new messages and loads the stored ones. onDestroy undoes the
 * registrations made in onCreate.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.MessageQueue
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingConfigHelper
import com.alibaba.alimeeting.uisdk.event.AMUIEventBus
import com.alibaba.alimeeting.uisdk.event.AMUIMeetingFinishEvent
import com.alibaba.alimeeting.uisdk.event.AMUIMeetingPermissionChangeEvent
import com.alibaba.alimeeting.uisdk.widget.AMUIStandardTitleBar
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.host.AMSDKMeetingPermission
import com.obravex.meeting.api.host.AMSDKMeetingPermissionCallBack

/**
 * Acts as the message listener for AMUIChatMsgManager and as the status observer for its own
 * keyboard monitor.
 */
class AMUIMeetingChatActivity : AMUIMeetingBaseActivity(), IAMUIMessageAddedListener, AMUIKeyBoardStatusObserver {

    /**
     * Kept as a field so onDestroy can detach this activity from the monitor.
     */
    private var keyboardMonitor: AMUIKeyBoardMonitor? = null
    private val chatAdapter by lazy {
        AMUIChatViewAdapter(LayoutInflater.from(this))
    }
    private val listLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    /**
     * Resolved on first send; it falls back to an empty string when there is no current manager or
     * publisher client.
     */
    private val publisherName: String by lazy {
        AMUIManagerHolder.curManager?.publisherClient?.name ?: ""
    }

    /**
     * Registered with observeForever and no lifecycle owner, so onDestroy must remove it by hand.
     */
    private val meetingFinishReceiver = Observer<AMUIMeetingFinishEvent> {
        finish()
    }

    private var meetingPermissionReceiver = Observer<AMUIMeetingPermissionChangeEvent> { event ->
        if (event == null) return@Observer
        // The code treats a true chat flag as chat being disallowed, hence the negation. The list
        // is already loaded at this point, so it is not reloaded.
        updateMeetingChatPermission(!event.permission.chat, false)
    }

    override fun getPageName() = "PageMeetingChat"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting_chat)
        // Keeps the soft keyboard closed when the screen opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        findViewById<AMUIStandardTitleBar>(R.id.titleBar).setOnActionListener(object : AMUIStandardTitleBar.OnActionListener {
            override fun onActionClicked(view: View?, actionId: Int) {
                when (actionId) {
                    AMUIStandardTitleBar.VIEW_TYPE_BACK, AMUIStandardTitleBar.VIEW_TYPE_BACKTEXT -> onBackPressed()
                }
            }
        })
        keyboardMonitor = AMUIKeyBoardMonitor(window.decorView).apply { statusObserver = this@AMUIMeetingChatActivity }
        AMUIEventBus.meetingFinishEvent().observeForever(meetingFinishReceiver)
        AMUIEventBus.meetingPermissionChangeEvent().observeForever(meetingPermissionReceiver)

        findViewById<RecyclerView>(R.id.chatList).run {
            layoutManager = listLayoutManager
            adapter = chatAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // canScrollVertically(1) is false only at the bottom of the list, so reaching
                    // the end manually dismisses the new-message button.
                    if (!recyclerView.canScrollVertically(1)) {
                        this@AMUIMeetingChatActivity.findViewById<Button>(R.id.btnNewMessage).visibility = View.GONE
                    }
                }
            })
        }
        findViewById<EditText>(R.id.editMessage).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The send button is enabled only while the box holds at least one character.
                findViewById<TextView>(R.id.btnSendMessage).isEnabled = !TextUtils.isEmpty(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
        findViewById<TextView>(R.id.btnSendMessage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val text = findViewById<EditText>(R.id.editMessage).text.toString()
                // Guards against an empty send even if the button is reached while disabled.
                if (TextUtils.isEmpty(text)) return
                val msg = AMSDKChatMessage()
                msg.text = text
                msg.timestamp = System.currentTimeMillis()
                msg.type = AMUIChatType.TEXT
                // Sent with a null callback, so the local echo below happens whatever the send
                // result is.
                AMUIManagerHolder.curManager?.sendChatMessage(msg, null)

                // The sent text is handed to AMUIChatMsgManager under publisherName so it appears
                // in the local history. The box is then cleared and the list scrolled to the end.
                val msgWrapper = AMUIChatMessageWrapper(msg, true, publisherName)
                AMUIChatMsgManager.onChatMessage(msgWrapper)
                findViewById<EditText>(R.id.editMessage).setText("")
                moveToBottom()
                AMUIPageTrace.onPageEvent(getPageName(), "sendChat")
            }
        })

        findViewById<Button>(R.id.btnNewMessage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                moveToBottom()
            }
        })
        // Chat is allowed without asking the server when host mode is off or this user already has
        // host permission.
        if (!AMUIMeetingConfigHelper.isHostEnabled() || AMUIMeetingConfigHelper.hasHostPermission()) {
            updateMeetingChatPermission(true, true)
        } else {
            //没有主持人权限时，先拉取会议权限
            AMUIManagerHolder.curManager?.hostManager?.let {
                // A success applies the fetched chat flag with the same inversion as the event
                // observer. A failure, or a missing host manager, disables chat.
                it.getMeetingPermission(object : AMSDKMeetingPermissionCallBack {
                    override fun onSuccess(permission: AMSDKMeetingPermission) {
                        updateMeetingChatPermission(!permission.chat, true)
                    }

                    override fun onFailed(code: String, errMsg: String?) {
                        updateMeetingChatPermission(false, true)
                    }

                })
            } ?: updateMeetingChatPermission(false, true)

        }
    }

    /**
     * Called from onCreate with needInitMsgList true and from permission events with false.
     * Setting the message listener again each time just replaces it with this activity.
     */
    private fun updateMeetingChatPermission(allowChat: Boolean, needInitMsgList: Boolean) {
        findViewById<EditText>(R.id.editMessage).isEnabled = allowChat

        AMUIChatMsgManager.setMessageListener(this)
        if (needInitMsgList) {
            // Returning false removes the handler after one run, so the full history is loaded
            // once when the main queue first goes idle, then scrolled to the end.
            Looper.myQueue().addIdleHandler(MessageQueue.IdleHandler {
                chatAdapter.setData(AMUIChatMsgManager.getChatMessages())
                moveToBottom()
                false
            })
        }
        if (allowChat) {
            findViewById<TextView>(R.id.btnSendMessage).visibility = View.VISIBLE
            findViewById<EditText>(R.id.editMessage).setHint(R.string.meeting_chat_input_tips)
        } else {
            findViewById<TextView>(R.id.btnSendMessage).visibility = View.GONE
            hideKeyboard(this, findViewById<EditText>(R.id.editMessage))
            findViewById<EditText>(R.id.editMessage).setHint(R.string.meeting_chat_tips_permission_denied)
        }
    }

    /**
     * Scrolling down when the keyboard opens keeps the latest message visible above it.
     */
    override fun onKeyboardStatusChanged(visible: Boolean) {
        if (visible) {
            moveToBottom()
        }
    }

    /**
     * Also serves as the new-message button action, so it hides that button first.
     */
    private fun moveToBottom() {
        findViewById<Button>(R.id.btnNewMessage).visibility = View.GONE
        val lastPos = chatAdapter.itemCount - 1
        // Scrolls only with two or more items. With one item lastPos is 0 and nothing moves.
        if (lastPos > 0) {
            findViewById<RecyclerView>(R.id.chatList).smoothScrollToPosition(lastPos)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AMUIEventBus.meetingFinishEvent().removeObserver(meetingFinishReceiver)
        AMUIEventBus.meetingPermissionChangeEvent().removeObserver(meetingPermissionReceiver)
        // Clears the listener set in updateMeetingChatPermission.
        AMUIChatMsgManager.setMessageListener(null)
        keyboardMonitor?.statusObserver = null
    }

    /**
     * Shows the new-message button only when the user is scrolled away from the end. With 10 items
     * after the append, a last visible position of 7 (less than 8) shows it. A position of 8, the
     * previous last item, hides it.
     */
    override fun onMessageAdded(msgWrapper: AMUIChatMessageWrapper) {
        chatAdapter.appendData(msgWrapper)
        if (listLayoutManager.findLastVisibleItemPosition() < chatAdapter.itemCount - 2) {
            findViewById<Button>(R.id.btnNewMessage).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.btnNewMessage).visibility = View.INVISIBLE
        }
    }

    /**
     * Infers keyboard visibility from changes in the window's visible height on each global layout
     * pass.
     */
    private class AMUIKeyBoardMonitor(val rootView: View) : ViewTreeObserver.OnGlobalLayoutListener {
        internal var statusObserver: AMUIKeyBoardStatusObserver? = null
        private var rootViewVisibleHeight = 0
        private var rect = Rect()

        init {
            rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
        }


        override fun onGlobalLayout() {
            rootView.getWindowVisibleDisplayFrame(rect)
            val actualVisible: Int = rect.height()

            // The first layout pass only records a baseline height.
            if (rootViewVisibleHeight == 0) {
                rootViewVisibleHeight = actualVisible
                return
            }

            if (rootViewVisibleHeight == actualVisible) return
            // 可见高度变化超过 200px 视为键盘弹出或收起
            if (rootViewVisibleHeight - actualVisible > 200) {
                rootViewVisibleHeight = actualVisible
                statusObserver?.onKeyboardStatusChanged(true)
                return
            }

            if (actualVisible - rootViewVisibleHeight > 200) {
                rootViewVisibleHeight = actualVisible
                statusObserver?.onKeyboardStatusChanged(false)
                return
            }
        }
    }

    companion object {
        private const val TAG = "MeetingChatActivity"

        /**
         * Uses the edit view's window token, so the call works only while that view is attached to
         * a window.
         */
        private fun hideKeyboard(context: Context, edit: View) {
            val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(edit.windowToken, 0)
        }
    }
}
