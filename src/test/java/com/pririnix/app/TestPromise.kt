/*
 * A Promise for tests that records how it settled and lets the test block until it does. Each
 * settlement keeps a value, a code and a message, and a second settlement fails.
 */
package com.pririnix.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** The JS side of a promise in tests: keeps how it settled. */
class TestPromise : Promise {
    /**
     * Volatile, and written last in settle, so a thread that sees settled as true also sees the
     * fields written before it.
     */
    @Volatile var settled = false
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null
    /**
     * Counted down once per settlement, so await returns after the first settle; await fails the
     * test if no settle comes within 10 seconds.
     */
    private val latch = CountDownLatch(1)

    /** Waits for a settlement that another thread makes. */
    fun await() = apply { assertTrue("promise did not settle", latch.await(10, TimeUnit.SECONDS)) }

    /** The map it resolved; fails on a rejection. */
    fun resolved(): ReadableMap {
        // Uses the message as the failure text and expects code to be null. The cast below then
        // needs the value to be a ReadableMap, so a rejection without a code still fails there.
        assertEquals(message, null, code)
        return value as ReadableMap
    }

    /**
     * Every overload goes through settle. A rejection keeps its explicit message when it has one,
     * otherwise the throwable's message, and userInfo is never kept.
     */
    override fun resolve(value: Any?) = settle(value, null, null)
    override fun reject(code: String?, message: String?) = settle(null, code, message)
    override fun reject(code: String?, throwable: Throwable?) = settle(null, code, throwable?.message)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = settle(null, code, message)
    override fun reject(throwable: Throwable?) = settle(null, null, throwable?.message)
    override fun reject(throwable: Throwable?, userInfo: WritableMap?) = settle(null, null, throwable?.message)
    override fun reject(code: String?, userInfo: WritableMap) = settle(null, code, null)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(null, code, throwable?.message)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = settle(null, code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(null, code, message)
    @Deprecated("as in React Native") override fun reject(message: String?) = settle(null, null, message)

    private fun settle(value: Any?, code: String?, message: String?) {
        // check throws IllegalStateException, so a second resolve or reject fails at the place
        // that made it.
        check(!settled) { "promise settled twice" }
        this.value = value
        this.code = code
        this.message = message
        // Set after the fields and before the countDown, so both settled and a returned await
        // reveal a complete settlement.
        settled = true
        latch.countDown()
    }
}
