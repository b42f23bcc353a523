package com.cymeto.pos.plugins

import kotlinx.coroutines.CancellableContinuation

// Hands the job's result to the waiting caller, unless it has already been cancelled.
internal class ResumeCallback(
    private val cont: CancellableContinuation<Result<Unit>>
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        // Wrapping delivers a failed job as a value, so the waiter gets it without a thrown
        // exception.
        if (cont.isActive) cont.resumeWith(Result.success(result))
    }
}
