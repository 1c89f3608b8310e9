/*
 * Keeps strings in insertion order and evicts the oldest once an add exceeds 400 entries.
 */
package com.belretra.pulsar.net

import java.util.LinkedHashSet

class SeenIdSet : LinkedHashSet<String>() {
    override fun add(element: String): Boolean {
        val added = super.add(element)
        if (size > 400) remove(first())
        return added
    }
}
