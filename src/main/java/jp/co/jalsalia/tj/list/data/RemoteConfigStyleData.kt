package jp.co.jalsalia.tj.list.data

/**
 * スタイルデータのデータモデル
 */
data class RemoteConfigStyleData(
        var line_color: String?,
        var text_color: String?,
        var background_color: String?
)
