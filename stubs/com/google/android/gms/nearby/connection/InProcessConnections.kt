// Stand-in for the Nearby Connections service behind com.google.android.gms.nearby.connection
// .ConnectionsClient: an in-process registry instead of Bluetooth/Wi-Fi radios. Every client made by
// Nearby.getConnectionsClient is one endpoint; endpoints that advertise and discover the same service id
// with the same strategy find each other, connect when both sides accept, and carry byte payloads
// (copied) between them. Callbacks and task listeners run on the main looper, as with the real service.
package com.google.android.gms.nearby.connection

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

internal class InProcessConnectionsClient(@Suppress("unused") private val context: Context) : ConnectionsClient {

    private class Advert(val name: String, val serviceId: String, val strategy: Strategy, val callback: ConnectionLifecycleCallback)
    private class Discovery(val serviceId: String, val strategy: Strategy, val callback: EndpointDiscoveryCallback)

    /** One side of a connection: its own lifecycle callback, and its payload callback once accepted. */
    private class Half(val peer: InProcessConnectionsClient, val lifecycle: ConnectionLifecycleCallback) {
        var payloads: PayloadCallback? = null
        var established = false
    }

    val endpointId: String
    private var advert: Advert? = null
    private var discovery: Discovery? = null
    private val links = LinkedHashMap<String, Half>()

    init {
        synchronized(Registry) {
            var id: String
            do { id = Registry.newId() } while (Registry.clients.containsKey(id))
            endpointId = id
            Registry.clients[id] = this
        }
    }

    override fun startAdvertising(
        name: String,
        serviceId: String,
        connectionLifecycleCallback: ConnectionLifecycleCallback,
        options: AdvertisingOptions,
    ): Task<Void> = inRegistry {
        if (advert != null) return@inRegistry failed("already advertising")
        val a = Advert(name, serviceId, options.strategy, connectionLifecycleCallback)
        advert = a
        for (other in Registry.clients.values) {
            val d = other.discovery ?: continue
            if (other !== this && d.serviceId == serviceId && d.strategy == a.strategy) {
                post { d.callback.onEndpointFound(endpointId, DiscoveredEndpointInfo(name)) }
            }
        }
        done()
    }

    override fun stopAdvertising() = synchronized(Registry) {
        val a = advert ?: return@synchronized
        advert = null
        for (other in Registry.clients.values) {
            val d = other.discovery ?: continue
            if (other !== this && d.serviceId == a.serviceId && d.strategy == a.strategy) {
                post { d.callback.onEndpointLost(endpointId) }
            }
        }
    }

    override fun startDiscovery(
        serviceId: String,
        endpointDiscoveryCallback: EndpointDiscoveryCallback,
        options: DiscoveryOptions,
    ): Task<Void> = inRegistry {
        if (discovery != null) return@inRegistry failed("already discovering")
        discovery = Discovery(serviceId, options.strategy, endpointDiscoveryCallback)
        for (other in Registry.clients.values) {
            val a = other.advert ?: continue
            if (other !== this && a.serviceId == serviceId && a.strategy == options.strategy) {
                post { endpointDiscoveryCallback.onEndpointFound(other.endpointId, DiscoveredEndpointInfo(a.name)) }
            }
        }
        done()
    }

    override fun stopDiscovery() {
        synchronized(Registry) { discovery = null }
    }

    override fun requestConnection(
        name: String,
        endpointId: String,
        connectionLifecycleCallback: ConnectionLifecycleCallback,
    ): Task<Void> = inRegistry {
        val remote = Registry.clients[endpointId]
        val remoteAdvert = remote?.advert ?: return@inRegistry failed("endpoint unknown: $endpointId")
        if (remote === this) return@inRegistry failed("cannot connect to self")
        if (links.containsKey(endpointId)) return@inRegistry failed("already connected to $endpointId")
        val digits = String.format("%04d", Registry.random.nextInt(10_000))
        links[endpointId] = Half(remote, connectionLifecycleCallback)
        remote.links[this.endpointId] = Half(this, remoteAdvert.callback)
        val me = this.endpointId
        post { connectionLifecycleCallback.onConnectionInitiated(endpointId, ConnectionInfo(remoteAdvert.name, digits)) }
        post { remoteAdvert.callback.onConnectionInitiated(me, ConnectionInfo(name, digits)) }
        done()
    }

