package com.galnovex.status.saver.repository

import android.content.Context
import dao.StatusDao

/**
 * The repository the app uses; every status operation is answered by the local (device) repository.
 */
class CombinedStatusRepository(
    context: Context,
    localRepository: LocalStatusRepository,
    statusDao: StatusDao
) : StatusRepository, LocalStatusRepository by localRepository
