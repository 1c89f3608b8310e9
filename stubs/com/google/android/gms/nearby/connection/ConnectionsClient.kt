// Stand-in for com.google.android.gms.nearby.connection.ConnectionsClient (Nearby Connections): the calls
// that com.belretra.pulsar.mesh.MeshTransportManager makes. Implemented by InProcessConnectionsClient.
package com.google.android.gms.nearby.connection

import com.google.android.gms.tasks.Task

/**
 * Declares only these calls; the Play Services interface also has disconnectFromEndpoint,
 * cancelPayload and others.
 */
interface ConnectionsClient {
    fun startAdvertising(
        name: String,
        serviceId: String,
        connectionLifecycleCallback: ConnectionLifecycleCallback,
        options: AdvertisingOptions,
    ): Task<Void>

    fun stopAdvertising()

    fun startDiscovery(serviceId: String, endpointDiscoveryCallback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void>

    fun stopDiscovery()

    fun requestConnection(name: String, endpointId: String, connectionLifecycleCallback: ConnectionLifecycleCallback): Task<Void>

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void>

    fun rejectConnection(endpointId: String): Task<Void>

    fun sendPayload(endpointId: String, payload: Payload): Task<Void>

    fun stopAllEndpoints()
}
