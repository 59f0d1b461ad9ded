/*
 * Builds a multipart/form-data body in memory and passes the raw NetworkResponse, unparsed, to the
 * listener. Subclasses supply the file parts by overriding getByteData, and the text parts come
 * from Volley's getParams. getBody writes the text parts first, then the file parts, then the
 * closing boundary.
 */
package com.gartavia.rnd_and.commons.http

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream

/**
 * Volley request whose body is multipart/form-data: a text part for each of getParams() and a file
 * part for each of getByteData(). The raw response is handed to the listener.
 */
open class VolleyFileUploadRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {
    /**
     * Set once when the request is built, so the header from getBodyContentType and the delimiters
     * written by getBody always match.
     */
    private val boundary = "rnd-" + System.currentTimeMillis()

    open fun getByteData(): MutableMap<String, FileDataPart>? = null

    override fun getBodyContentType() = "multipart/form-data; boundary=$boundary"

    override fun getBody(): ByteArray {
        val body = ByteArrayOutputStream()
        fun write(text: String) = body.write(text.toByteArray(Charsets.UTF_8))
        // params is Volley's getParams(), and when it is null no text parts are written. Each part
        // is a boundary line, a Content-Disposition header, a blank line and the value.
        params?.forEach { (name, value) ->
            write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
        }
        getByteData()?.forEach { (name, file) ->
            write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"${file.fileName}\"\r\n")
            write("Content-Type: ${file.type}\r\n\r\n")
            body.write(file.data)
            write("\r\n")
        }
        // The trailing -- marks the last boundary. With no params and no files, the body is this
        // line alone.
        write("--$boundary--\r\n")
        return body.toByteArray()
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> =
        Response.success(response, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: NetworkResponse) = listener.onResponse(response)
}
