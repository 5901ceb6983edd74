package jp.co.jalsalia.tj.extensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 写真フレームの写真を保存するときのDate型のフォーマット
 * @return yyyyMMdd_HHmmss
 */
fun Date.getPhotoFrameSaveFileFormat(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPANESE)
    .format(this)
    .orEmpty()
