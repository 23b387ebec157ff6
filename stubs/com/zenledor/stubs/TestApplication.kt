// A stand-in for the host app's Application, used by the tests and the example: Robolectric starts
// it (robolectric.properties names it), and it installs FakeAndroidKeyStore once.
package com.zenledor.stubs

import android.app.Application

class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FakeAndroidKeyStore.install()
    }
}
