// Stand-in for Crashlytics (com.crashlytics.android), which no registry here serves.
// A kit that Fabric.with takes; nothing is kept or sent.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
