/*
 * Runs a vertical wheel picker. Drags move the fractional position mPos, and a release turns the
 * fling speed into a target step. The mFrame runnable, on the main-thread Handler, then eases mPos
 * toward that step. finishSettle snaps to the wrapped or clamped index, stores it as mSettled, and
 * calls the listener only when a touch changed the selection. onDraw draws the rows around the
 * rounded position, fading them with their distance from the centre band.
 */
package com.gardevo.btt.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker. Positions are item indices; mPos is the fractional index at the centre band.
 */
public class LoopView extends View {

    public interface itemTouchListener {
        /**
         * Fired only at the end of a settle started by a touch, and only if the settled index
         * changed.
         */
        void onItemTouch();
    }

    private static final int VISIBLE_ITEMS = 5;
    /**
     * About one frame at 60 fps.
     */
    private static final int FRAME_MS = 16;
    /**
     * Rows travelled after a fling are velocity / itemHeight * 0.3 s, so 2000 px/s with 100 px
     * rows adds 6 rows.
     */
    private static final float FLING_SECONDS = 0.3f;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBandPaint = new Paint();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Four times the system minimum, so slow releases only snap to the nearest row.
     */
    private final int mMinFling;

    private List<String> mItems = new ArrayList<>();
    private boolean mIsMask;
    private boolean mLoop = true;
    private boolean mLineDisplayed = true;
    private boolean mAddLabel;
    private boolean mValueToLeft;
    private boolean mLocked;
    private int mCenterColor = 0xFF313131;
    private int mOuterColor = 0xFFAFAFAF;
    private itemTouchListener mListener;

