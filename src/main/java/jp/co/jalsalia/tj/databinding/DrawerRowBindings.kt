/*
 * Binds one drawer row to a RemoteConfigItemData. Setting model marks the binding dirty and asks
 * for a rebind, and executeBindings clears the flag and hands the model to the row's own bind. The
 * item row shows the title and loads the icon from icon_url, the footer row shows only the title,
 * and the license row takes nothing from the model. Each constructor looks up its views once by
 * id, so every layout must contain the ids its class reads.
 */
package jp.co.jalsalia.tj.databinding

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.databinding.ViewDataBinding
import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.list.data.RemoteConfigItemData
import jp.co.jalsalia.tj.util.BindingAdapterUtil

/**
 * ドロワーの各行のデータバインディング（データバインディングの生成コードに相当するもの）
 *
 * model を設定するとバインディングが dirty になり、executeBindings で行に反映する。
 */
abstract class DrawerRowBinding(bindingComponent: Any?, root: View) :
    ViewDataBinding(bindingComponent, root, 0) {
    /**
     * Starts true, so the first executeBindings runs bind even if no model was ever set;
     * hasPendingBindings reports this flag.
     */
    private var dirty = true

    var model: RemoteConfigItemData? = null
        set(value) {
            field = value
            // A null model still triggers a rebind, and bind then clears the title because
            // item?.title is null.
            invalidateAll()
        }

    init {
        // Stores this binding on the root view so the library can find it again from the view.
        setRootTag(root)
    }

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = dirty

    /**
     * There are no BR variables, so generic variable setting always reports false; the row data
     * goes in through model only.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun executeBindings() {
        dirty = false
        bind(model)
    }

    protected open fun bind(item: RemoteConfigItemData?) {}
}

/** fragment_navigation_drawer_item: タイトルとアイコン（item_icon_image） */
class FragmentNavigationDrawerItemBinding(bindingComponent: Any?, root: View) :
    DrawerRowBinding(bindingComponent, root) {
    val contentText: TextView = root.findViewById(R.id.content_text)
    val borderLine: View = root.findViewById(R.id.border_line)
    private val itemIcon: AppCompatImageView = root.findViewById(R.id.item_icon)

    override fun bind(item: RemoteConfigItemData?) {
        contentText.text = item?.title
        // Runs even when item is null, so loadImage can receive a null URL.
        BindingAdapterUtil.loadImage(itemIcon, item?.icon_url)
    }
}

/** fragment_navigation_drawer_item_footer: タイトル */
class FragmentNavigationDrawerItemFooterBinding(bindingComponent: Any?, root: View) :
    DrawerRowBinding(bindingComponent, root) {
    val contentText: TextView = root.findViewById(R.id.content_text)
    val spacer: View = root.findViewById(R.id.spacer)

    override fun bind(item: RemoteConfigItemData?) {
        contentText.text = item?.title
    }
}

/** fragment_navigation_drawer_license: ライセンス行 */
class FragmentNavigationDrawerLicenseBinding(bindingComponent: Any?, root: View) :
    DrawerRowBinding(bindingComponent, root) {
    val footerText: TextView = root.findViewById(R.id.footer_text)
}
