/*
 * Tests RequestManager against a MockWebServer whose replies are queued in the order requests will
 * arrive. The callback pushes each result into a blocking queue, so the test thread reads it with
 * a timeout. Signed calls first fetch a random value from getrand, cache it, and append version
 * and an MD5 AuthCode. Code 01 makes the manager fetch a new value and replay the call. Any other
 * non-success code or an empty body reaches the caller as a failure with the raw body and null
 * fields.
 */
package com.aldaza.javavncsrv

import app.chat2.AppConfig
import app.chat2.RequestManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RequestManagerTest {
    private val server = MockWebServer()
    private val results = LinkedBlockingQueue<Triple<Boolean, String, List<String>?>>()
    /**
     * The explicit Unit is needed because add returns Boolean.
     */
    private val callback = { ok: Boolean, data: String, fields: List<String>? -> results.add(Triple(ok, data, fields)); Unit }
    private val requests: RequestManager

    init {
        // Runs before the API URL is set and the manager is obtained, so the manager uses this
        // test's server.
        resetSingletons()
        AppConfig.get().apiUrl = server.url("").toString().trimEnd('/')
        requests = RequestManager.obtain(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.shutdown()

    private fun reply(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }
    /**
     * takeRequest returns null after 5 s, so !! fails the test instead of hanging it.
     */
    private fun path() = server.takeRequest(5, TimeUnit.SECONDS)!!.path!!
    private fun result() = results.poll(5, TimeUnit.SECONDS)!!

    @Test
    fun authCodeIsFetchedOnceAndQueuedCallReplayed() {
        // r1 becomes the cached code. "00;a;b" succeeds with data "a;b" split into the fields a
        // and b.
        reply("APIResult;r1;", "APIResult;00;a;b", "APIResult;00;c")
        requests.httpGet("/api/one.php?x=1", callback)
        assertEquals("/osp2016/gnapi/getrand.php", path())
        // An existing query gets &version, while a bare path like /api/two.php gets ?version.
        assertEquals("/api/one.php?x=1&version=1.0.0&AuthCode=${md5("r1SALT_PLACEHOLDER")}", path())
        assertEquals(Triple(true, "a;b", listOf("a", "b")), result())
        requests.httpGet("/api/two.php", callback)
        // No second getrand is made; the cached r1 signs this call.
        assertTrue(path().startsWith("/api/two.php?version=1.0.0&AuthCode=${md5("r1SALT_PLACEHOLDER")}"))
        assertEquals("c", result().second)
    }

    @Test
    fun expiredCodeIsFetchedAgainAndFailuresReachTheCaller() {
        reply("APIResult;r1;", "APIResult;01;auth", "APIResult;r2;", "APIResult;00;ok", "APIResult;99;denied", "")
        requests.httpGet("/api/a.php", callback)
        // These are getrand, the first attempt answered with 01, and getrand again. The fourth
        // request is the replay signed with r2.
        path(); path(); path()
        assertTrue(path().endsWith("AuthCode=${md5("r2SALT_PLACEHOLDER")}"))
        assertEquals("ok", result().second)
        requests.httpGet("/api/b.php", callback)
        // Code 99 fails with the whole body as data, and the empty reply after it fails with "".
        assertEquals(Triple(false, "APIResult;99;denied", null), result())
        requests.httpGet("/api/c.php", callback)
        assertEquals(Triple(false, "", null), result())
    }

    @Test
    fun plainGetAndDownload() {
        reply("version=2.0", "APK-BYTES")
        // A full-URL get is neither signed nor split, so its fields are null.
        requests.httpGetUrl(server.url("/info.txt").toString(), callback)
        assertEquals(Triple(true, "version=2.0", null), result())
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "got.apk")
        // A download writes the body to the given path and reports that path. A 404 reports
        // failure.
        requests.download(server.url("/app.apk").toString(), file.path, callback)
        assertEquals(Triple(true, file.path, null), result())
        assertEquals("APK-BYTES", file.readText())
        server.enqueue(MockResponse().setResponseCode(404).setBody("not found"))
        requests.download(server.url("/gone.apk").toString(), file.path, callback)
        assertEquals(false, result().first)
    }
}
