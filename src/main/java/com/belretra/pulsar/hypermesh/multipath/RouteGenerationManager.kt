/*
 * Keeps a generation counter and a deadline for each destination, timed by a clock the caller
 * passes in. install bumps the counter and sets a new deadline, isCurrent checks a caller's
 * generation against the stored one and its deadline, and expire sweeps out lapsed entries. Every
 * method is synchronized on the instance.
 */
package com.belretra.pulsar.hypermesh.multipath

/**
 * Owns one route generation per destination. Each install bumps the generation,
 * so checks carrying an older generation are rejected as stale.
 */
class RouteGenerationManager(
    private val ttlMillis: Long = DEFAULT_TTL_MILLIS,
) {
    private data class Entry(
        val generation: Long,
        val installedAtElapsedMillis: Long,
        val expiresAtElapsedMillis: Long,
        val reason: String,
    )

    data class Stats(
        val destinations: Int,
        val installs: Int,
        val staleRejections: Int,
    )

    private val entries = HashMap<String, Entry>()
    @Volatile private var installs: Int = 0
    @Volatile private var staleRejections: Int = 0

    @Synchronized
    fun generationOf(destinationId: String): Long = entries[destinationId]?.generation ?: 0L

    @Synchronized
    fun install(
        destinationId: String,
        nowElapsedMillis: Long,
        reason: String,
        ttlOverrideMillis: Long? = null,
    ): Long {
        // Counts from the stored entry, so once expire or clear has removed it the next install
        // returns 1 again; e.g. stored generation 3 at now 1000 gives 4, expiring at 121000 with
        // the default TTL.
        val next = (entries[destinationId]?.generation ?: 0L) + 1L
        entries[destinationId] = Entry(
            generation = next,
            installedAtElapsedMillis = nowElapsedMillis,
            expiresAtElapsedMillis = nowElapsedMillis + (ttlOverrideMillis ?: ttlMillis),
            reason = reason,
        )
        installs++
        return next
    }

    @Synchronized
    fun isCurrent(destinationId: String, generation: Long, nowElapsedMillis: Long): Boolean {
        // An unknown destination accepts only generation zero or below, and refusing a higher one
        // here is not counted as a stale rejection.
        val entry = entries[destinationId] ?: return generation <= 0L
        // The deadline is exclusive, so a check made exactly at expiresAt already fails.
        if (nowElapsedMillis >= entry.expiresAtElapsedMillis) {
            staleRejections++
            return false
        }

        // Only the installed generation is accepted.
        val accepted = generation == entry.generation
        if (!accepted) staleRejections++
        return accepted
    }

    @Synchronized
    fun expire(nowElapsedMillis: Long): Int {
        var removed = 0
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next().value
            if (nowElapsedMillis >= entry.expiresAtElapsedMillis) {
                iterator.remove()
                removed++
            }
        }
        return removed
    }

    @Synchronized
    fun clear() = entries.clear()

    @Synchronized
    fun stats(): Stats = Stats(entries.size, installs, staleRejections)

    companion object {
        const val DEFAULT_TTL_MILLIS: Long = 120_000L
    }
}
