/*
 * Runs YataApiClient.getUserTier against a local JDK HttpServer that answers with whatever JSON
 * the body field holds, to check the defaults for missing tier fields and plans. The endpoint
 * property is pointed at that server in init and, after each test, restored to its earlier value
 * or cleared if it had none.
 */
package com.sytevel.reader.api

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.net.InetSocketAddress

@RunWith(AndroidJUnit4::class)
class TierRulesTest {
    private var body = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Every request gets status 200 and the current body, whatever its path.
        createContext("/") { ex -> body.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
        start()
    }
    /**
     * Initializers run in declaration order, so this captures the earlier value before init
     * overwrites it.
     */
    private val endpoints = System.getProperty("yata.server.endpoints")

    init { System.setProperty("yata.server.endpoints", "http://127.0.0.1:${server.address.port}") }

    @After fun stop() {
        server.stop(0)
        if (endpoints == null) System.clearProperty("yata.server.endpoints") else System.setProperty("yata.server.endpoints", endpoints)
    }

    @Test
    fun missingTierFieldsAndPlansTakeTheFreeDefaults() = runBlocking {
        body = """{"tier":{}}"""
        val tier = YataApiClient().getUserTier("t")
        // An empty tier object yields the free tier with every default filled in.
        assertEquals(UserTierInfo("free", false, true, "free", null, 0, 25, 360, 2), tier)

        // A monthly plan with no fields takes the default monthly pricing; the missing annual plan
        // stays null.
        body = """{"tier":{"tier":"trial","days_remaining":9,"expires_at":null},"plans":{"monthly":{}}}"""
        val trial = YataApiClient().getUserTier("t")
        assertEquals("trial" to 9, trial.tier to trial.daysRemaining)
        assertEquals(PlanPricingInfo("yata_pro_monthly", "Monthly", "$1.99", "$1.49", "/ mo", "SAVE 25%", "Flexible billing"), trial.monthlyPlan)
        assertNull(trial.annualPlan)
    }
}
