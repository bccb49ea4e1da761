/*
 * Sends GET requests through one shared OkHttp client and reports each result to a caller callback
 * that takes a success flag, a text result and an optional field list. API requests get the app
 * version and a server-issued auth code appended. While no code is held, they wait in
 * pendingRequests and fetchAuthCode runs; its reply resends the whole queue with the new code.
 * Each request carries its callback, or for downloads an HttpInfo holding it, as the OkHttp tag,
 * so the three shared Callback objects recover it from the finished call.
 */
package app.chat2

import android.content.Context
import codec.StringCodec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSink
import okio.Okio
import java.io.File
import java.io.IOException

class RequestManager private constructor(context: Context) {
    private var uniqueId = ""
    /**
     * Empty means no code is held, which makes httpGet queue instead of sending.
     */
    private var authCode = ""
    private val appContext = context
    private val appVersion: String
    private val client: OkHttpClient
    private val pendingRequests = ArrayList<HttpInfo>()
    private var responseCallback = ApiCallback()
    private var textCallback = TextCallback()
    private var fileCallback = FileDownloadCallback()

    init {
        // Sent as the version= parameter on every httpGet URL.
        appVersion = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        val config = appContext.getSharedPreferences("UUID", Context.MODE_PRIVATE)
        uniqueId = config.getString("uniqueid", "").toString()
        // the default certificate and hostname checks stay in place
        client = OkHttpClient.Builder()
            .build()
    }

    /**
     * Runs asynchronously; on a failed call or a too-short body it sleeps ten seconds on the
     * callback thread and starts again.
     */
    fun fetchAuthCode() {
        val requestUrl = "${AppConfig.get().apiUrl}/osp2016/gnapi/getrand.php"

        val request = Request.Builder().url(requestUrl).build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                retry()
            }

            override fun onResponse(call: Call, response: Response) {
                var result = response.body()?.string()
                // The length check keeps the substring range valid; for example "APIResult;abc;"
                // (14 chars) gives "abc", from index 10 up to but not including the last
                // character.
                if (result != null && result.isNotEmpty() && result.length > "APIResult;".length) {
                    AppLog.error("get rand result:$result")
                    // the auth code is derived from the server's random value plus a fixed salt
                    result = "${result.substring("APIResult;".length, result.length - 1)}SALT_PLACEHOLDER"
                    authCode = StringCodec.encode(result)
                    // Draining under the lock stops httpGet from adding entries mid-loop, and
                    // clear() runs only after every queued request has been re-sent.
                    synchronized(this@RequestManager) {
                        for (request in pendingRequests) {
                            AppLog.error("retry:${appendAuthCode(request.url)}")
                            // Queued URLs end in "AuthCode=" with an empty or stale code, so
                            // appendAuthCode puts the fresh code in its place; the original
                            // callback goes back on as the tag.
                            val request = Request.Builder().url(appendAuthCode(request.url)).tag(request.callback).build()
                            val call = client.newCall(request)
                            call.enqueue(responseCallback)
                        }
                        pendingRequests.clear()
                    }
                } else {
                    retry()
                }
            }

