/*
 * Reports whether ImageUtil's load succeeded or failed, without passing on the image.
 */
package jp.co.jalsalia.tj.util

interface GlideCallback {

    fun onResourceReady()
    fun onLoadFailed()
}
