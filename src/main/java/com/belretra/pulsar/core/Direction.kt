/*
 * Declares an enum of three constants: IN, OUT and SYSTEM.
 */
package com.belretra.pulsar.core

enum class Direction { IN, OUT, SYSTEM }