            private fun retry() {
                try {
                    Thread.sleep(10000)
                } catch (e: Exception) {
                }
                fetchAuthCode()
            }
        })
    }

    /**
     * Keeps the URL up to and including "AuthCode=" (9 chars, hence index+9) and appends the
     * current code, dropping any text after it; with no match it returns an empty string.
     */
    private fun appendAuthCode(url:String): String {
        var result=""
        val index = url.indexOf("AuthCode=")
        if (index>0) {
            result = url.substring(0, index+9)
            result += authCode
        }
        return result
    }

    @Synchronized
    fun httpGet(url: String, callback: (Boolean, String, List<String>?) -> Unit) {
        // For example "/a.php?x=1" becomes "<apiUrl>/a.php?x=1&version=<ver>&AuthCode=<code>".
        // AuthCode stays last, which appendAuthCode depends on.
        var requestUrl = "${AppConfig.get().apiUrl}$url"
        if (requestUrl.contains('?')) requestUrl += "&" else requestUrl += "?"
        requestUrl += "version=${appVersion}&AuthCode=${authCode}"
        AppLog.info("doHttpGet:$requestUrl")
        if (authCode.isEmpty()) {
            pendingRequests.add(HttpInfo(requestUrl, "", callback))
            fetchAuthCode()
        } else {
            val request = Request.Builder().url(requestUrl).tag(callback).build()
            val call = client.newCall(request)
            call.enqueue(responseCallback)
        }
    }

    @Synchronized
    fun httpGetUrl(url: String, callback: (Boolean, String, List<String>?) -> Unit) {
        AppLog.info("doHttpGetUrl:$url")
        val request = Request.Builder().url(url).tag(callback).build()
        val call = client.newCall(request)
        call.enqueue(textCallback)
    }

    //download url to a local file
    @Synchronized
    fun download(url: String, file: String, callback: (Boolean, String, List<String>?) -> Unit) {
        AppLog.error("doDownload:$url  to  $file")
        val request = Request.Builder().url(url).tag(HttpInfo(url, file, callback)).build()
        val call = client.newCall(request)
        call.enqueue(fileCallback)
    }

    /**
     * Expects bodies shaped "APIResult;<status>;<payload>" and splits the payload on semicolons.
     */
    inner class ApiCallback : Callback {
        override fun onFailure(call: Call, e: IOException) {
            AppLog.errorWithCause("http fail:${call.request().url().url().toString()}", e)
            val callback = call.request().tag() as (Boolean, String, List<String>?) -> Unit
            callback(false, "", null)
        }

        override fun onResponse(call: Call, response: Response) {
            val callback = call.request().tag() as (Boolean, String, List<String>?) -> Unit
            val result = response.body()?.string()
            AppLog.error("http Url:${call.request().url().url().toString()}\nResult:${result}")
            if (result.isNullOrEmpty()) {
                callback(false, "", null)
            } else if (result.length > "APIResult;00;".length) {
                if (result.startsWith("APIResult;00;")) {
                    // For example "APIResult;00;a;b" yields rst "a;b" and the list [a, b].
                    val rst = result.substring("APIResult;00;".length)
                    val rstList = rst.split(";")
                    callback(true, rst, rstList)
                } else if (result.startsWith("APIResult;01;")) {// need auth again
                    synchronized(this@RequestManager) {
                        authCode = ""
                        // The callback is not called yet; it fires when this request is re-sent
                        // with a new code.
                        pendingRequests.add(HttpInfo(call.request().url().url().toString(), "", callback))
                        fetchAuthCode()
                    }
                } else {
                    callback(false, result, null)
                }
            } else {
                callback(false, result, null)
            }
        }
    }

    /**
     * Streams the body into the target file and passes the path back whether it succeeded or not.
     */
    class FileDownloadCallback : Callback {
        override fun onFailure(call: Call, e: IOException) {
            AppLog.errorWithCause("http fail:${call.request().url().url().toString()}", e)
            val sentBack = call.request().tag() as HttpInfo
            sentBack.callback(false, "", null)
        }

        override fun onResponse(call: Call, response: Response) {
            var isSuccess = true
            val sentBack = call.request().tag() as HttpInfo
            var sink: BufferedSink? = null
            try {
                // An error status carries an error page, not the file.
                if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
                val dest = Okio.sink(File(sentBack.file))
                sink = Okio.buffer(dest)
                sink?.writeAll(response.body()?.source())
                sink?.close() // closes dest
            } catch (e: Exception) {
                isSuccess = false
                AppLog.errorWithCause("Download Fail : ", e)
            } finally {
                // Closes the sink if an exception skipped the close above, and releases the
                // response in every case.
                sink?.close()
                response.close()
            }
            if (isSuccess) {
                sentBack.callback(true, sentBack.file, null)
            } else {
                sentBack.callback(false, sentBack.file, null)
            }
        }
    }

    /**
     * Any non-empty body counts as success and is returned whole, with no field list.
     */
    class TextCallback : Callback {
        override fun onFailure(call: Call, e: IOException) {
            AppLog.errorWithCause("http fail:${call.request().url().url().toString()}", e)
            val callback = call.request().tag() as (Boolean, String, List<String>?) -> Unit
            callback(false, "", null)
        }

        override fun onResponse(call: Call, response: Response) {
            val callback = call.request().tag() as (Boolean, String, List<String>?) -> Unit
            val result = response.body()?.string()
            if (result.isNullOrEmpty()) {
                callback(false, "", null)
            } else {
                callback(true, result, null)
            }
        }
    }

    /**
     * Serves as a queue entry (file empty) and as the download tag.
     */
    data class HttpInfo(
        val url: String,
        val file: String,
        val callback: (Boolean, String, List<String>?) -> Unit
    )

    companion object {
        private var instance: RequestManager? = null

        /**
         * The first call's context builds the only instance; later contexts are ignored.
         */
        fun obtain(context: Context): RequestManager {
            if (instance == null) {
                instance = RequestManager(context)
            }
            return instance!!
        }
    }
}
