/*
 * Parses color codes and checks a URL's host against the allowed domain list from resources,
 * matching exact hosts and their subdomains.
 */
package jp.co.jalsalia.tj.extensions

import android.content.Context
import android.graphics.Color
import android.net.Uri

import jp.co.jalsalia.tj.R

/**
 * Color型カラーコードの変換
 * exception エラーのときはnullを返却
 */
fun String.getColorHexToInt() = try {
    Color.parseColor(this)
} catch (exception: Exception) {
    exception.printStackTrace()
    // An invalid code such as "#12" gives null instead of throwing.
    null
}

/**
 * string.xmlに登録しているURLの変換許可しているドメインにない場合true
 */
fun String?.isNotAllowedDomainUrl(context: Context): Boolean {
    // A null string counts as allowed (false), while a URL that has no host counts as not allowed
    // (true).
    this?.let { url ->
        val domainList = context.resources.getStringArray(R.array.allowed_domain_array)
        val host = Uri.parse(url).host ?: return true
        return domainList.none { isHostInDomain(host, it) }
    }
    return false
}

/**
 * ホストが許可ドメインと一致、またはそのサブドメインの場合true
 */
private fun isHostInDomain(host: String, domain: String): Boolean {
    // Entries may be full URLs or bare hosts; ".example.com" becomes example.com, which matches
    // example.com and m.example.com but not badexample.com.
    val allowedHost = (Uri.parse(domain).host ?: domain).trimStart('.')
    if (allowedHost.isEmpty()) return false
    return host.equals(allowedHost, ignoreCase = true) ||
        host.endsWith(".$allowedHost", ignoreCase = true)
}
