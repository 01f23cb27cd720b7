package protocol.sarmad.android

import android.app.Application

/** Application singleton, so storage can reach a context without one being passed. */
class SarmadApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: SarmadApplication
            private set
    }
}
