package jp.co.jalsalia.tj.event

/**
 * WebViewのロードが外部要因、onPageFinishedで完了したときのイベント
 */
class WebViewPageFinishedEvent
