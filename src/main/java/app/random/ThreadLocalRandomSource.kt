package app.random

import b9.a_2
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : a_2() {
    /**
     * Fetched per call; a ThreadLocalRandom must not be shared across threads.
     */
    override fun c(): Random {
        return ThreadLocalRandom.current()
    }
}
