/*
 * Checks that RenderSynchronizerApiHelper.newTransaction makes a distinct object on each call, and
 * that getCachedInstance answers what a ClassValue computes for a class.
 */
package com.peldatro.code

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.RenderSynchronizerApiHelper

@RunWith(RobolectricTestRunner::class)
class RenderSynchronizerApiHelperTest {
    @Test
    fun newTransactionIsNewEachCallAndCachedInstanceIsWhatTheClassValueComputes() {
        assertNotSame(RenderSynchronizerApiHelper.newTransaction(), RenderSynchronizerApiHelper.newTransaction())
        val names = object : ClassValue<String>() {
            // For String::class.java, simpleName gives "String", which is the value asserted
            // below.
            override fun computeValue(type: Class<*>) = type.simpleName
        }
        assertEquals("String", RenderSynchronizerApiHelper.getCachedInstance(names, String::class.java))
    }
}
