package dev.dralazo.cyto.core

/**
 * Pure, time-injected logic for the email sign-in code step. Kept free of
 * `kotlin.time`; callers hand it monotonic elapsed-time millis, so the cooldown
 * can't be skipped by changing the wall clock.
 */
object SignInCode {

    const val LENGTH = 6

    const val EXPIRY_MINUTES = 15

    /** How long "Re-send" stays locked after a send, to stop spamming the mailbox. */
    const val RESEND_COOLDOWN_SECONDS = 60

    /** Digits of [raw], capped at [LENGTH]; non-digits are dropped. */
    fun digitsOf(raw: String): String = raw.filter(Char::isDigit).take(LENGTH)

    fun isComplete(code: String): Boolean = code.length == LENGTH

    /** Seconds left before the user may re-send, clamped to `0..[RESEND_COOLDOWN_SECONDS]`;
     *  `0` once [RESEND_COOLDOWN_SECONDS] whole seconds have passed (re-send is allowed). */
    fun resendWaitSeconds(sentAtElapsedMillis: Long, nowElapsedMillis: Long): Int {
        // Integer division drops partial seconds, so 59,900 ms elapsed counts as 59 s and still
        // leaves 1 s to wait.
        val elapsedSeconds = (nowElapsedMillis - sentAtElapsedMillis) / 1000L
        // A current reading earlier than the send gives a negative elapsed time; the clamp then
        // caps the wait at the full cooldown instead of exceeding it.
        return (RESEND_COOLDOWN_SECONDS - elapsedSeconds)
            .coerceIn(0L, RESEND_COOLDOWN_SECONDS.toLong())
            .toInt()
    }
}
