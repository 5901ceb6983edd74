/*
 * Maps a stored string to a launch action; valueOf gives NOTHING for null or unmatched strings.
 */
package jp.co.jalsalia.tj.homeCustomize

enum class AppLaunchType(val value: String) {
    BROWSER("browser"),
    MAILER("mail"),
    SMS("sms"),
    GALLERY("gallery"),
    NOTHING("");

    companion object {
        fun valueOf(value: String?): AppLaunchType {
            return values().firstOrNull { it.value.equals(value) } ?: NOTHING
        }
    }

}
