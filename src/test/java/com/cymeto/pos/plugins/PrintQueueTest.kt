package com.cymeto.pos.plugins

import android.Manifest
import android.bluetooth.BluetoothManager
import com.cymeto.pos.standin.StandInPrinter
import com.cymeto.pos.standin.StandInPrinters
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintQueueTest {

    private val app = RuntimeEnvironment.getApplication()
    private val printer = StandInPrinter("Counter", "00:11:22:33:44:55", paired = true)
    private val refusing = StandInPrinter("Broken", "00:11:22:33:44:99", paired = true, refuses = true)
    private lateinit var queue: PrintQueue
    /**
     * Filled by the notifier as jobs finish while the test thread waits on a latch, hence the
     * synchronized list; it is read back through toList to get a stable copy.
     */
    private val statuses = Collections.synchronizedList(mutableListOf<Pair<Int, Boolean>>())

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // StandInPrinters is a process-wide object, so it is emptied before this test's two
        // printers are installed.
        StandInPrinters.reset()
        StandInPrinters.install(adapter, printer, refusing)
        queue = PrintQueue(ConnectionPool(app))
        queue.setStatusNotifier { outstanding, busy -> statuses += outstanding to busy }
    }

    /** Enqueues one job of one byte, [id], and counts [done] down when its callback comes. */
    private fun job(id: Int, priority: Int, done: CountDownLatch, address: String = printer.address,
                    results: MutableList<Result<Unit>> = mutableListOf()) =
        queue.enqueue(byteArrayOf(id.toByte()), address, priority) { results += it; done.countDown() }

    @Test
    fun lowerPriorityNumberGoesFirstAndOnePriorityKeepsItsOrder() {
        val gate = CountDownLatch(1).also { printer.gate = it }
        val done = CountDownLatch(6)
        // Job 1 is alone when enqueued, so it starts and blocks at the gate while the rest wait.
        // After release they run by priority, then by arrival: 3 and 5 (priority 0), then 4 and 6
        // (priority 1), then 2 (priority 2), giving 1, 3, 5, 4, 6, 2.
        job(1, 2, done)
        job(2, 2, done); job(3, 0, done); job(4, 1, done); job(5, 0, done); job(6, 1, done)
        gate.countDown()
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(listOf<Byte>(1, 3, 5, 4, 6, 2), printer.received().toList())
    }

    @Test
    fun failedConnectReachesItsJobAndTheNextJobStillRuns() {
        val done = CountDownLatch(2)
        val failed = mutableListOf<Result<Unit>>()
        val printed = mutableListOf<Result<Unit>>()
        job(1, 0, done, refusing.address, failed)
        job(2, 0, done, printer.address, printed)
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // The refused connect reaches the job's callback as a failure carrying the socket's
        // exception message, and the queue still goes on to job 2.
        assertEquals("read failed, socket might closed or timeout", failed.single().exceptionOrNull()?.message)
        // The pool reports a refused connect as a failed Result; it does not throw.
        val refused = runBlocking { ConnectionPool(app).ensureConnection(refusing.address) }
        assertEquals("read failed, socket might closed or timeout", refused.exceptionOrNull()?.message)
        assertTrue(printed.single().isSuccess)
        assertEquals(listOf<Byte>(2), printer.received().toList())
    }

    @Test
    fun outstandingBusyAndNotifierFollowTwoJobs() {
        val gate = CountDownLatch(1).also { printer.gate = it }
        val done = CountDownLatch(2)
        job(1, 0, done); job(2, 0, done)
        assertEquals(2, queue.getOutstanding())
        assertTrue(queue.isBusy())
        gate.countDown()
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(0, queue.getOutstanding())
        assertFalse(queue.isBusy())
        // The notifier fires on each enqueue (1, then 2 outstanding) and on each completion (1,
        // then 0). Outstanding counts the running job too, and busy turns false only once nothing
        // is left.
        assertEquals(listOf(1 to true, 2 to true, 1 to true, 0 to false), statuses.toList())
    }

    @Test
    fun clearPendingDropsTheWaitingJobsNotTheRunningOne() {
        val gate = CountDownLatch(1).also { printer.gate = it }
        val first = CountDownLatch(1)
        val dropped = CountDownLatch(2)
        job(1, 0, first); job(2, 0, dropped); job(3, 1, dropped)
        queue.clearPending()
        assertEquals(1, queue.getOutstanding())
        gate.countDown()
        assertTrue(first.await(10, TimeUnit.SECONDS))
        // The dropped jobs' callbacks never come, so this latch stays above zero through the whole
        // wait.
        assertFalse(dropped.await(500, TimeUnit.MILLISECONDS))
        assertEquals(listOf<Byte>(1), printer.received().toList())
        assertEquals(0 to false, statuses.last())
    }
}
