/*
 * Hosts the navigation graph and toolbar for the app's single activity, and turns launch intents
 * into start arguments for the splash screen. On creation it ties toolbar visibility to the
 * current destination, then reads the intent. A deep link whose host is the photo frame host or
 * the home-customize host, or, when there is no data, notification extras, becomes
 * SplashFragmentArgs, which are delivered by setting the graph again. Logo taps and the device
 * back button become EventBus events for fragments to handle, and menu items open or close the
 * drawer. A shortcut-created receiver is registered in onStart and removed in onStop.
 */
package jp.co.jalsalia.tj

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.findNavController
import jp.co.jalsalia.tj.event.DeviceBackButtonEvent
import jp.co.jalsalia.tj.event.ToolbarLogoButtonEvent
import jp.co.jalsalia.tj.extensions.blockAllTouchEvent
import jp.co.jalsalia.tj.extensions.getFragment
import jp.co.jalsalia.tj.extensions.getQueryKeyValueMap
import jp.co.jalsalia.tj.extensions.isNotAllowedDomainUrl
import jp.co.jalsalia.tj.fragment.MainWebViewFragmentDirections
import jp.co.jalsalia.tj.fragment.SimpleDialogFragment
import jp.co.jalsalia.tj.fragment.SplashFragment
import jp.co.jalsalia.tj.fragment.SplashFragmentArgs
import jp.co.jalsalia.tj.homeCustomize.AppLaunchType
import jp.co.jalsalia.tj.homeCustomize.HomeCustomizeData
import jp.co.jalsalia.tj.homeCustomize.HomeCustomizeManager
import jp.co.jalsalia.tj.homeCustomize.ShortcutCreatedReceiver
import jp.co.jalsalia.tj.notification.CustomFirebaseMessage
import jp.co.jalsalia.tj.util.RemoteConfigManager
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus

class MainActivity : AppCompatActivity(), SimpleDialogFragment.Callback {

    private lateinit var navController: NavController
    /**
     * Non-null only between onStart and onStop, so unregistering can tell whether a receiver is
     * currently registered.
     */
    private var shortcutCreatedReceiver: ShortcutCreatedReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // NavHost取得
        navController = findNavController(R.id.nav_host_fragment)

        // Toolbar設定
        setSupportActionBar(findViewById(R.id.toolbar))
        // The up arrow is replaced with the app's back icon, and the default title is hidden
        // because the layout supplies its own logo and title views.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)

        // Toolbarのロゴアイコンタップリスナー
        logo.setOnClickListener {
            // ドロワーの場合だけイベントを発行しないので例外処理
            val currentDest = navController.currentDestination
            // When the drawer is open, a logo tap closes it by popping it off the back stack
            // instead of posting the logo event.
            if (null != currentDest && currentDest.id == R.id.navigation_drawer_fragment) {
                navController.popBackStack()
            } else {
                EventBus.getDefault().post(ToolbarLogoButtonEvent())
            }
        }

        // Toolbarのリスナー
        navController.addOnDestinationChangedListener { _, destination, _ ->
            // Toolbarの表示制御
            toolbar_container.visibility = when (destination.id) {
                // The splash and offline-error screens are full screen, so the whole toolbar
                // container is hidden there.
                R.id.offlineErrorFragment, R.id.splashFragment -> View.GONE
                else -> View.VISIBLE
            }

            // ToolbarのLogoアイコン・タイトル文言 表示切替
            when (destination.id) {
                // These three destinations show a text title in place of the logo, and every other
                // destination shows the logo.
                R.id.modalWebViewFragment,
                R.id.photoFrameFragment,
                R.id.shootingResultFragment -> {
                    logo.visibility = View.GONE
                    toolbar_title.visibility = View.VISIBLE
                }
                else -> {
                    logo.visibility = View.VISIBLE
                    toolbar_title.visibility = View.GONE
                }
            }
        }

