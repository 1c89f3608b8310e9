// Stand-in for the Nearby Connections callback classes com.google.android.gms.nearby.connection
// .ConnectionLifecycleCallback, EndpointDiscoveryCallback and PayloadCallback, with the event types they
// carry: ConnectionInfo, ConnectionResolution, DiscoveredEndpointInfo.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

/** The other side's advertised name and the short code both sides show for the same connection. */
class ConnectionInfo(val endpointName: String, val authenticationDigits: String)

class ConnectionResolution(val status: Status)

class DiscoveredEndpointInfo(val endpointName: String)
