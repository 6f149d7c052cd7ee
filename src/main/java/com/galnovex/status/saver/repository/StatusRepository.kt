/*
 * The status repository the app depends on; it adds nothing to the local operations.
 */
package com.galnovex.status.saver.repository

interface StatusRepository : LocalStatusRepository
