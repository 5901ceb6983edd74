/*
 * Helpers on an AppCompatActivity: one finds a fragment shown inside the navigation host, and a
 * pair sets and clears FLAG_NOT_TOUCHABLE on the window to stop and restore all touch input.
 */
package jp.co.jalsalia.tj.extensions

import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment

fun <F : Fragment> AppCompatActivity.getFragment(fragmentClass: Class<F>): F? {
    // Requires the activity's first fragment to be the NavHostFragment; an empty list or a
    // fragment of another type throws here.
    val navHostFragment = supportFragmentManager.fragments.first() as NavHostFragment
    @Suppress("UNCHECKED_CAST")
    return navHostFragment
        .childFragmentManager
        .fragments
        .firstOrNull { fragmentClass.isAssignableFrom(it::class.java) }
            as F?
}

fun AppCompatActivity.blockAllTouchEvent() {
    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
}

fun AppCompatActivity.unblockInput() {
    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
}