        // 受け取ったIntentデータを元に遷移処理を行う
        transitionByIntent()
    }

    override fun onStart() {
        super.onStart()
        registerShortcutCreatedReceiver()
    }

    override fun onStop() {
        super.onStop()
        unregisterShortcutCreatedReceiver()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.main_menu, menu)
        // super runs twice here; the inflated main menu stays in place, and the last call's result
        // decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        // super is not called, so back handling is left to whatever subscribes to
        // DeviceBackButtonEvent.
        EventBus.getDefault().post(DeviceBackButtonEvent())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // 戻る・閉じるボタンは既定の処理へ
            android.R.id.home, R.id.close -> return super.onOptionsItemSelected(item)
        }

        val currentDest = navController.currentDestination
        if (null != currentDest) {
            // Any other menu item acts as a toggle: from the modal web view or the drawer it pops
            // back, and from any other destination it opens the drawer.
            when (currentDest.id) {
                // メニュー表示時、ドロワーを表示している場合は閉じる
                R.id.modalWebViewFragment,
                R.id.navigation_drawer_fragment -> navController.popBackStack()
                // ドロワーを表示させる
                else -> {
                    val menuData = RemoteConfigManager.menuData
                    // The drawer is opened only when remote config has supplied a non-empty menu
                    // list; with null or empty data the tap does nothing but is still consumed.
                    if (null != menuData && menuData.isNotEmpty()) {
                        val action =
                            MainWebViewFragmentDirections.actionMainWebViewFragmentToNavigationDrawerFragment()
                        navController.navigate(action)
                    }
                }
            }
        }

        // The item is reported as handled even when no navigation happened.
        return true
    }

    /**
     * IntentのデータをもとにSplashFragmentへ処理を渡す
     */
    private fun transitionByIntent() {
        // Only one source is used. If the intent has a URI, extras are ignored, and a URI with a
        // null or blank host or an unrecognised host leaves the graph's default start arguments in
        // place.
        val data = intent.data
        if (null != data) {
            val dataHost = data.host
            if (null == dataHost || dataHost.isBlank()) {
                return
            }

            // フォトフレームURLのホストの場合
            if (dataHost == getString(R.string.photo_frame_url_host)) {
                val imageUrl =
                    data.getQueryParameter(getString(R.string.photo_frame_url_param_image))
                // getQueryParameter has already decoded it; with no image the web view opens.
                val args = SplashFragmentArgs(imageUrl ?: "")
                // Setting the same graph again with a bundle passes these arguments to the start
                // destination, the splash screen.
                navController.setGraph(navController.graph, args.toBundle())

                // ホーム画面カスタマイズのホストの場合
            } else if (dataHost == getString(R.string.home_customize_url_host)) {
                // Every field below is read from this one key/value map of the URI's query
                // parameters.
                val params = data.getQueryKeyValueMap()

                // 許可しないドメインの場合は処理しない
                if (params[getString(R.string.home_customize_url_param_key_icon)].isNotAllowedDomainUrl(
                        this
                    )
                ) return

                // ホーム画面カスタマイズで生成するアプリアイコン画像ダウンロード用URL
                val iconUrl = params[getString(R.string.home_customize_url_param_key_icon)] ?: ""

                // TJABに埋め込むURLタイプ
                val urlType: AppLaunchType =
                    AppLaunchType.valueOf(params[getString(R.string.home_customize_url_param_key_type)])

                // 埋め込むURL
                val urlData = params[getString(R.string.home_customize_url_param_key_data)] ?: ""

                // ショートカット名
                // 名前のない場合は処理しない
                val appName = params[getString(R.string.home_customize_url_param_key_name)] ?: return

                // 起動時に開くアプリのパッケージ名
                val pName = params[getString(R.string.home_customize_url_param_key_package)] ?: ""

                // 起動時に開くアプリのクラス名
                val cName = params[getString(R.string.home_customize_url_param_key_class)] ?: ""

                // ホーム画面カスタマイズクラス
                val homeCustomizeData =
                    HomeCustomizeData(iconUrl, urlType, urlData, appName, pName, cName)

                // The named argument leaves the other splash arguments at their defaults, so this
                // path carries only the customize data.
                val args = SplashFragmentArgs(homeCustomizeData = homeCustomizeData)
                navController.setGraph(navController.graph, args.toBundle())

                // すべてのタッチイベントを無効
                blockAllTouchEvent()
            }

        } else {
            val bundle = intent.extras

            if (null != bundle) {
                var uri = bundle.getString(CustomFirebaseMessage.KEY_URL, "")
                // A missing or malformed URL in the extras is replaced by "" rather than passed
                // on.
                if (!URLUtil.isValidUrl(uri)) uri = ""

                // When the extras have no type, "0" is used.
                val type = bundle.getString(CustomFirebaseMessage.KEY_TYPE, "0")

                val args = SplashFragmentArgs(transitionUrl = uri, webViewType = type)
                navController.setGraph(navController.graph, args.toBundle())
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only the Play Services resolution result is forwarded, and only if a SplashFragment
        // instance is found; other request codes stop at super.
        if (requestCode == SplashFragment.PLAY_SERVICES_RESOLUTION_REQUEST) {
            getFragment(SplashFragment::class.java)?.onActivityResult(
                requestCode,
                resultCode,
                intent
            )
        }
    }

    /**
     * ホーム画面ショートカットが作成されたことを受け取るレシーバーを登録
     */
    private fun registerShortcutCreatedReceiver() {
        // The receiver is created lazily and then registered for the shortcut-created callback
        // action while the activity is started.
        if (null == shortcutCreatedReceiver) shortcutCreatedReceiver = ShortcutCreatedReceiver()
        registerReceiver(
            shortcutCreatedReceiver,
            IntentFilter(HomeCustomizeManager.ACTION_SHORTCUT_CREATED_CALLBACK)
        )
    }

    /**
     * ホーム画面ショートカットが作成されたことを受け取るレシーバーを解除
     */
    private fun unregisterShortcutCreatedReceiver() {
        if (null != shortcutCreatedReceiver) {
            unregisterReceiver(shortcutCreatedReceiver)
            // Clearing the field makes the next onStart create and register a new receiver, and
            // keeps a second onStop from unregistering twice.
            shortcutCreatedReceiver = null
        }
    }

    /**
     * Cancelling any dialog is ignored, whatever its request code.
     */
    override fun onDialogCancel(requestCode: Int) {
    }

    /**
     * requestCode is not checked, so a positive answer in any dialog sends the user to the
     * launcher and closes this activity.
     */
    override fun onDialogPositive(requestCode: Int, param: Bundle?) {
        // ホーム画面に戻る
        val toHome = Intent(Intent.ACTION_MAIN)
        toHome.addCategory(Intent.CATEGORY_HOME)
        startActivity(toHome)
        finish()
    }

    /**
     * A negative answer in any dialog just finishes the activity, with no launcher intent.
     */
    override fun onDialogNegative(requestCode: Int) {
        // アプリを終了する
        finish()
    }
}