    /**
     * While looping, mPos and mTarget are unwrapped steps that can leave 0..n-1; select wraps them
     * into an index.
     */
    private float mPos;
    private int mSettled;
    private int mTarget;
    private boolean mSettling;
    private float mLastY;
    private VelocityTracker mVelocity;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            float d = mTarget - mPos;
            if (Math.abs(d) < 0.02f) {
                finishSettle(true);
                return;
            }
            // Each frame covers a quarter of what is left: from 0 toward 4 it goes 1, 1.75, 2.31
            // and so on, stopping once under 0.02 away.
            mPos += d * 0.25f;
            invalidate();
            mHandler.postDelayed(this, FRAME_MS);
        }
    };

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinFling = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 4;
        mLinePaint.setColor(0xFFD0D0D0);
        mLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
        mBandPaint.setColor(0x14000000);
        setTextSize(20);
    }

    public void setItems(List<String> items) {
        mIsMask = false;
        // A copy, so later changes to the caller's list do not change the wheel.
        mItems = items == null ? new ArrayList<String>() : new ArrayList<>(items);
        stopSettle();
        int n = mItems.size();
        // After the list shrinks, the old selection is clamped to the last item, or to 0 when the
        // list is empty.
        if (mSettled >= n) mSettled = Math.max(0, n - 1);
        mPos = mSettled;
        requestLayout();
        invalidate();
    }

    /** The centre band alone, drawn across the wheels beside it. */
    public void setItems() {
        setItems(null);
        // Set after the call, because setItems clears mIsMask.
        mIsMask = true;
    }

    public void setInitPosition(int position) {
        setCurrentPosition(position);
    }

    public void setCurrentPosition(int position) {
        // Out-of-range positions are ignored, and setting a position never calls the listener.
        if (position < 0 || position >= mItems.size()) return;
        stopSettle();
        mSettled = position;
        mPos = position;
        invalidate();
    }

    public int getSelectedItem() {
        if (mItems.isEmpty()) return 0;
        // During an animation the target counts as selected, so a read mid-settle already gets the
        // final choice.
        return select(mSettling ? mTarget : Math.round(mPos));
    }

    public void setTextSize(float size) {
        if (size <= 0) return;
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        mCenterColor = color;
        invalidate();
    }

    public void setLineDisplayed(boolean displayed) {
        mLineDisplayed = displayed;
        invalidate();
    }

    /** Value drawn against the right edge, next to a label shown beside the wheel. */
    public void setIsAddLabel(boolean addLabel) {
        mAddLabel = addLabel;
        invalidate();
    }

    /** Value drawn against the left edge (e.g. AM/PM right of the minutes). */
    public void setIsSetValueToLeft(boolean toLeft) {
        mValueToLeft = toLeft;
        invalidate();
    }

    /** true locks the wheel: touches are ignored. */
    public void stopOnTouchEvent(boolean stop) {
        mLocked = stop;
    }

    public void setOnItemTouchListener(itemTouchListener listener) {
        mListener = listener;
    }

    private float itemHeight() {
        // The row pitch is twice the text size, which also drives drag and fling distances.
        return mTextPaint.getTextSize() * 2f;
    }

    /** Item index shown at wheel step k, or -1 when nothing is there. */
    private int index(int k) {
        int n = mItems.size();
        if (n == 0) return -1;
        return mLoop || (k >= 0 && k < n) ? select(k) : -1;
    }

    /** Item index selected at wheel step k: wrapped when looping, else clamped. */
    private int select(int k) {
        int n = mItems.size();
        // With 12 items, k = -1 gives 11 and k = 13 gives 1.
        return mLoop ? ((k % n) + n) % n : Math.max(0, Math.min(n - 1, k));
    }

    private void stopSettle() {
        mHandler.removeCallbacks(mFrame);
        mSettling = false;
    }

    private void settleTo(int target) {
        // When looping the target stays unwrapped, so the wheel animates across the wrap rather
        // than spinning back.
        if (!mLoop) target = Math.max(0, Math.min(mItems.size() - 1, target));
        mTarget = target;
        mSettling = true;
        mHandler.removeCallbacks(mFrame);
        mHandler.post(mFrame);
    }

    private void finishSettle(boolean notify) {
        stopSettle();
        int idx = select(mTarget);
        // Resetting to the wrapped index stops mPos from growing; the rows drawn look the same
        // because indices wrap.
        mPos = idx;
        invalidate();
        if (idx != mSettled) {
            mSettled = idx;
            if (notify && mListener != null) mListener.onItemTouch();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Finishing without notifying drops the pending frame on the main Handler, and the
        // listener is not called.
        if (mSettling) finishSettle(false);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false hands the touch on, so a locked or empty wheel does not take the
        // gesture.
        if (mLocked || mItems.isEmpty()) return false;
        if (mVelocity == null) mVelocity = VelocityTracker.obtain();
        mVelocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopSettle();
                mLastY = event.getY();
                // Stops a scrolling parent from taking over the vertical drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging up by one row height moves mPos forward by one, so later items rise
                // into the centre.
                mPos += (mLastY - event.getY()) / itemHeight();
                if (!mLoop) mPos = Math.max(0, Math.min(mItems.size() - 1, mPos));
                mLastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocity.computeCurrentVelocity(1000);
                float vy = mVelocity.getYVelocity();
                mVelocity.recycle();
                mVelocity = null;
                float end = mPos;
                // vy is negative for an upward fling, so the target moves forward.
                if (Math.abs(vy) > mMinFling) end -= vy / itemHeight() * FLING_SECONDS;
                settleTo(Math.round(end));
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (String s : mItems) textWidth = Math.max(textWidth, mTextPaint.measureText(s));
        // Width is the widest item plus one row height of margin.
        int w = (int) (textWidth + itemHeight()) + getPaddingLeft() + getPaddingRight();
        int h = (int) (itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = itemHeight();
        float cy = getHeight() / 2f;
        float top = cy - h / 2;
        float bottom = cy + h / 2;
        if (mIsMask) canvas.drawRect(0, top, getWidth(), bottom, mBandPaint);
        if (mLineDisplayed) {
            canvas.drawLine(0, top, getWidth(), top, mLinePaint);
            canvas.drawLine(0, bottom, getWidth(), bottom, mLinePaint);
        }
        if (mItems.isEmpty()) return;

        float x;
        if (mValueToLeft) {
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            x = getPaddingLeft();
        } else if (mAddLabel) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            x = getWidth() - getPaddingRight();
        } else {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            x = getWidth() / 2f;
        }
        // Offsets the baseline so the text is centred vertically on its row's y.
        float baseline = -(mTextPaint.ascent() + mTextPaint.descent()) / 2;
        // Enough rows to cover half the height, plus one spare so edge rows appear while moving.
        int half = (int) Math.ceil(cy / h) + 1;
        int base = Math.round(mPos);
        for (int k = base - half; k <= base + half; k++) {
            int idx = index(k);
            if (idx < 0) continue;
            float d = k - mPos;
            boolean centre = Math.abs(d) < 0.5f;
            mTextPaint.setColor(centre ? mCenterColor : mOuterColor);
            if (!centre) {
                // setColor above resets the alpha, so the centre row is opaque; other rows fade
                // linearly, for example with h = 100 and cy = 250, d = 1 gives alpha 182.
                mTextPaint.setAlpha((int) (255 * Math.max(0f, 1f - Math.abs(d) * h / (cy + h))));
            }
            canvas.drawText(mItems.get(idx), x, cy + d * h + baseline, mTextPaint);
        }
    }
}
