// Stand-in for com.google.android.gms.nearby.connection.Payload (bytes payloads only) and
// PayloadTransferUpdate (the transfer status).
package com.google.android.gms.nearby.connection

class Payload private constructor(private val bytes: ByteArray) {
    fun asBytes(): ByteArray? = bytes

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray): Payload = Payload(bytes)
    }
}

class PayloadTransferUpdate(val status: Int) {
    object Status {
        const val SUCCESS = 1
    }
}
