// Stand-in for com.google.android.gms.nearby.Nearby (Google Play Services Nearby Connections, not served
// by any package registry). Only getConnectionsClient is provided; each call makes a new local endpoint
// of the in-process registry in connection/InProcessConnections.kt.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.InProcessConnectionsClient

object Nearby {
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = InProcessConnectionsClient(context.applicationContext ?: context)
}
