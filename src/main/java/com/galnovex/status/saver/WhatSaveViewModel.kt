/*
 * Holds the UI state for statuses, countries, stored messages, clients and storage locations.
 * Every repository, database and storage call runs on the IO dispatcher inside viewModelScope.
 * Lists that live on are exposed as LiveData fields that the load methods refresh with postValue.
 * One-off actions such as save, share and delete return a fresh LiveData that receives a single
 * result. Koin supplies the repositories through the constructor, and the update service,
 * database, storage and context lazily on first use.
 */
package com.galnovex.status.saver

import android.content.Context
import android.content.IntentSender
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galnovex.status.saver.database.Conversation
import com.galnovex.status.saver.database.MessageEntity
import com.galnovex.status.saver.database.StatusDatabase
import com.galnovex.status.saver.model.Country
import com.galnovex.status.saver.model.ShareData
import com.galnovex.status.saver.model.Status
import com.galnovex.status.saver.model.StatusQueryResult
import com.galnovex.status.saver.model.StatusType
import com.galnovex.status.saver.model.WaClient
import com.galnovex.status.saver.repository.CountryFilesRepository
import com.galnovex.status.saver.repository.CountryRepository
import com.galnovex.status.saver.repository.StatusRepository
import com.galnovex.status.saver.update.AppUpdateInfo
import com.galnovex.status.saver.update.UpdateService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import results.DeleteResult
import results.SaveResult
import results.ShareResult
import storage.AppStorage
import storage.StorageLocation
import utils.ClientLoader
import utils.PreferencesHelper

