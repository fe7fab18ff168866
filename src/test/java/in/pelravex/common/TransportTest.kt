/*
 * Tests the transport layer. EncryptConverterFactory decrypts response bodies sealed by the test
 * server, and authenticated requests carry their headers and a gzipped, encrypted body. A dropped
 * connection reaches both the SDK callback and the ApiHelper callback, and CommonUtil pulls error
 * texts out of JSON or plain text. decode builds the response converter directly, so conversion is
 * tested without making a Retrofit call.
 */
package `in`.pelravex.common

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import `in`.pelravex.SdkTest
import `in`.pelravex.common.auth.AuthClientUser
import `in`.pelravex.common.model.request.BatchRequest
import `in`.pelravex.common.model.response.StatusMessageResponse
import `in`.pelravex.common.network.converters.EncryptConverterFactory
import `in`.pelravex.common.pref.AccountPref
import `in`.pelravex.common.utils.CommonUtil
import `in`.pelravex.mobileriskmanager.ApiCodes
import `in`.pelravex.mobileriskmanager.PelraVex
import `in`.pelravex.mobileriskmanager.common.annotations.PelraVexErrorCode
import `in`.pelravex.mobileriskmanager.common.network.ApiHelper
import `in`.pelravex.stubs.ServerStandIn
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TransportTest : SdkTest() {

    private fun decode(body: String, gson: Gson = Gson()): StatusMessageResponse? {
        // The keys exist only after a test has called register.
        val keys = AuthClientUser(context)
        val converter = EncryptConverterFactory.create(gson, keys.encryptKey, keys.decryptKey)
            .responseBodyConverter(StatusMessageResponse::class.java, emptyArray(), retrofit2.Retrofit.Builder().baseUrl(server.baseUrl()).build())
        return converter.convert(ResponseBody.create(MediaType.parse("application/json"), body)) as StatusMessageResponse?
    }

    @Test
    fun answersAreDecryptedAndTheirPaddingTrimmed() {
        assertTrue(register())
        // The sealed text decodes to the same status whether seal is given 7 or 0 as its second
        // argument.
        assertEquals("OK", decode(server.seal("{\"status\":\"OK\",\"message\":\"m\"}", 7))!!.status)
        assertEquals("OK", decode(server.seal("{\"status\":\"OK\"}", 0))!!.status)
        // A lenient Gson reads past the first value; what follows it is refused.
        val lenient = GsonBuilder().setLenient().create()
        val error = assertThrows(JsonIOException::class.java) { decode(server.seal("{\"status\":\"OK\"} {}", 0), lenient) }
        assertEquals("JSON document was not fully consumed.", error.message)
    }

    @Test
    fun requestsCarryTheAccountHeadersAndAGzippedEncryptedBody() {
        assertTrue(register())
        // awaitSdk yields the error code passed to the callback, and null means the call
        // succeeded.
        assertEquals(null, awaitSdk { PelraVex.sendFcmToken("fcm-1", it) })
        val exchange = server.received("fcmtoken").last()
        val token = AccountPref(context).getAccessToken()!!
        assertEquals(API_KEY, exchange.headers.getFirst("x-api-key"))
        assertEquals("Bearer $token", exchange.headers.getFirst("Authorization"))
        // The hash header is the SHA-256 of the access token saved at registration.
        assertEquals(ServerStandIn.sha256(token), exchange.headers.getFirst("hash"))
        assertEquals("gzip", exchange.headers.getFirst("Content-Encoding"))
        assertEquals("2.9.0", exchange.headers.getFirst("sdkVersionName"))
        // The request was sent gzipped and encrypted, yet this check finds plain JSON, so the
        // server decodes the body before recording it.
        assertTrue(exchange.body.contains("\"fcm_token\":\"fcm-1\""))
    }

    @Test
    fun aDroppedConnectionIsReportedAsAnError() {
        assertTrue(register())
        // Status 0 makes the server drop the connection for the next request to that route. The
        // SDK then reports AUTHENTICATE_API_FAILED.
        server.failNext("fcmtoken", 0)
        assertEquals(PelraVexErrorCode.AUTHENTICATE_API_FAILED, awaitSdk { PelraVex.sendFcmToken("fcm-2", it) })
        // The batch request is recorded under the route "15", the number given to ApiCodes.code.
        // Its callback reports the dropped connection as "error".
        server.failNext("15", 0)
        assertEquals("error", awaitApi {
            ApiHelper.getInstance().sendBatchRequest(ApiCodes.code(15), BatchRequest(listOf("row")).apply { id = "b" }, "Batch", it)
        })
    }

    @Test
    fun errorTextsAreReadFromJsonOrPlainText() {
        fun body(text: String) = ResponseBody.create(MediaType.parse("text/plain"), text)
        // The message is found under either "message" or "Message".
        assertEquals("from json", CommonUtil.errorMessage(body("{\"message\":\"from json\"}"), "fallback"))
        assertEquals("Pascal", CommonUtil.errorMessage(body("{\"Message\":\"Pascal\"}"), "fallback"))
        // A JSON message that matches a known failure is reduced to the fixed phrase and prefixed
        // with "Status Message: ".
        assertEquals("Status Message: Hostname is not verified",
            CommonUtil.parseFailureResponse("{\"message\":\"Hostname service.example not verified: x\"}"))
        // JSON without a message key is returned unchanged.
        assertEquals("{\"other\":1}", CommonUtil.parseFailureResponse("{\"other\":1}"))
        // An empty body and a null body both fall back to the given default text.
        assertEquals("fallback", CommonUtil.errorMessage(body(""), "fallback"))
        assertEquals("fallback", CommonUtil.errorMessage(null, "fallback"))
        // Plain texts that match a known failure become a fixed phrase, and any other text is
        // returned as it is. A null text becomes "Server Response is empty".
        assertEquals("Unable to resolve host", CommonUtil.parseFailureResponse("Unable to resolve host \"x\": no address"))
        assertEquals("Hostname is not verified", CommonUtil.parseFailureResponse("Hostname service.example not verified"))
        assertEquals("Connection timed out", CommonUtil.parseFailureResponse("connect: Connection timed out"))
        assertEquals("plain words", CommonUtil.parseFailureResponse("plain words"))
        assertEquals("Server Response is empty", CommonUtil.parseFailureResponse(null))
    }
}
