/*
 * Turns a captured bitmap upright by reading the EXIF orientation of the file at the URI's path.
 * The tags ROTATE_90, ROTATE_180 and ROTATE_270 rotate the bitmap by that many degrees; any other
 * value, mirrored ones included, returns the receiver itself.
 */
package jp.co.jalsalia.tj.extensions

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface

/**
 * 撮影画像をExifの向きに合わせて正立させる
 * @param uri 撮影画像ファイルのURI
 * @return 回転した画像（回転不要の場合はそのまま）
 */
fun Bitmap.rotationCorrection(uri: Uri): Bitmap {
    val degrees = when (ExifInterface(uri.path!!).getAttributeInt(
        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
    )) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> return this
    }
    // A quarter turn swaps the sides, so a 40x30 bitmap comes back 30x40; the final true turns on
    // filtering.
    return Bitmap.createBitmap(this, 0, 0, width, height, Matrix().apply { postRotate(degrees) }, true)
}
