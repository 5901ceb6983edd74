/*
 * Passes results between destinations through back stack saved state: the screen being left calls
 * setResult, and the screen returned to reads the value with getResultOnce.
 */
package jp.co.jalsalia.tj.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.navigation.NavController

import jp.co.jalsalia.tj.R

fun <T> NavController.setResult(key: String, value: T) {
    previousBackStackEntry?.savedStateHandle?.set(key, value)
}

fun <T> NavController.getResultOnce(owner: LifecycleOwner, key: String, onChanged: (T) -> Unit) {
    val liveData = currentBackStackEntry?.savedStateHandle?.getLiveData<T>(key)
    liveData?.observe(owner, Observer {
        onChanged(it)
        // Removing the key after delivery keeps the same result from firing again when the view is
        // rebuilt.
        currentBackStackEntry?.savedStateHandle?.remove<T>(key)
    })
}

fun NavController.isCurrentDestinationMainWevView(): Boolean =
    currentDestination != null && currentDestination!!.id == R.id.mainWebViewFragment