class WhatSaveViewModel(
    private val statusRepository: StatusRepository,
    private val countryRepository: CountryRepository,
    private val countryFilesRepository: CountryFilesRepository
) : ViewModel(), KoinComponent {

    private val updateService: UpdateService by inject()
    private val database: StatusDatabase by inject()
    private val storage: AppStorage by inject()
    private val context: Context by inject()

    /**
     * There is one LiveData per StatusType, created up front, so getValue finds an entry for every
     * type. Current and saved statuses are kept in separate maps.
     */
    private val statuses = StatusType.entries.associateWith { MutableLiveData<StatusQueryResult>() }
    private val savedStatuses = StatusType.entries.associateWith { MutableLiveData<StatusQueryResult>() }

    /**
     * Starts false; true once the device credentials were confirmed (or there is nothing to confirm).
     */
    val unlocked = MutableLiveData(false)

    /**
     * Mirrors the last loaded country list for synchronous reads; it is written from the IO
     * thread.
     */
    var countries: List<Country> = emptyList()
        private set
    private val _countriesLiveData = MutableLiveData<List<Country>>()
    val countriesLiveData: LiveData<List<Country>> = _countriesLiveData

    var selectedCountry: Country? = null
        private set
    private val _selectedCountryLiveData = MutableLiveData<Country>()
    val selectedCountryLiveData: LiveData<Country> = _selectedCountryLiveData

    /**
     * Lazy, so the DAO's LiveData query is created on first access and then shared by every
     * observer.
     */
    val conversations: LiveData<List<Conversation>> by lazy { database.messageDao().getConversations() }

    private val _clientsLiveData = MutableLiveData<List<WaClient>>()
    val clientsLiveData: LiveData<List<WaClient>> = _clientsLiveData

    private val _storageDevicesLiveData = MutableLiveData<List<StorageLocation>>()
    val storageDevicesLiveData: LiveData<List<StorageLocation>> = _storageDevicesLiveData

    fun getLatestUpdate(): LiveData<AppUpdateInfo> {
        val result = MutableLiveData<AppUpdateInfo>()
        viewModelScope.launch(Dispatchers.IO) {
            // A failed fetch is dropped, and the returned LiveData then never gets a value.
            runCatching { updateService.fetchLatestUpdate() }
                .onSuccess { result.postValue(it) }
        }
        return result
    }

    fun markUnlocked() {
        // postValue lets this be called from any thread.
        unlocked.postValue(true)
    }

    fun getStatuses(type: StatusType): LiveData<StatusQueryResult> = statuses.getValue(type)

    fun getSavedStatuses(type: StatusType): LiveData<StatusQueryResult> = savedStatuses.getValue(type)

    fun loadStatuses(type: StatusType) = load(statuses.getValue(type)) { statusRepository.getStatuses(type) }

    fun loadSavedStatuses(type: StatusType) = load(savedStatuses.getValue(type)) { statusRepository.getSavedStatuses(type) }

    fun loadAllStatuses() {
        StatusType.entries.forEach {
            loadStatuses(it)
            loadSavedStatuses(it)
        }
    }

    /**
     * Shows the current statuses as loading until the new result arrives.
     */
    private fun load(target: MutableLiveData<StatusQueryResult>, query: suspend () -> StatusQueryResult) {
        // Keeps the list already shown, or an empty one on the first load, so the page does not go
        // blank while reloading.
        val current = target.value?.statuses.orEmpty()
        target.postValue(StatusQueryResult(StatusQueryResult.ResultCode.Loading, current, true))
        viewModelScope.launch(Dispatchers.IO) {
            // Both values go through postValue. If the query ends before the main thread handles
            // the first post, only the final result is delivered and the Loading state is never
            // seen.
            target.postValue(query())
        }
    }

    fun saveStatus(status: Status): LiveData<SaveResult> {
        val result = MutableLiveData<SaveResult>()
        viewModelScope.launch(Dispatchers.IO) {
            val uri = statusRepository.saveStatus(status, null)
            // A non-null URI means the one status was saved, giving a count of 1; otherwise the
            // count is 0.
            result.postValue(SaveResult(listOf(status), if (uri != null) 1 else 0))
        }
        return result
    }

    fun saveStatuses(statuses: List<Status>): LiveData<SaveResult> {
        val result = MutableLiveData<SaveResult>()
        viewModelScope.launch(Dispatchers.IO) {
            val saved = statusRepository.saveStatuses(statuses)
            // The count is how many the repository saved, for example 2 of 3 given. The full input
            // list goes along with it.
            result.postValue(SaveResult(statuses, saved.size))
        }
        return result
    }

    fun shareStatus(status: Status): LiveData<ShareResult> = share { statusRepository.shareStatus(status) }

    fun shareStatuses(statuses: List<Status>): LiveData<ShareResult> = share { statusRepository.shareStatuses(statuses) }

    private fun share(block: suspend () -> ShareData): LiveData<ShareResult> {
        // The LiveData starts with true and no data, which observers see at once. The finished
        // value carries false and the share data.
        val result = MutableLiveData(ShareResult(true))
        viewModelScope.launch(Dispatchers.IO) {
            result.postValue(ShareResult(false, block()))
        }
        return result
    }

    /** The statuses of the last delete request, whose records go once the user allowed it. */
    private var deleteRequested: List<Status> = emptyList()

    @RequiresApi(Build.VERSION_CODES.R)
    fun createDeleteRequest(context: Context, statuses: List<Status>): LiveData<IntentSender> {
        val result = MutableLiveData<IntentSender>()
        // Each call overwrites this list, and onDeleteRequestApproved acts on whatever list was
        // stored last.
        deleteRequested = statuses
        viewModelScope.launch(Dispatchers.IO) {
            // The system asks the user before deleting these media items; the returned
            // IntentSender launches that prompt.
            val request = MediaStore.createDeleteRequest(context.contentResolver, statuses.map { it.fileUri })
            result.postValue(request.intentSender)
        }
        return result
    }

    /** The system deleted the files of the last delete request: their saved records go too, then the lists reload. */
    fun onDeleteRequestApproved() {
        // The list is captured before the coroutine starts, so the statuses used are the ones
        // stored at approval time.
        val deleted = deleteRequested
        viewModelScope.launch(Dispatchers.IO) {
            // Statuses without a name are skipped. Each remaining record is removed by name, and
            // only then are all lists reloaded.
            deleted.mapNotNull { it.name }.forEach { database.statusDao().deleteByName(it) }
            loadAllStatuses()
        }
    }

    fun deleteStatuses(statuses: List<Status>): LiveData<DeleteResult> {
        val result = MutableLiveData<DeleteResult>()
        viewModelScope.launch(Dispatchers.IO) {
            // Success means at least one status was deleted, so 1 of 3 still reports true.
            result.postValue(DeleteResult(statusRepository.deleteStatuses(statuses) > 0))
        }
        return result
    }

    fun selectCountry(country: Country) {
        selectedCountry = country
        // setValue reaches observers at once and must run on the main thread. The choice is then
        // persisted on the IO thread.
        _selectedCountryLiveData.value = country
        viewModelScope.launch(Dispatchers.IO) {
            countryFilesRepository.setSelectedCountry(country)
        }
    }

    fun loadCountries() {
        viewModelScope.launch(Dispatchers.IO) {
            countryRepository.getCountries().let {
                countries = it
                _countriesLiveData.postValue(it)
            }
        }
    }

    fun loadSelectedCountry() {
        viewModelScope.launch(Dispatchers.IO) {
            (countryFilesRepository.getSelectedCountry() ?: countryRepository.getDefaultCountry())?.let {
                selectedCountry = it
                _selectedCountryLiveData.postValue(it)
            }
        }
    }

    fun getMessages(conversation: Conversation): LiveData<List<MessageEntity>> =
        database.messageDao().getMessages(conversation.sender)

    fun deleteMessage(message: MessageEntity) {
        viewModelScope.launch(Dispatchers.IO) { database.messageDao().delete(message) }
    }

    fun deleteAllMessages() {
        viewModelScope.launch(Dispatchers.IO) { database.messageDao().deleteAll() }
    }

    /**
     * Deletes the sender's messages; with [block], later messages of the sender are not stored either.
     */
    fun deleteConversation(conversation: Conversation, block: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // The messages are removed first; only with block is the sender then added to the
            // blacklist in the preferences.
            database.messageDao().deleteBySender(conversation.sender)
            if (block) {
                PreferencesHelper.addBlacklistedSender(PreferencesHelper.getPreferences(context), conversation.sender)
            }
        }
    }

    fun loadClients() {
        viewModelScope.launch(Dispatchers.IO) {
            // Scans the installed clients off the main thread and posts the list.
            _clientsLiveData.postValue(ClientLoader.getInstalledClients(context))
        }
    }

    fun loadStorageDevices() {
        viewModelScope.launch(Dispatchers.IO) {
            _storageDevicesLiveData.postValue(storage.getStorageLocations())
        }
    }
}
