package ru.belvilio.android.data

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * One writer at a time in a folder: a lock per folder inside this process, and a file lock on
 * ".lock" in it against other processes.
 */
class RecordLock(private val directory: File) {
    fun <T> locked(block: () -> T): T {
        directory.mkdirs()
        return threads.getOrPut(directory.canonicalPath) { ReentrantLock() }.withLock {
            RandomAccessFile(File(directory, ".lock"), "rw").use { file ->
                file.channel.lock().use { block() }
            }
        }
    }

    private companion object {
        val threads = ConcurrentHashMap<String, ReentrantLock>()
    }
}
