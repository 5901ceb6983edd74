/*
 * Maps the three drawer row layouts to their binding classes for the data binding library.
 * getLayoutId turns a root view's layout tag into a layout resource id, and the single-view
 * getDataBinder turns that id plus the inflated root into a binding. Any other tag or id yields 0
 * or null. The several-roots form and BR-id naming always answer null.
 */
package androidx.databinding

import android.view.View
import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.databinding.FragmentNavigationDrawerItemBinding
import jp.co.jalsalia.tj.databinding.FragmentNavigationDrawerItemFooterBinding
import jp.co.jalsalia.tj.databinding.FragmentNavigationDrawerLicenseBinding

/**
 * DataBindingUtil が読むバインディングの対応表（データバインディングの生成コードに相当するもの）。
 * 行レイアウトのルートのタグ layout/<レイアウト名>_0 からレイアウトとバインディングを引く。
 */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.fragment_navigation_drawer_item -> FragmentNavigationDrawerItemBinding(component, view)
            R.layout.fragment_navigation_drawer_item_footer -> FragmentNavigationDrawerItemFooterBinding(component, view)
            R.layout.fragment_navigation_drawer_license -> FragmentNavigationDrawerLicenseBinding(component, view)
            else -> null
        }

    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>?, layoutId: Int): ViewDataBinding? = null

    /**
     * Tags carry the _0 suffix of a layout's root view. A null or unknown tag falls through to 0,
     * which is not a valid resource id.
     */
    override fun getLayoutId(tag: String?): Int = when (tag) {
        "layout/fragment_navigation_drawer_item_0" -> R.layout.fragment_navigation_drawer_item
        "layout/fragment_navigation_drawer_item_footer_0" -> R.layout.fragment_navigation_drawer_item_footer
        "layout/fragment_navigation_drawer_license_0" -> R.layout.fragment_navigation_drawer_license
        else -> 0
    }

    override fun convertBrIdToString(localId: Int): String? = null
}

/** 生成コードに相当する空のコンポーネント（このアプリにバインディングアダプタのインスタンスはない） */
interface DataBindingComponent
