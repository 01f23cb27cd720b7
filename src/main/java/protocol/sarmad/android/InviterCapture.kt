package protocol.sarmad.android

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import protocol.sarmad.core.AddressUtils

/**
 * Captures the inviter identity (an SRMD address) from an install app link,
 * an explicit intent extra or a clipboard token before wallet creation.
 *
 * The value is captured only while no wallet exists yet, never overwrites an
 * already-captured value, and is capped at [MAX_LENGTH] characters.
 */
object InviterCapture {

    const val EXTRA_INVITER = "inviter"

    private const val MAX_LENGTH = 64

    /** Strip whitespace and invisible/control characters, cap length; null when nothing is left. */
    fun sanitize(raw: String?): String? {
        if (raw == null) return null
        val cleaned = buildString {
            for (ch in raw) {
                val isInvisible = ch.isWhitespace() ||
                    ch.isISOControl() ||
                    ch in '\u200B'..'\u200F' ||
                    ch in '\u202A'..'\u202E' ||
                    ch in '\u2066'..'\u2069' ||
                    ch == '\uFEFF'
                if (!isInvisible) append(ch)
            }
        }.take(MAX_LENGTH)
        return cleaned.ifEmpty { null }
    }

    fun looksLikeAddress(value: String?): Boolean = AddressUtils.isValidSrmdAddress(value)

    enum class Source { LINK, CLIPBOARD }

    /**
     * Capture the inviter identity from an install app link / explicit
     * intent extra / clipboard token, persisting it into the wallet storage
     * (see the class KDoc's no-overwrite contract). Returns a [Source] when a
     * value was captured, null otherwise.
     */
    fun captureFromIntent(context: Context, dataDir: File, intent: Intent?): Source? {
        val storage = WalletStorage(dataDir, context)
        if (storage.isWalletCreated() || storage.getPendingInviter() != null) return null

        val linkValue = extractFromUri(intent?.data)
        if (linkValue != null) {
            storage.setPendingInviter(linkValue)
            return Source.LINK
        }

        val extraValue = intent
            ?.getStringExtra(EXTRA_INVITER)
            ?.let { sanitize(it) }
            ?.takeIf { looksLikeAddress(it) }
        if (extraValue != null) {
            storage.setPendingInviter(extraValue)
            return Source.LINK
        }

        val clipboardValue = extractFromClipboard(context)
        if (clipboardValue != null) {
            storage.setPendingInviter(clipboardValue)
            return Source.CLIPBOARD
        }

        return null
    }

    /**
     * Pull an `inviter` query param out of an install deep link -- supports
     * both a direct (`?inviter=`) link and a link wrapping the deep-link
     * target in `?url=`.
     */
    fun extractFromUri(uri: Uri?): String? {
        if (uri == null) return null
        val direct = sanitize(uri.getQueryParameter(EXTRA_INVITER))
        if (looksLikeAddress(direct)) return direct
        val nested = uri.getQueryParameter("url")
            ?.let { runCatching { Uri.parse(it) }.getOrNull() }
        return sanitize(nested?.getQueryParameter(EXTRA_INVITER))?.takeIf { looksLikeAddress(it) }
    }

    private fun extractFromClipboard(context: Context): String? {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return null
        val clip = runCatching { cm.primaryClip }.getOrNull() ?: return null
        if (clip.itemCount == 0) return null
        val text = runCatching { clip.getItemAt(0)?.coerceToText(context)?.toString() }
            .getOrNull()
            .orEmpty()
        if (text.isBlank()) return null
        sanitize(text)?.takeIf { looksLikeAddress(it) }?.let { return it }
        val match = Regex("").find(text) ?: return null
        return match.groupValues.getOrNull(1)?.takeIf { looksLikeAddress(it) }
    }
}
