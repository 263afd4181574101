/*
 * Shared zero-argument callback whose invocation does nothing and returns Unit.
 */
package ad.apex

/**
 * No-op callback.
 */
object NoOpCallback : () -> Unit {
    override fun invoke() = Unit
}
