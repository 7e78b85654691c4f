package com.pelmelio.lfm2.data.remote.download

/**
 * Model Download Manager Interface
 *
 * Abstraction for downloading model files from various sources
 */
interface ModelDownloadManager {
    /**
     * Cancel a download
     *
     * @param downloadId ID of the download to cancel
     */
    suspend fun cancel(downloadId: String): Result<Unit>

    /**
     * Download a model file
     *
     * @param url Source URL
     * @param destination Local file path to save download
     * @param progressCallback Called with (bytesDownloaded, totalBytes)
     */
    suspend fun download(
        url: String,
        destination: String,
        progressCallback: (bytesDownloaded: Long, totalBytes: Long) -> Unit
    ): Result<String>

    /**
     * Resume an interrupted download
     *
     * @param downloadId ID of the download to resume
     * @return Result indicating success/failure
     */
    suspend fun resume(downloadId: String): Result<Unit>

    /**
     * Verify a downloaded file against an expected hash
     *
     * @param downloadId ID of the download
     * @param expectedHash Hash the file is expected to have
     * @return Whether the file matches
     */
    suspend fun verify(
        downloadId: String,
        expectedHash: String
    ): Boolean
}
