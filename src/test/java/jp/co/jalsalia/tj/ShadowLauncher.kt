package jp.co.jalsalia.tj

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowShortcutManager

/**
 * Stand-in for the home-screen launcher: keeps each pin request until the user accepts it. On
 * accepting, the launcher's callback broadcast reaches the receivers registered for it with the
 * context that registered them, as Android delivers it (Robolectric would hand over the sender's).
 */
@Implements(ShortcutManager::class)
class ShadowLauncher : ShadowShortcutManager() {
    @Implementation
    override fun requestPinShortcut(shortcut: ShortcutInfo, resultIntent: IntentSender?): Boolean {
        requests += shortcut
        return true
    }

    companion object {
        val requests = mutableListOf<ShortcutInfo>()

        /** The user accepts the pin: the launcher sends the app's callback. */
        fun accept(action: String, registeredBy: android.content.Context) {
            shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
                .filter { it.intentFilter.hasAction(action) }
                .forEach { (it.broadcastReceiver as BroadcastReceiver).onReceive(registeredBy, Intent(action)) }
        }
    }
}
