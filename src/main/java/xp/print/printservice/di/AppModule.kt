/*
 * Declares the Koin dependency graph. View models are built new on each request. The Room database
 * and its DAO are app-wide singletons. PrinterManager is a singleton whose constructor argument
 * Koin resolves by type. appModule groups the three modules for startKoin.
 */
package xp.print.printservice.di

import androidx.room.Room
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import xp.print.printservice.model.AppDatabase
import xp.print.printservice.printer.PrinterManager
import xp.print.printservice.ui.addprinter.AddPrinterViewModel
import xp.print.printservice.ui.printerconfig.PrinterConfigViewModel
import xp.print.printservice.ui.settings.SettingsViewModel

val viewModelModule = module {
    // factory gives a fresh instance per injection, so screens share no view-model state.
    factory { SettingsViewModel() }
    factory { AddPrinterViewModel(get()) }
    factory { PrinterConfigViewModel(get()) }
}

val localModule = module {
    single {
        // androidContext() works only because App passes itself to androidContext before loading
        // these modules.
        Room.databaseBuilder(
            androidContext(),
            AppDatabase::class.java,
            "printer.db"
        ).build()
    }
    // The DAO comes from the single database instance, so every consumer shares one connection.
    single { get<AppDatabase>().printerDao() }
}

val printerModule = module {
    single { PrinterManager(get()) }
}

val appModule: List<Module> = listOf(
    viewModelModule,
    localModule,
    printerModule
)
