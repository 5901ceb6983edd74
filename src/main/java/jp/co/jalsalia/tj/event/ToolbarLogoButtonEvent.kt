package jp.co.jalsalia.tj.event

/**
 * Toolbarのロゴが押されたときのイベント
 */
class ToolbarLogoButtonEvent
