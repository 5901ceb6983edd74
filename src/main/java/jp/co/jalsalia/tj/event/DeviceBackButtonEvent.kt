package jp.co.jalsalia.tj.event

/**
 * アプリホーム画面遷移中のバックボタンを押したときのイベント
 */
class DeviceBackButtonEvent
