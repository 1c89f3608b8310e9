/*
 * Keeps strings in insertion order and evicts the oldest once an add exceeds 200 entries.
 */
package com.belretra.pulsar.net

import java.util.LinkedHashSet

class OwnIdSet : LinkedHashSet<String>() {
    override fun add(element: String): Boolean {
        val added = super.add(element)
        if (size > 200) remove(first())
        return added
    }
}
