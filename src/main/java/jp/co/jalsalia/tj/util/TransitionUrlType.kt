/*
 * Maps the integer transition codes carried in URLs to transition types, with MAIN_WEB for unknown
 * codes.
 */
package jp.co.jalsalia.tj.util

enum class TransitionUrlType(val value: Int) {
    MAIN_WEB(0),
    MODAL_WEB(1),
    EXTERNAL_BROWSER(2),
    DEVICE_SETTINGS(3);

    /**
     * Unknown codes become MAIN_WEB, so MAIN_WEB.isEqual(9) is true.
     */
    fun isEqual(value: Int): Boolean = this == valueOf(value)

    companion object {
        fun valueOf(value: Int) = values().firstOrNull { it.value == value } ?: MAIN_WEB
    }
}
