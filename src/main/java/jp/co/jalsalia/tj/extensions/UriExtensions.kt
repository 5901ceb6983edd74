package jp.co.jalsalia.tj.extensions

import android.net.Uri

import java.util.HashMap

/**
 * Maps each query name to its first value; a repeated name keeps only the first.
 */
fun Uri.getQueryKeyValueMap(): HashMap<String, String> {
    val map = HashMap<String, String>()
    queryParameterNames.forEach {
        map[it] = getQueryParameter(it)!!
    }
    return map
}
