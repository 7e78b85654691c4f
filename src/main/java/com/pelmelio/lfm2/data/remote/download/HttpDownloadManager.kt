/*
 * Backs ModelDownloadManager with fixed results and no network or file work. download and resume
 * return a failed Result carrying NotImplementedError, and callers must handle that failure path.
 */
package com.pelmelio.lfm2.data.remote.download

import android.content.Context

/**
 * HTTP Download Manager for model files
 */
class HttpDownloadManager(
    private val context: Context
) : ModelDownloadManager {

    override suspend fun download(
        url: String,
        destination: String,
        progressCallback: (bytesDownloaded: Long, totalBytes: Long) -> Unit
    ): Result<String> {
        return Result.failure(NotImplementedError("HTTP download not yet implemented"))
    }

    override suspend fun resume(downloadId: String): Result<Unit> {
        return Result.failure(NotImplementedError("Resume not yet implemented"))
    }

    /**
     * Succeeds for any ID, known or not, because no download state is kept.
     */
    override suspend fun cancel(downloadId: String): Result<Unit> {
        return Result.success(Unit)
    }

    /**
     * Returns false for every ID and hash, so every verification reports a mismatch.
     */
    override suspend fun verify(downloadId: String, expectedHash: String): Boolean {
        return false
    }
}
