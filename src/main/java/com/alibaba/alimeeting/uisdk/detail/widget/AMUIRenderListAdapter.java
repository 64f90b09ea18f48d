/*
 * Keeps an ordered list of meeting clients and feeds it to a paged RecyclerView grid, choosing the
 * grid shape and cell size from the member count and screen orientation. Each mutator (setUsers,
 * addUser, addUsers, removeUserById, removeUsers, updateUser) edits the list and then refreshes
 * the adapter; all but updateUser also reconfigure the layout manager and item decoration through
 * updateSpanCount. When membership or the visible page changes, remote video is enabled for
 * clients on the current page of nine and disabled for the rest. The fullscreen client, the
 * saving-flow flag, the publisher and offline clients are left out of that switching. Each holder
 * wraps a video render controller and reports single and double taps by adapter position.
 */
package com.alibaba.alimeeting.uisdk.detail.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.alimeeting.uisdk.R;
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingUtils;
import com.alibaba.alimeeting.uisdk.utils.AMUIMeetingUIUtilsKt;
import com.obravex.meeting.api.member.AMSDKMeetingClient;
import com.obravex.meeting.api.render.AMSDKEglBase;

import java.util.LinkedList;
import java.util.List;

public class AMUIRenderListAdapter extends RecyclerView.Adapter<AMUIRenderListAdapter.AMUIRenderHolder> {
    private static final String LOG_TAG = "RenderListAdapter";
    /**
     * Ordered member list; updateUserList keeps a publisher at index 0, and getItemId derives ids
     * from each entry's uuid.
     */
    private final LinkedList<AMSDKMeetingClient> mUsers = new LinkedList<>();
    private final LayoutInflater mInflater;
    private final AMSDKEglBase mEglBaseContext;
    private final AMUIPagerGridLayoutManager mLayoutManager;
    private AMUIGridItemDecoration mItemDecoration;
    private int mRows;
    private int mCols;
    private IAMUIRenderListClickListener mListClickListener;
    /**
     * Zero-based page index used by onVisiblePageChange to pick which clients get video.
     */
    private int mCurrentIndex;
    /**
     * While true, openOrCloseVideo returns early, so no stream is turned on or off.
     */
    private boolean mIsSavingFlow = false;
    private Context mCtx;
    /**
     * Client whose video state openOrCloseVideo never changes, matched by uuid.
     */
    private AMSDKMeetingClient fullScreenClient;

    public AMUIRenderListAdapter(Context ctx, AMSDKEglBase eglBaseContext, AMUIPagerGridLayoutManager layoutManager, AMUIPageRecyclerView pageRecyclerView) {
        this.mCtx = ctx;
        mInflater = LayoutInflater.from(ctx);
        mEglBaseContext = eglBaseContext;
        mLayoutManager = layoutManager;
        // Stable ids come from getItemId, so a client that moves in the list keeps its id.
        setHasStableIds(true);
        // The decoration starts with 1dp spacing and a grid size of 2; updateSpanCount later
        // resets the size to the column count.
        mItemDecoration = new AMUIGridItemDecoration(AMUIMeetingUIUtilsKt.dpToPx(ctx, 1), 2);
        pageRecyclerView.addItemDecoration(mItemDecoration);
    }

    public void setRenderListClickListener(IAMUIRenderListClickListener listener) {
        mListClickListener = listener;
    }

    /**
     * Setting the page immediately re-runs the stream switching for the new page.
     */
    public void setCurrentVisiblePageIndex(int index) {
        this.mCurrentIndex = index;
        onVisiblePageChange();
    }

    /**
     * Only records the flag; streams are not re-evaluated until the next page or membership
     * change.
     */
    public void setIsSavingFlow(boolean saving) {
        this.mIsSavingFlow = saving;
    }

    private void onUserAdded() {
        onVisiblePageChange();
    }

    private void onUserRemoved() {
        onVisiblePageChange();
    }

    /**
     * Page size is fixed at nine here, whatever grid updateSpanCount chose. Example: page 1 with
     * 12 users gives start 9 and end 17, clamped to 11, so users 9 to 11 are enabled and 0 to 8
     * disabled.
     */
    private void onVisiblePageChange() {
        // 根据当前展示的页面设置开关流
        int startIndex = mCurrentIndex * 9;
        int endIndex = mCurrentIndex * 9 + 8;

        if (endIndex > getRealUserSize() - 1) {
            endIndex = getRealUserSize() - 1;
        }

        for (int i = 0; i < getRealUserSize(); i++) {
            if (i <= endIndex && i >= startIndex) {
                openOrCloseVideo(true, mUsers.get(i));
            } else {
                openOrCloseVideo(false, mUsers.get(i));
            }
        }
    }

