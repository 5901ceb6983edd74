package jp.co.jalsalia.tj.list.data

/**
 * アイテム単体のデータモデル
 */
data class RemoteConfigItemData(
        var title: String,
        var icon_url: String?,
        var url: String?,
        var type: Int = 0
)
