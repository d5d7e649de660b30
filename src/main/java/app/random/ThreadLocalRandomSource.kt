/*
 * Adapts Kotlin's Random to ThreadLocalRandom, so each read of impl returns the calling thread's
 * own generator.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.random

import kotlin.random.AbstractPlatformRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : AbstractPlatformRandom() {
    override val impl: Random
        get() {
            return ThreadLocalRandom.current()
        }
}
