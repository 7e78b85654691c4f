/*
 * Profiles the device's memory, storage throughput and CPU count, all on the IO dispatcher, and
 * assigns it a tier. detectTier reads total and available RAM from ActivityManager and runs a 50
 * MB write-then-read benchmark in the cache directory. It then checks whether total RAM allows
 * model loading and picks a tier. Only total RAM and the model-load check affect the tier. Storage
 * speed and core count are only reported in DeviceCapabilities.
 */
package com.pelmelio.lfm2.domain.usecases

import android.app.ActivityManager
import android.content.Context
import com.pelmelio.lfm2.domain.models.DeviceCapabilities
import com.pelmelio.lfm2.domain.models.DeviceTier
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceTierDetector(private val context: Context) {
    
    suspend fun detectTier(): DeviceCapabilities = withContext(Dispatchers.IO) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)
        
        // Integer division truncates: for example, 3.9 GiB becomes 3993 MB.
        val totalRamMB = memInfo.totalMem / (1024 * 1024)
        val availableRamMB = memInfo.availMem / (1024 * 1024)
        
        val storageSpeedMBps = measureStorageSpeed()
        val cpuCores = Runtime.getRuntime().availableProcessors()
        
        val canLoadModel = probeModelLoad(totalRamMB)
        
        // Tiers go by total RAM. Exactly 2048 MB passes probeModelLoad but is not above 2048, so
        // it gets TIER_0. 3000 MB gets TIER_1, and 4096 MB gets TIER_2.
        val tier = when {
            totalRamMB > 3072 && canLoadModel -> DeviceTier.TIER_2
            totalRamMB > 2048 && canLoadModel -> DeviceTier.TIER_1
            else -> DeviceTier.TIER_0
        }
        
        DeviceCapabilities(
            tier,
            totalRamMB,
            availableRamMB,
            storageSpeedMBps,
            cpuCores,
            canLoadModel
        )
    }
    
    /**
     * The test writes 50 MiB of zero bytes in 1 MiB chunks, then reads them back, timing both with
     * the wall clock. Any exception, including an EOFException from readFully, returns the fixed
     * 10 MB/s estimate.
     */
    private suspend fun measureStorageSpeed(): Float = withContext(Dispatchers.IO) {
        val testFile = File(context.cacheDir, "storage_speed_test.tmp")
        val testSizeMB = 50
        // 52,428,800 bytes still fits in an Int.
        val testSizeBytes = testSizeMB * 1024 * 1024
        
        try {
            // Write test
            val writeStart = System.currentTimeMillis()
            FileOutputStream(testFile).use { output ->
                val buffer = ByteArray(1024 * 1024)
                var written = 0L
                while (written < testSizeBytes) {
                    // The remaining byte count never exceeds testSizeBytes, so converting it to
                    // Int cannot overflow.
                    val toWrite = minOf(buffer.size, (testSizeBytes - written).toInt())
                    output.write(buffer, 0, toWrite)
                    written += toWrite
                }
            }
            val writeTime = System.currentTimeMillis() - writeStart
            
            // Read test
            val readStart = System.currentTimeMillis()
            RandomAccessFile(testFile, "r").use { input ->
                val buffer = ByteArray(1024 * 1024)
                var read = 0L
                while (read < testSizeBytes) {
                    val toRead = minOf(buffer.size, (testSizeBytes - read).toInt())
                    input.readFully(buffer, 0, toRead)
                    read += toRead
                }
            }
            val readTime = System.currentTimeMillis() - readStart
            
            testFile.delete()
            
            // Calculate average speed (MB/s)
            val totalTimeSeconds = (writeTime + readTime) / 1000f
            // Both passes are counted, so 100 MB is moved in total. For example, a 400 ms write
            // plus a 100 ms read takes 0.5 s, giving 200 MB/s.
            val totalSizeMB = testSizeMB * 2f
            (totalSizeMB / totalTimeSeconds)
        } catch (e: Exception) {
            // Fallback estimate when the test fails
            10f
        }
    }
    
    /**
     * This test uses >=, while the tier thresholds in detectTier use >.
     */
    private fun probeModelLoad(totalRamMB: Long): Boolean {
        return totalRamMB >= 2048 // Require 2GB+ for model loading
    }
}
