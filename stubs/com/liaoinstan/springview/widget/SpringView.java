/*
 * Stand-in for SpringView (pull-to-refresh library; no registry serves it), written from this
 * app's callers: a view group around the page. Pulling the page down from its top shows the
 * header's view, which follows the page; releasing past the header's height starts loading and
 * calls onRefresh until onFinishFreshAndLoad.
 */
package com.liaoinstan.springview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.liaoinstan.springview.container.BaseSimpleHeader;

/**
 * Only the header is handled here: this stub takes no footer and never calls onLoadmore, unlike
 * the SpringView library, which also accepts a footer and calls onLoadmore when the page is pulled
 * up past its bottom.
 */
public class SpringView extends FrameLayout {

    public enum Type { FOLLOW }

    public interface OnFreshListener {
        void onRefresh();

        void onLoadmore();
    }

    private BaseSimpleHeader header;
    private View headerView;
    private OnFreshListener listener;
    private float downY;
    private boolean dragging;
    private boolean pastLimit;
    private boolean refreshing;

    public SpringView(Context context) {
        this(context, null);
    }

    public SpringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeader(BaseSimpleHeader header) {
        if (headerView != null) removeView(headerView);
        this.header = header;
        headerView = header.getView(LayoutInflater.from(getContext()), this);
        headerView.setVisibility(INVISIBLE);
        addView(headerView);
    }

    public BaseSimpleHeader getHeader() {
        return header;
    }

    public void setListener(OnFreshListener listener) {
        this.listener = listener;
    }

    public OnFreshListener getListener() {
        return listener;
    }

    /** Ends loading: the header closes and the page goes back to its place. */
    public void onFinishFreshAndLoad() {
        if (refreshing) {
            refreshing = false;
            header.onFinishAnim();
        }
        moveTo(0);
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != headerView) return getChildAt(i);
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        View content = content();
        return header != null && !refreshing && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && ev.getY() > downY && content != null && !content.canScrollVertically(-1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (header == null || refreshing) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = true;
                    pastLimit = false;
                    header.onPreDrag(headerView);
                }
                int dy = (int) Math.max(0, (ev.getY() - downY) / header.getMovePara());
                moveTo(dy);
                header.onDropAnim(headerView, dy);
                if (pastLimit != dy >= headerView.getHeight()) {
                    pastLimit = !pastLimit;
                    header.onLimitDes(headerView, !pastLimit);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (pastLimit && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    moveTo(headerView.getHeight());
                    header.onStartAnim();
                    if (listener != null) listener.onRefresh();
                } else {
                    moveTo(0);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void moveTo(int dy) {
        if (headerView == null) return;
        headerView.setVisibility(dy > 0 ? VISIBLE : INVISIBLE);
        headerView.setTranslationY(dy - headerView.getHeight());
        View content = content();
        if (content != null) content.setTranslationY(dy);
    }
}
