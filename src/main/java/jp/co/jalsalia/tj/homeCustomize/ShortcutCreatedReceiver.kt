/*
 * Shows a dialog with the home-customize title and positive and negative labels whenever a
 * broadcast arrives; the receiving context must be an AppCompatActivity, because the dialog
 * builder is given one.
 */
package jp.co.jalsalia.tj.homeCustomize

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.fragment.SimpleDialogFragment

class ShortcutCreatedReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        SimpleDialogFragment.Builder(context as AppCompatActivity).title(context.getString(R.string.home_customize_dialog_title))
                .positive(context.getString(R.string.home_customize_dialog_positive))
                .negative(context.getString(R.string.home_customize_dialog_negative)).show()
    }
}
