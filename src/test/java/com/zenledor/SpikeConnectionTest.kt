/*
 * Tests how SpikeConnection.createConnection sets up, reuses, migrates and removes the state
 * stored per app and user, against an ApiStandIn that counts issued tokens and created sessions.
 * Each test starts a fresh API and points ApiClientHolder at it, while the connect helper fills in
 * default arguments.
 */
package com.zenledor

import com.zenledor.obfuscated.core.ApiClientHolder
import com.zenledor.obfuscated.util.SecureStorage
import com.zenledor.stubs.ApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpikeConnectionTest {
    private val signingKey = "3f0b8a4e-1c2d-4e5f-8a9b-0c1d2e3f4a5b"
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var api: ApiStandIn

    @Before
    fun startApi() {
        // app1 uses the signing key and app2 a plain key, so one test covers both forms of
        // credential.
        api = ApiStandIn(mapOf("app1" to signingKey, "app2" to "plain-key")).apply { start() }
        ApiClientHolder.baseUrl = api.url
    }

    @After
    fun stopApi() = api.shutdown()

    private fun connect(appId: String = "app1", key: String = signingKey, user: String = "user-1", callbackUrl: String? = "https://example.org/hook") =
        runBlocking { SpikeConnection.createConnection(context, appId, key, user, callbackUrl) }

    @Test
    fun createsAConnectionWithASignatureOrAPlainKey() {
        val signed = connect()
        assertEquals("app1", signed.getAppId())
        assertEquals("user-1", signed.getCustomerUserId())
        assertEquals("https://example.org/hook", signed.getPostbackUrl())
        // The API must have registered an end user under the returned Spike id, with the customer
        // user id passed in.
        assertTrue(api.endUser(signed.getSpikeUserId()!!)!!.customerUserId == "user-1")

        val plain = connect(appId = "app2", key = "plain-key")
        assertEquals("app2", plain.getAppId())
        // Two different apps each need their own token and session: two of each.
        assertEquals(2, api.tokensIssued)
        assertEquals(2, api.sessionsCreated)
    }

    @Test
    fun aSecondConnectionReusesTheStoredState() {
        val first = connect()
        // Same app and user as first, so the stored state is reused: no new token, no new session,
        // the same Spike id.
        val second = connect(callbackUrl = null)
        assertEquals(first.getSpikeUserId(), second.getSpikeUserId())
        // A null callback URL reads back as an empty string.
        assertEquals("", second.getPostbackUrl())
        assertEquals(1, api.tokensIssued)
        assertEquals(1, api.sessionsCreated)
    }

    @Test
    fun aLegacyStateIsMovedToTheNewKey() {
        val endUserId = connect().getSpikeUserId()
        val preferences = SecureStorage(context).preferences
        // State is stored under appId_userId.
        val state = preferences.getString("app1_user-1", null)
        val legacyKey = "app1_${signingKey}_user-1"
        // Recreates the older key shape, which has the signing key between app id and user; commit
        // writes at once, before the next connect reads it.
        preferences.edit().remove("app1_user-1").putString(legacyKey, state).commit()

        val moved = connect()
        assertEquals(endUserId, moved.getSpikeUserId())
        // The migrated state still asks for a token, but no new session is created.
        assertEquals(2, api.tokensIssued)
        assertEquals(1, api.sessionsCreated)
        assertFalse(preferences.contains(legacyKey))
        // The move deletes the old key and writes the state under the new one, still holding the
        // same end user id.
        assertTrue(preferences.getString("app1_user-1", null)!!.contains(endUserId!!))
    }

    @Test
    fun refusesBadArgumentsAndAWrongKey() {
        // Validation happens before any session: a malformed callback URL, an empty user id and
        // one with a space are all refused.
        assertThrows(SpikeExceptions.SpikeInvalidCallbackUrlException::class.java) { connect(callbackUrl = "not a url") }
        assertThrows(SpikeExceptions.SpikeException::class.java) { connect(user = "") }
        assertThrows(SpikeExceptions.SpikeException::class.java) { connect(user = "user 1") }
        // A key the API does not accept for app1 surfaces as ZenleDorException carrying the HTTP
        // code 401.
        val wrongKey = assertThrows(SpikeExceptions.ZenleDorException::class.java) { connect(key = "00000000-0000-0000-0000-000000000000") }
        assertEquals(401, wrongKey.httpCode)
        // None of the refused calls may create a session.
        assertEquals(0, api.sessionsCreated)
    }

    @Test
    fun closeRemovesTheStateAndGuardsEveryCall() {
        val connection = connect()
        assertNotNull(connection.getSpikeUserId())
        connection.close()
        // close removes the stored state, so a later connect for the same app and user starts
        // afresh.
        assertFalse(SecureStorage(context).preferences.contains("app1_user-1"))
        // Every getter throws once the connection is closed.
        listOf<() -> Any?>(connection::getAppId, connection::getCustomerUserId, connection::getSpikeUserId, connection::getPostbackUrl)
            .forEach { assertThrows(SpikeExceptions.SpikeConnectionIsClosedException::class.java) { it() } }
    }
}