    override fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> = inRegistry {
        val mine = links[endpointId] ?: return@inRegistry failed("no pending connection with $endpointId")
        val theirs = mine.peer.links[this.endpointId] ?: return@inRegistry failed("connection with $endpointId is gone")
        mine.payloads = payloadCallback
        if (theirs.payloads != null && !mine.established) {
            mine.established = true
            theirs.established = true
            val me = this.endpointId
            post { mine.lifecycle.onConnectionResult(endpointId, ConnectionResolution(Status.RESULT_SUCCESS)) }
            post { theirs.lifecycle.onConnectionResult(me, ConnectionResolution(Status.RESULT_SUCCESS)) }
        }
        done()
    }

    override fun rejectConnection(endpointId: String): Task<Void> = inRegistry {
        val mine = links.remove(endpointId) ?: return@inRegistry failed("no pending connection with $endpointId")
        val theirs = mine.peer.links.remove(this.endpointId)
        val rejected = Status(CommonStatusCodes.ERROR, "connection rejected")
        val me = this.endpointId
        post { mine.lifecycle.onConnectionResult(endpointId, ConnectionResolution(rejected)) }
        if (theirs != null) post { theirs.lifecycle.onConnectionResult(me, ConnectionResolution(rejected)) }
        done()
    }

    override fun sendPayload(endpointId: String, payload: Payload): Task<Void> = inRegistry {
        val mine = links[endpointId]
        val theirs = mine?.peer?.links?.get(this.endpointId)
        if (mine == null || theirs == null || !mine.established) return@inRegistry failed("not connected to $endpointId")
        // Only bytes payloads are carried here; Nearby also transfers FILE and STREAM payloads,
        // which fail in this stub.
        val bytes = payload.asBytes()?.copyOf() ?: return@inRegistry failed("only bytes payloads are carried")
        val me = this.endpointId
        val received = Payload.fromBytes(bytes)
        post {
            theirs.payloads?.onPayloadReceived(me, received)
            theirs.payloads?.onPayloadTransferUpdate(me, PayloadTransferUpdate(PayloadTransferUpdate.Status.SUCCESS))
            mine.payloads?.onPayloadTransferUpdate(endpointId, PayloadTransferUpdate(PayloadTransferUpdate.Status.SUCCESS))
        }
        done()
    }

    override fun stopAllEndpoints() {
        stopAdvertising()
        stopDiscovery()
        synchronized(Registry) {
            val me = endpointId
            for ((id, mine) in links.toList()) {
                links.remove(id)
                val theirs = mine.peer.links.remove(me) ?: continue
                if (mine.established) {
                    post { theirs.lifecycle.onDisconnected(me) }
                } else {
                    post { theirs.lifecycle.onConnectionResult(me, ConnectionResolution(Status.RESULT_CANCELED)) }
                }
            }
        }
    }

    private inline fun inRegistry(block: () -> Task<Void>): Task<Void> = synchronized(Registry, block)

    private fun done(): Task<Void> = Tasks.forResult(null)

    /**
     * Every failure here carries CommonStatusCodes.ERROR with a message. Nearby reports specific
     * ConnectionsStatusCodes instead, such as STATUS_ALREADY_ADVERTISING or
     * STATUS_CONNECTION_REJECTED.
     */
    private fun failed(message: String): Task<Void> =
        Tasks.forException(ApiException(Status(CommonStatusCodes.ERROR, message)))

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** All endpoints of this process, by endpoint id. */
    private object Registry {
        val clients = HashMap<String, InProcessConnectionsClient>()
        val random = SecureRandom()
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        fun newId(): String = String(CharArray(4) { ALPHABET[random.nextInt(ALPHABET.length)] })
    }
}
