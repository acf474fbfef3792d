// Stand-in for Fabric (io.fabric.sdk.android), which no registry here serves.
// Only the members the app calls; nothing is kept or sent.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

object Fabric {
    fun with(context: Context, vararg kits: Kit) = this
}
