/*
 * Stand-in for SpringView's BaseSimpleHeader (pull-to-refresh library; no registry serves it),
 * written from this app's callers: the header view and the callbacks SpringView drives.
 */
package com.liaoinstan.springview.container;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.liaoinstan.springview.widget.SpringView;

public abstract class BaseSimpleHeader {
    private SpringView.Type type = SpringView.Type.FOLLOW;
    private float movePara = 1f;

    public abstract View getView(LayoutInflater inflater, ViewGroup viewGroup);

    /** A drag starts. */
    public abstract void onPreDrag(View rootView);

    /** The drag moved the header to dy pixels. */
    public abstract void onDropAnim(View rootView, int dy);

    /** The drag crossed the header's height: false going down past it, true coming back. */
    public abstract void onLimitDes(View rootView, boolean upORdown);

    /** Released past the header's height: loading. */
    public abstract void onStartAnim();

    /** Loading finished. */
    public abstract void onFinishAnim();

    public void setType(SpringView.Type type) {
        this.type = type;
    }

    /** Drag resistance: the finger's move is divided by this. */
    public void setMovePara(float movePara) {
        this.movePara = movePara;
    }

    public float getMovePara() {
        return movePara;
    }
}
