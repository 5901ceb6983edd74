/*
 * Renders a RemoteConfigMenuData as a RecyclerView list with three row kinds: main items, then
 * footer items, then one trailing license row. getItemViewType picks the kind from the position,
 * and onCreateViewHolder inflates the matching layout. ViewHolder binds that layout with
 * DataBindingUtil, so onBindViewHolder can cast the binding to the generated class for that kind.
 * Colors from the optional style are applied to each row when present. setOnItemClickListener must
 * be called before any row is clicked.
 */
package jp.co.jalsalia.tj.list.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.databinding.FragmentNavigationDrawerItemBinding
import jp.co.jalsalia.tj.databinding.FragmentNavigationDrawerItemFooterBinding
import jp.co.jalsalia.tj.databinding.FragmentNavigationDrawerLicenseBinding
import jp.co.jalsalia.tj.extensions.getColorHexToInt
import jp.co.jalsalia.tj.list.data.RemoteConfigItemData
import jp.co.jalsalia.tj.list.data.RemoteConfigMenuData
import jp.co.jalsalia.tj.list.data.RemoteConfigStyleData

class CustomListViewAdapter(val list: RemoteConfigMenuData, var style: RemoteConfigStyleData?)
    : RecyclerView.Adapter<CustomListViewAdapter.ViewHolder>() {

    companion object {
        /** 特殊メニュー以外のアイテムタイプ */
        const val VIEW_TYPE_ITEM = 1
        /** フッター項目のアイテムタイプ */
        const val VIEW_TYPE_FOOTER = 2
        /** ライセンスのアイテムタイプ */
        const val VIEW_TYPE_LICENSE = 3
    }

    interface OnItemClickListener {
        fun onItemClickListener(data: RemoteConfigItemData?)
    }

    /**
     * lateinit: a click before setOnItemClickListener has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: OnItemClickListener

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = when (viewType) {
            VIEW_TYPE_ITEM ->
                LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.fragment_navigation_drawer_item, viewGroup, false)
            VIEW_TYPE_FOOTER ->
                LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.fragment_navigation_drawer_item_footer, viewGroup, false)
            else ->
                LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.fragment_navigation_drawer_license, viewGroup, false)
        }
        return ViewHolder(view)
    }

    /**
     * アイテムと関連付けされたViewをViewHolderに設定します
     *
     * @param viewHolder    ViewHolder
     * @param position      The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // At the license position (equal to list.getCount()), getItem returns null, so item is
        // null for that row.
        val item = list.getItem(position)

        when(getItemViewType(position)) {
            VIEW_TYPE_ITEM -> {
                val binding = viewHolder.binding as FragmentNavigationDrawerItemBinding

                binding.model = item
                // スタイルを設定
                style?.text_color?.getColorHexToInt()?.let {
                    binding.contentText.setTextColor(it)
                }
                style?.line_color?.getColorHexToInt()?.let {
                    binding.borderLine.setBackgroundColor(it)
                }
            }
            VIEW_TYPE_FOOTER -> {
                val binding = viewHolder.binding as FragmentNavigationDrawerItemFooterBinding

                binding.model = item
                // スタイルを設定
                style?.text_color?.getColorHexToInt()?.let {
                    binding.contentText.setTextColor(it)
                }
                // The spacer appears only on the first footer row, separating the footer from the
                // main items; for example, with 3 main items it shows at position 3 only.
                binding.spacer.visibility = if(list.isFooterFirstItem(position)) View.VISIBLE else View.GONE
            }
            VIEW_TYPE_LICENSE -> {
                val binding = viewHolder.binding as FragmentNavigationDrawerLicenseBinding

                // スタイルを設定
                style?.text_color?.getColorHexToInt()?.let {
                    binding.footerText.setTextColor(it)
                }
            }
        }

        // For the license row this passes null to the listener.
        viewHolder.itemView.setOnClickListener {
            listener.onItemClickListener(item)
        }
        // データの変更を反映させます
        viewHolder.binding.executePendingBindings()
    }

    override fun getItemCount(): Int {
        // The extra one is the license row, so the count is at least 1 even for an empty menu;
        // with 3 main and 2 footer items it is 6.
        return list.getCount() + 1
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // With 3 main and 2 footer items, positions 0–2 are items, 3–4 are footer rows and 5
            // is the license row.
            list.main_items.size > position -> VIEW_TYPE_ITEM
            list.getCount() > position -> VIEW_TYPE_FOOTER
            else -> VIEW_TYPE_LICENSE
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! throws if the inflated view has no data binding, so each layout used in
         * onCreateViewHolder must be a data binding layout.
         */
        val binding = DataBindingUtil.bind<ViewDataBinding>(view)!!
    }
}
