/*
 * Sends print jobs one after another in priority order. enqueue adds the job to a heap under lock
 * and, if no job is current, takes the head itself and launches a coroutine on the IO dispatcher.
 * That coroutine sends jobs back to back, taking the next one under lock after each, and stops
 * once the heap is empty and current is null. current becomes non-null only through a caller that
 * found it null, so only one loop sends at a time. Every change to the count or the busy state is
 * reported through notifyStatus while lock is held.
 */
package com.cymeto.pos.plugins

import android.util.Log

import java.util.PriorityQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Sends every print job through the [ConnectionPool], one job at a time. The lower priority number
 * goes first (bills 0, KOTs 1, test and raw prints 2); jobs of one priority keep their order.
 */
class PrintQueue(private val pool: ConnectionPool) {

    companion object {
        private const val TAG = "PrintQueue"
    }

    private class Job(
        val data: ByteArray,
        val address: String,
        val priority: Int,
        val seq: Long,
        val callback: (Result<Unit>) -> Unit
    )

    private val lock = Any()
    /**
     * The seq tie-breaker is what keeps jobs of equal priority in enqueue order, since
     * PriorityQueue alone doesn't keep insertion order.
     */
    private val pending = PriorityQueue(compareBy<Job>({ it.priority }, { it.seq }))
    private var nextSeq = 0L
    // The job being sent, or null while the queue is idle. Guarded by lock, like pending.
    private var current: Job? = null
    /**
     * Volatile because it can be set on one thread and read inside the lock on worker threads.
     */
    @Volatile private var notifier: ((Int, Boolean) -> Unit)? = null
    /**
     * With SupervisorJob, a failed coroutine doesn't cancel the scope, so later launches still
     * run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** [callback] gets the job's success, or the failure of its connect or write as it came. */
    fun enqueue(data: ByteArray, address: String, priority: Int, callback: (Result<Unit>) -> Unit) {
        val start = synchronized(lock) {
            pending.add(Job(data, address, priority, nextSeq++, callback))
            val idle = current == null
            if (idle) current = pending.poll()
            notifyStatus()
            if (idle) current else null
        }
        // The launch happens after the lock is released.
        if (start != null) scope.launch { run(start) }
    }

    private suspend fun run(first: Job) {
        var job: Job? = first
        while (job != null) {
            val result = try {
                val connected = pool.ensureConnection(job.address)
                // A failed connect skips the write and reaches the callback unchanged.
                if (connected.isSuccess) pool.writeChunked(job.address, job.data) else connected
            } catch (e: Exception) {
                // An exception becomes a failed result, so the loop goes on to the next job.
                Result.failure(e)
            }
            // The next job becomes current before the callback runs. A callback that enqueues
            // therefore finds the queue busy and doesn't start a second loop.
            val next = synchronized(lock) {
                current = pending.poll()
                notifyStatus()
                current
            }
            try {
                job.callback(result)
            } catch (e: Exception) {
                // Callback errors are logged and swallowed, so they can't stop the jobs behind
                // this one.
                Log.w(TAG, "Print callback failed", e)
            }
            job = next
        }
    }

    /** The jobs waiting plus the one being sent. */
    fun getOutstanding(): Int = synchronized(lock) { pending.size + (if (current != null) 1 else 0) }

    fun isBusy(): Boolean = synchronized(lock) { current != null }

    /** [notifier] is told the outstanding count and busy state each time either changes. */
    fun setStatusNotifier(notifier: (Int, Boolean) -> Unit) {
        this.notifier = notifier
    }

    /** Drops the jobs still waiting; the one being sent finishes. */
    fun clearPending() {
        synchronized(lock) {
            // When nothing was waiting, no status event is sent.
            if (pending.isEmpty()) return
            pending.clear()
            notifyStatus()
        }
    }

    /** Called holding [lock], so the notifier sees every change once and in order. */
    private fun notifyStatus() {
        notifier?.invoke(getOutstanding(), isBusy())
    }
}
