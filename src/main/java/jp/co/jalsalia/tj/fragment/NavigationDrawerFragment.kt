/*
 * Shows a drawer list of menu entries from RemoteConfigManager and routes each tap. onViewCreated
 * builds the RecyclerView with CustomListViewAdapter and registers this fragment as its click
 * listener, so taps come back through onItemClickListener. Depending on the entry type, a tap
 * opens the app's system settings, opens an external browser, hands a URL back to the previous
 * screen as a navigation result, or opens a modal web view. The options menu reuses the modal view
 * menu, and its close item pops the drawer.
 */
package jp.co.jalsalia.tj.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.extensions.getColorHexToInt
import jp.co.jalsalia.tj.extensions.setResult
import jp.co.jalsalia.tj.list.adapter.CustomListViewAdapter
import jp.co.jalsalia.tj.list.data.RemoteConfigItemData
import jp.co.jalsalia.tj.util.RemoteConfigManager
import jp.co.jalsalia.tj.util.TransitionUrlType

class NavigationDrawerFragment : Fragment(), CustomListViewAdapter.OnItemClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_navigation_drawer_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected below would not be
        // invoked for this fragment.
        setHasOptionsMenu(true)

        //背景色の設定
        RemoteConfigManager.style?.background_color?.getColorHexToInt()
            ?.let {
                requireView().findViewById<RecyclerView>(R.id.navigation_list)
                    .setBackgroundColor(it)
            }

        // RemoteConfigManager.menuData must already be loaded when the view is created; if it is
        // null, a NullPointerException is thrown here. The let after apply receives the
        // RecyclerView itself, so the cast matches the adapter that was just set.
        requireView().findViewById<RecyclerView>(R.id.navigation_list).apply {
            layoutManager = LinearLayoutManager(this@NavigationDrawerFragment.context, RecyclerView.VERTICAL, false)
            adapter = CustomListViewAdapter(
                RemoteConfigManager.menuData ?: throw NullPointerException(),
                RemoteConfigManager.style
            )
        }.let {
            (it.adapter as CustomListViewAdapter).setOnItemClickListener(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.modalview_menu, menu);

        // Only the menu inflated for this screen has its hamburger item hidden, so the close item
        // stays available.
        val item = menu.findItem(R.id.hamburger_menu)
        item.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.close -> {
                findNavController().popBackStack()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onItemClickListener(data: RemoteConfigItemData?) {

        data?.also {
            if (TransitionUrlType.DEVICE_SETTINGS.isEqual(it.type)) {
                // The "package:" URI opens this app's details page in system settings. If activity
                // is null, the template produces "package:null" and startActivity is skipped, but
                // the drawer is still popped.
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${this.activity?.packageName}")).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }.let { settingsIntent ->
                    this@NavigationDrawerFragment.activity?.startActivity(settingsIntent)
                }

                findNavController().popBackStack()

            } else if (TransitionUrlType.EXTERNAL_BROWSER.isEqual(it.type)) {
                // An entry with no url does nothing, and the drawer stays open. The pop runs only
                // if startActivity did not throw; when no app can handle the URL, the exception is
                // printed and the drawer stays open.
                it.url?.let {
                    try {
                        activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                        findNavController().popBackStack()
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            } else {
                it.url?.let {
                    // For MAIN_WEB, the URL is stored as a navigation result under the key from
                    // navigation_result_value, and then the drawer is popped so the previous
                    // screen can read it. Any other type opens the URL in a modal web view on top
                    // of the drawer.
                    if (TransitionUrlType.MAIN_WEB.isEqual(data.type)) {
                        findNavController().setResult(getString(R.string.navigation_result_value),
                            data.url ?: throw NullPointerException())
                        findNavController().popBackStack()
                    } else {
                        NavigationDrawerFragmentDirections.actionNavigationDrawerFragmentToModalWebViewFragment(
                            data.url ?: throw NullPointerException()).let { directions ->
                            findNavController().navigate(directions)
                        }
                    }
                }
            }

        } ?: run {
            // A null item is treated as the license entry: the bundled license HTML path from
            // resources is opened in the modal web view.
            NavigationDrawerFragmentDirections.actionNavigationDrawerFragmentToModalWebViewFragment(
                getString(R.string.license_html_path)).let { directions ->
                findNavController().navigate(directions)
            }
        }
    }

    /**
     * When nextAnim is one of the two drawer animations, default handling applies. For any other
     * value, including 0 when no animation is set, the exit-to-top animation is loaded, and this
     * happens for both entering and leaving transitions.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // レイアウトXMLでアニメーションが既に設定済みの場合は何もしない
        return when (nextAnim) {
            R.anim.navigation_drawer_exit_to_top,
            R.anim.navigation_drawer_enter_from_top -> super.onCreateAnimation(
                transit,
                enter,
                nextAnim
            )
            else -> AnimationUtils.loadAnimation(requireContext(), R.anim.navigation_drawer_exit_to_top)
        }
    }

}