    /**
     * Only records the client; its current stream state is not changed here.
     */
    public void onClientFullScreen(AMSDKMeetingClient client) {
        this.fullScreenClient = client;
    }

    /**
     * Guards run in order: null or publisher, offline, saving flow, then fullscreen match. Any one
     * of them leaves the client's video untouched.
     */
    private void openOrCloseVideo(boolean open, AMSDKMeetingClient client) {
        if (client == null || client.isPublisher()) {
            return;
        }

        if (!client.isOnline()) {
            return;
        }

        if (mIsSavingFlow) {
            return;
        }

        if (fullScreenClient != null) {
            if (TextUtils.equals(fullScreenClient.getUuid(), client.getUuid())) {
                return;
            }
        }

        client.enableVideo(open, null);
    }

    @NonNull
    @Override
    public AMUIRenderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_meeting_grid_cell, parent, false);
        return new AMUIRenderHolder(view, mEglBaseContext, mListClickListener);
    }

    /**
     * With a single user the cell is set to fullscreen and its top layer hidden. Otherwise the
     * cell is sized by getViewSize for the current member count.
     */
    @Override
    public void onBindViewHolder(@NonNull AMUIRenderHolder holder, int position) {
        Point point;
        if (mUsers.size() == 1) {
            point = null;
        } else {
            point = getViewSize(mUsers.size());
        }
        if (point != null) {
            holder.renderViewController.updateViewSize(point.x, point.y);
        }

        if (mUsers.size() == 1) {
            holder.renderViewController.updateViewFullScreen();
        }

        if (position < mUsers.size()) {
            holder.setClient(mCtx, mUsers.get(position));

            if (mUsers.size() == 1) {
                holder.renderViewController.hideTopLayer();
            }
        } else {
            holder.renderViewController.release();
            holder.renderViewController.hideTopLayer();
        }
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    public int getRealUserSize() {
        return mUsers.size();
    }

    @Override
    public void onViewRecycled(@NonNull AMUIRenderHolder holder) {
        if (holder.renderViewController != null) {
            holder.renderViewController.release();
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the uuid; a position outside the list yields 0.
        if (position < mUsers.size()) {
            return mUsers.get(position).getUuid().hashCode();
        }
        return 0;
    }

    /**
     * Replaces the whole list in the given order, without the publisher-first reordering or
     * duplicate check of updateUserList. The span count is set before streams are switched and the
     * adapter is notified.
     */
    public void setUsers(List<AMSDKMeetingClient> userList) {
        mUsers.clear();
        for (AMSDKMeetingClient user : userList) {
            mUsers.add(user);
        }
        updateSpanCount();
        onUserAdded();
        notifyDataSetChanged();
    }

    /**
     * Null is ignored; an existing match is replaced in place, a new one inserted, then the grid
     * is resized.
     */
    public void addUser(AMSDKMeetingClient client) {
        if (client == null) {
            return;
        }
        updateUserList(client);
        updateSpanCount();
        notifyDataSetChanged();
    }

    /**
     * Each entry goes through updateUserList, which switches streams per entry; the grid is
     * resized once at the end.
     */
    public void addUsers(List<? extends AMSDKMeetingClient> users) {
        for (AMSDKMeetingClient user : users) {
            updateUserList(user);
        }
        updateSpanCount();
        notifyDataSetChanged();
    }

    /**
     * Matches by identity, or by both uuid and name, via isUserEquals. Returns -1 for null or when
     * no entry matches.
     */
    public int getUserIndex(AMSDKMeetingClient user) {
        int index = -1;
        if (user == null) {
            return index;
        }

        for (AMSDKMeetingClient meetingClient : mUsers) {
            if (isUserEquals(meetingClient, user)) {
                index = mUsers.indexOf(meetingClient);
                break;
            }
        }
        return index;
    }

    /**
     * A match is replaced at its old index, or moved to index 0 if it is now the publisher.
     * Example: [A, B, C] with C updated as publisher becomes [C, A, B]. The method returns
     * straight after the remove and insert, so the for-each loop never continues over the modified
     * list.
     */
    private void updateUserList(AMSDKMeetingClient meetingUser) {
        for (AMSDKMeetingClient user : mUsers) {
            if (isUserEquals(user, meetingUser)) {
                int index = mUsers.indexOf(user);
                mUsers.remove(user);
                if (meetingUser.isPublisher()) {
                    if (index != 0) {
                        index = 0;
                    }
                }
                mUsers.add(index, meetingUser);
                onUserAdded();
                return;
            }
        }

        // New publishers go to the front and other new clients to the end.
        if (meetingUser.isPublisher()) {
            mUsers.add(0, meetingUser);
            onUserAdded();
        } else {
            mUsers.add(meetingUser);
            onUserAdded();
        }
    }

    /**
     * Matches by uuid alone, unlike isUserEquals. Nothing happens when the id is absent.
     */
    public void removeUserById(String id) {
        int index = getUserIndex(id);
        if (index > -1) {
            mUsers.remove(index);
            onUserRemoved();
            notifyItemRemoved(index);
            updateSpanCount();
            notifyDataSetChanged();
        }
    }

    private int getUserIndex(String id) {
        int index = -1;
        for (int i = 0, size = mUsers.size(); i < size; ++i) {
            if (TextUtils.equals(id, mUsers.get(i).getUuid())) {
                index = i;
                break;
            }
        }
        return index;
    }

    public boolean hasUser(String id) {
        return getUserIndex(id) > -1;
    }

    /**
     * Ids not in the list are skipped. Streams and grid size are recomputed once after the loop,
     * even if nothing was removed.
     */
    public void removeUsers(List<String> userIdList) {
        for (String userId : userIdList) {
            int index = getUserIndex(userId);
            if (index > -1) {
                mUsers.remove(index);
            }
        }
        onUserRemoved();
        updateSpanCount();
        notifyDataSetChanged();
    }

    /**
     * Thresholds by count: 7+ gives 3x3, 5-6 gives 2x3, 3-4 gives 2x2, 2 gives 1x2 and 1 gives
     * 1x1. The decoration's grid size tracks the column count. With zero users no branch runs, so
     * the previous layout and row and column values stay.
     */
    public void updateSpanCount() {
        if (mUsers.size() >= 7) {
            // 三行三列
            mItemDecoration.setGridSize(3);
            mLayoutManager.setPageSize(3, 3);
            mRows = 3;
            mCols = 3;
        } else if (mUsers.size() >= 5) {
            // 两行三列
            mItemDecoration.setGridSize(3);
            mLayoutManager.setPageSize(2, 3);
            mRows = 2;
            mCols = 3;
        } else if (mUsers.size() >= 3) {
            // 两行两列
            mItemDecoration.setGridSize(2);
            mLayoutManager.setPageSize(2, 2);
            mRows = 2;
            mCols = 2;
        } else if (mUsers.size() == 2) {
            // 一行两列
            mItemDecoration.setGridSize(2);
            mLayoutManager.setPageSize(1, 2);
            mRows = 1;
            mCols = 2;
        } else if (mUsers.size() == 1) {
            // 一行一列
            mItemDecoration.setGridSize(1);
            mLayoutManager.setPageSize(1, 1);
            mRows = 1;
            mCols = 1;
        }
    }

    /**
     * Replaces the entry with the same uuid in place, with no reordering or stream switching.
     * Clients not already present are ignored.
     */
    public void updateUser(AMSDKMeetingClient meetingUser) {
        if (meetingUser == null) {
            return;
        }

        int index = getUserIndex(meetingUser.getUuid());
        if (index >= 0) {
            mUsers.set(index, meetingUser);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for any position outside the list.
     */
    public AMSDKMeetingClient getUser(int position) {
        if (position >= 0 && position < mUsers.size()) {
            return mUsers.get(position);
        }
        return null;
    }

    public int getRow() {
        return mRows;
    }

    public int getCol() {
        return mCols;
    }

    /**
     * Both uuid and name must match, so a client with the same uuid but a different name is not
     * treated as equal.
     */
    private static boolean isUserEquals(AMSDKMeetingClient user1, AMSDKMeetingClient user2) {
        if (user1 == null || user2 == null) {
            return false;
        }
        if (user1 == user2) {
            return true;
        }
        return (TextUtils.equals(user1.getUuid(), user2.getUuid()) &&
                TextUtils.equals(user1.getName(), user2.getName()));
    }

    /**
     * Portrait cells are squares cut from the short screen side; landscape widths come from the
     * long side. Example: with 1080 and 2400 px, portrait with 3 members gives 540x540, and
     * landscape with 5 members gives 800x540.
     */
    @Nullable
    public Point getViewSize(int memberNum) {
        int minLen = AMUIMeetingUIUtilsKt.getScreenMinPixels();
        int maxLen = AMUIMeetingUIUtilsKt.getScreenMaxPixels();

        if (!AMUIMeetingUtils.isScreenLand()) {
            if (memberNum == 1) {
                // 一个成员-全屏显示
                return new Point(minLen, maxLen);
            } else if (memberNum <= 4) {
                // 2个成员-上下显示
                // 第三或第四个成员加入-左右上下显示
                // 4个成员-左右上下显示
                return new Point(minLen / 2, minLen / 2);
            } else {
                // 5，6个成员-六个成员，上下左右显示
                // 7，8，9个成员-九个成员，上下左右显示
                return new Point(minLen / 3, minLen / 3);
            }
        } else {
            // 横升
            if (memberNum == 1) {
                return new Point(maxLen, minLen);
                // 一个成员 全屏
            } else if (memberNum == 2) {
                return new Point(maxLen / 2, minLen);
                // 两个成员 左右
            } else if (memberNum <= 4) {
                return new Point(maxLen / 2, minLen / 2);
                // 三或四个成员 左右 上下
            } else if (memberNum <= 6) {
                return new Point(maxLen / 3, minLen / 2);
                // 5,6个成员 左右三个 上下
            } else {
                return new Point(maxLen / 3, minLen / 3);
                // 7,8,9个成员 左右三个 上下三个
            }
        }
    }

    /**
     * Positions come from getAdapterPosition and can be RecyclerView.NO_POSITION (-1) if the tap
     * lands while the holder is not bound.
     */
    public interface IAMUIRenderListClickListener {
        void onSingleClick(int position);

        void onDoubleClick(int position);
    }

    /**
     * Spaces cells horizontally and vertically with mGridSpacePx while trimming rounding slack so
     * each row fills the parent width.
     */
    static class AMUIGridItemDecoration extends RecyclerView.ItemDecoration {
        private int mGridSize;
        private int mGridSpacePx;
        private boolean mNeedLeftSpacing = false;

        public AMUIGridItemDecoration(int gridSpace, int gridSize) {
            this.mGridSpacePx = gridSpace;
            this.mGridSize = gridSize;
        }

        public void setGridSize(int gridSize) {
            this.mGridSize = gridSize;
        }

        /**
         * The outer edges of the first and last columns get no space. visualAdjustSpace is the
         * rounding difference between an unspaced cell width and a spaced one. Example: width
         * 1080, size 3, space 1: totalSpace 1078, eachSpace 359.33, adjust 360 - 359 = 1.
         */
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            float totalSpace = parent.getWidth() - mGridSpacePx * (mGridSize - 1);
            float eachSpace = totalSpace / mGridSize;

            int visualAdjustSpace = parent.getWidth() / mGridSize - (int) eachSpace;
            // Uses the absolute adapter position, so row and column are worked out across all
            // pages, not within the current page.
            int spanIndex = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

            if (spanIndex < mGridSize) {
                outRect.top = 0;
            } else {
                outRect.top = mGridSpacePx;
            }

            if (spanIndex % mGridSize == 0) {
                outRect.left = 0;
                outRect.right = visualAdjustSpace;
                // mNeedLeftSpacing is shared across calls, so the offsets of middle columns depend
                // on the order in which items are measured.
                mNeedLeftSpacing = true;
            } else if ((spanIndex + 1) % mGridSize == 0) {
                mNeedLeftSpacing = false;
                outRect.right = 0;
                outRect.left = visualAdjustSpace;

            } else if (mNeedLeftSpacing) {
                outRect.left = mGridSpacePx - visualAdjustSpace;
                if ((spanIndex + 2) % mGridSize == 0) {
                    outRect.right = mGridSpacePx - visualAdjustSpace;
                } else {
                    outRect.right = mGridSpacePx / 2;
                }
            } else {
                mNeedLeftSpacing = false;
                if ((spanIndex + 2) % mGridSize == 0) {
                    outRect.left = mGridSpacePx / 2;
                    outRect.right = mGridSpacePx - visualAdjustSpace;
                } else {
                    outRect.left = mGridSpacePx / 2;
                    outRect.right = mGridSpacePx / 2;
                }
            }
            outRect.bottom = 0;
        }
    }

    /**
     * Touches on the cell go to a gesture detector that turns them into single-tap and double-tap
     * callbacks by adapter position.
     */
    static class AMUIRenderHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        private GestureDetector gestureDetector;

        final AMUIMeetingVideoRenderController renderViewController;

        public AMUIRenderHolder(View itemView, AMSDKEglBase eglBaseContext, IAMUIRenderListClickListener callback) {
            super(itemView);
            itemView.setOnTouchListener(this);
            this.renderViewController = new AMUIMeetingVideoRenderController(itemView, eglBaseContext);
            // onSingleTapConfirmed fires only once no second tap follows, so a double tap does not
            // also report a single click.
            this.gestureDetector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (callback != null) {
                        callback.onSingleClick(getAdapterPosition());
                    }
                    return super.onSingleTapConfirmed(e);
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (callback != null) {
                        callback.onDoubleClick(getAdapterPosition());
                    }
                    return super.onDoubleTap(e);
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return super.onDoubleTapEvent(e);
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every touch, so the detector sees the whole gesture and the
            // item view gets no other click handling.
            gestureDetector.onTouchEvent(event);
            return true;
        }

        public void setClient(Context context, AMSDKMeetingClient client) {
            if (renderViewController != null) {
                renderViewController.setClient(context, client);
            }
        }
    }
}
