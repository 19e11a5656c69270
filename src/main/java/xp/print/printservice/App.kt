/*
 * Sets up process-wide state when the app starts: it keeps the application in a static context,
 * logs RxJava errors that have nowhere else to go, and then starts Koin with every module in
 * appModule.
 */
package xp.print.printservice

import android.app.Application
import android.content.Context
import android.util.Log
import io.reactivex.plugins.RxJavaPlugins
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import xp.print.printservice.di.appModule

class App : Application() {

    companion object {
        lateinit var appcontext: Context
    }


    override fun onCreate() {
        super.onCreate()
        appcontext = this

        // RxJava's default for such undeliverable errors is to pass them to the thread's
        // uncaught-exception handler, which crashes the app; here they are only logged.
        RxJavaPlugins.setErrorHandler {
            Log.e("RxJavaPlugins", it.message.toString())
        }

        startKoin {
            androidContext(this@App)
            modules(appModule)
        }

    }
}
