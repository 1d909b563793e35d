package com.normerel.domain.repository

interface SpeedTestRepository {
    /** Round trip of one GET / to the panel, in milliseconds; any HTTP answer counts. */
    suspend fun pingPanel(serverUrl: String): Result<Long>
}
