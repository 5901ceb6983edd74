/*
 * Holds menu items as a main list followed by an optional footer list, addressed by one flat
 * position.
 */
package jp.co.jalsalia.tj.list.data

class RemoteConfigMenuData(
        var main_items: ArrayList<RemoteConfigItemData>,
        var footer_items: ArrayList<RemoteConfigItemData>?
) {
    fun isNotEmpty(): Boolean {
        return main_items.isNotEmpty() or (footer_items?.isNotEmpty() ?: false)
    }

    fun getCount(): Int {
        return main_items.size + (footer_items?.size ?: 0)
    }

    /**
     * Positions past main_items map into the footer by subtracting main_items.size; for example,
     * with 3 main items, position 4 gives footer_items[1], and out-of-range positions give null.
     */
    fun getItem(position: Int): RemoteConfigItemData? {
        return when {
            main_items.size > position -> main_items[position]
            getCount() > position -> footer_items?.let { if(it.isNotEmpty())
                it[position-main_items.size] else null }
            else -> null
        }
    }

    /**
     * フッター項目の先頭位置判定
     */
    fun isFooterFirstItem(position: Int): Boolean {
        // The elvis binds tighter than &&, so this is true only when the footer is non-empty and
        // position equals main_items.size.
        return footer_items?.isNotEmpty() ?: false && main_items.size == position
    }
}
