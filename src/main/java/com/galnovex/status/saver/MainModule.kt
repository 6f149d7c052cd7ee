/*
 * Declares the Koin dependency graph as five modules, joined in the exported list, that build the
 * HTTP client, Room database and DAOs, phone-number utility and storage, repositories, and the
 * screen's view model. Each get() is resolved by type from these definitions when an instance is
 * first requested.
 */
package com.galnovex.status.saver

import android.content.Context
import androidx.room.Room
import com.galnovex.status.saver.database.StatusDatabase
import com.galnovex.status.saver.repository.CombinedStatusRepository
import com.galnovex.status.saver.repository.CountryFilesRepository
import com.galnovex.status.saver.repository.CountryFilesRepositoryImpl
import com.galnovex.status.saver.repository.CountryRepository
import com.galnovex.status.saver.repository.CountryRepositoryImpl
import com.galnovex.status.saver.repository.LocalStatusRepository
import com.galnovex.status.saver.repository.StatusRepository
import com.galnovex.status.saver.repository.StatusRepositoryImpl
import com.galnovex.status.saver.update.provideOkHttp
import com.galnovex.status.saver.update.provideUpdateService
import storage.AppStorage
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.bind
import org.koin.dsl.module
import dao.CountryDao
import dao.MIGRATION_1_2
import dao.StatusDao

private val networkModule = module {
    // factory builds a fresh client on each request, but the single update service below asks for
    // one only once.
    factory { provideOkHttp(get<Context>()) }
    single { provideUpdateService(get()) }
}

private val dataModule = module {
    // One database per app, so every DAO shares it; MIGRATION_1_2 lets an existing version 1 file
    // be upgraded on open.
    single {
        Room.databaseBuilder(androidContext(), StatusDatabase::class.java, "statuses.db")
            .addMigrations(MIGRATION_1_2)
            .build()
    }
    factory<StatusDao> { get<StatusDatabase>().statusDao() }
    factory<CountryDao> { get<StatusDatabase>().countryDao() }
}

private val managerModule = module {
    single { PhoneNumberUtil.createInstance(androidContext()) }
    single {
        AppStorage(context = androidContext())
    }
}

private val statusesModule = module {
    // bind also registers the instance under the interface type.
    single { CountryRepositoryImpl(androidContext()) } bind CountryRepository::class
    single {
        StatusRepositoryImpl(androidContext(), get(), get())
    } bind LocalStatusRepository::class
    single {
        CountryFilesRepositoryImpl(get<CountryDao>())
    } bind CountryFilesRepository::class
    // Requests for StatusRepository receive this combined repository.
    single { CombinedStatusRepository(get(), get(), get()) } bind StatusRepository::class
}

private val viewModelModule = module {
    // viewModel ties the instance to its owner's lifecycle.
    viewModel { WhatSaveViewModel(get(), get(), get()) }
}

/**
 * get() calls reach across modules, so every module here must be loaded together.
 */
val modules = listOf(networkModule, dataModule, managerModule, statusesModule, viewModelModule)
