package hydraulic.kotlin.utils.text

// A longer string is cut to maxLength characters, the last of them an ellipsis.
fun String.truncate(maxLength: Int): String =
    if (length <= maxLength) this else take(maxLength - 1) + "…"
