/*
 * Holds small function objects that turn zero-argument and Boolean-argument calls into calls to
 * dispatchPostCallbackOnce. Each carries a shared Ref.BooleanRef and a ResultCallback, while
 * NoOpAction does nothing when invoked.
 */
package ad.apex

import kotlin.jvm.internal.Ref

object UnifiedAdManager {

    private object NoOpAction : () -> Unit {
        override fun invoke() {
        }
    }

    private class EnableFlagAction(
        private val pending: Ref.BooleanRef,
        private val callback: ResultCallback
    ) : () -> Unit {
        /**
         * Always passes true, so this action is the success path when the caller supplies no flag.
         */
        override fun invoke() = dispatchPostCallbackOnce(pending, callback, true)
    }

    private class FlagSetterOne(
        private val pending: Ref.BooleanRef,
        private val callback: ResultCallback
    ) : (Boolean) -> Unit {
        override fun invoke(flag: Boolean) = dispatchPostCallbackOnce(pending, callback, flag)
    }

    private class FlagSetterTwo(
        private val pending: Ref.BooleanRef,
        private val callback: ResultCallback
    ) : (Boolean) -> Unit {
        override fun invoke(flag: Boolean) = dispatchPostCallbackOnce(pending, callback, flag)
    }
}
