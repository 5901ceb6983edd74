/*
 * Draws a SpringView pull-to-refresh header in FOLLOW mode, made of a title, a relative
 * last-refresh label, a flipping arrow and a progress spinner. getView must run before the other
 * callbacks, because it binds the lateinit views they all use. While the user drags, onPreDrag
 * turns freshTime into a label and onLimitDes flips the arrow one way or back. onStartAnim stamps
 * freshTime and swaps the arrow for the spinner, and onFinishAnim swaps them back.
 */
package jp.co.jalsalia.tj.header

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.liaoinstan.springview.container.BaseSimpleHeader
import com.liaoinstan.springview.widget.SpringView

import jp.co.jalsalia.tj.R

/**
 * Custom Spring View Pulldown / Pullup Header
 *
 * カスタムスプリングビュー　プルダウン・プルアップ ヘッダ
 */
class CustomHeaderPullToRefresh(private val context: Context) : BaseSimpleHeader() {

    //コンテンツ
    private lateinit var headerTitle: TextView //タイトル
    private lateinit var headerTime: TextView //プルダウン時のタイム
    private lateinit var headerArrow: ImageView //矢印
    private lateinit var headerProgressbar: ProgressBar//プログレスバー
    //最終更新時刻
    private var freshTime: Long = 0

    //差し替え用 ドロワブルリソース
    private var rotationSrc: Int
    private var arrowSrc: Int

    private val ROTATE_ANIM_DURATION = 180 // fixed value
    /**
     * Both turns pivot on the arrow's centre, and with fillAfter set in init the arrow stays at
     * the end angle until its animation is cleared.
     */
    private var mRotateUpAnim: RotateAnimation = RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
    private var mRotateDownAnim: RotateAnimation = RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)

    init {
        this.setType(SpringView.Type.FOLLOW)
        this.setMovePara(2f)
        //初期値
        rotationSrc = R.drawable.progress_small
        arrowSrc = R.drawable.arrow

        mRotateUpAnim.duration = ROTATE_ANIM_DURATION.toLong()
        mRotateUpAnim.fillAfter = true
        mRotateDownAnim.duration = ROTATE_ANIM_DURATION.toLong()
        mRotateDownAnim.fillAfter = true
    }

    override fun getView(inflater: LayoutInflater, viewGroup: ViewGroup?): View {
        val root = inflater.inflate(R.layout.pulltorefresh_custom_header, viewGroup, false)

        headerTitle = root.findViewById(R.id.default_header_title)
        headerTime = root.findViewById(R.id.default_header_time)
        headerArrow = root.findViewById(R.id.default_header_arrow)
        headerProgressbar = root.findViewById(R.id.default_header_progressbar)
        // Replaces the spinner's indeterminate drawable with rotationSrc.
        headerProgressbar.indeterminateDrawable = ContextCompat.getDrawable(context, rotationSrc)

        headerArrow.setImageResource(arrowSrc)

        return root
    }

    override fun onPreDrag(rootView: View?) {
        // On the very first drag only the time is stamped, so the label keeps whatever text it
        // already has.
        if (freshTime == 0L) {
            freshTime = System.currentTimeMillis()
        } else {
            // Integer division truncates, so 125 minutes gives 2時前 and 3000 minutes gives 2日前; a
            // difference of a minute or more below zero matches no branch and leaves the label
            // unchanged.
            val elapsedMinutes = ((System.currentTimeMillis() - freshTime) / 1000 / 60).toInt()
            if (1 <= elapsedMinutes && 59 >= elapsedMinutes) {
                headerTime.text = "${elapsedMinutes}分前"
            } else if (elapsedMinutes in 60..1439) {
                val hour = elapsedMinutes / 60
                headerTime.text = "${hour}時前"
            } else if (elapsedMinutes >= 1440) {
                val day = elapsedMinutes / (60 * 24)
                headerTime.text = "${day}日前"
            } else if (0 == elapsedMinutes) {
                headerTime.text = "たった今"
            }
        }
    }

    override fun onDropAnim(rootView: View?, dy: Int) {
    }

    override fun onLimitDes(rootView: View?, upORdown: Boolean) {
        // false plays the turn to -180 degrees and true turns back to 0, and a hidden arrow, as
        // during loading, is not animated.
        if (!upORdown) {
            if (headerArrow.visibility == View.VISIBLE) {
                headerArrow.startAnimation(mRotateUpAnim)
            }
        } else {
            if (headerArrow.visibility == View.VISIBLE) {
                headerArrow.startAnimation(mRotateDownAnim)
            }
        }
    }

    override fun onStartAnim() {
        //setting text label
        freshTime = System.currentTimeMillis()
        headerTitle.text = context.getString(R.string.now_loading_text)

        headerArrow.visibility = View.INVISIBLE
        // Clearing drops the kept -180 rotation, so onFinishAnim shows the arrow at its unturned
        // angle.
        headerArrow.clearAnimation()
        headerProgressbar.visibility = View.VISIBLE
    }

    override fun onFinishAnim() {
        headerTitle.text = context.getString(R.string.pull_to_refresh_text)
        headerArrow.visibility = View.VISIBLE
        headerProgressbar.visibility = View.INVISIBLE
    }
}
