package com.zalsalor.jwquiz.utilities

import com.squareup.okhttp.Callback
import com.squareup.okhttp.HttpUrl
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Protocol
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import com.squareup.okhttp.Response

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * Constructing an instance sends the request at once; there is no separate start call, and the
 * result arrives only through the listener.
 */
class CustomRequest2(
    url: String,
    private var params: JSONObject?,
    var listener: CustomRequest2Listener
) {

    init {
        // A null params still sends a POST, with an empty JSON object "{}" as the body.
        if (params == null) params = JSONObject()

        //create client
        val client = OkHttpClient()
        //set protocol to 1.1
        client.protocols = listOf(Protocol.HTTP_1_1)
        //parse url into a builder
        val httpBuilder = HttpUrl.parse(url).newBuilder()
        //send params as json body
        val requestBody = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            params!!.toString()
        )
        //build url string to pass to request
        val urlString = httpBuilder.build().toString()
        //build request
        val request = Request.Builder().url(urlString).post(requestBody).build()
        //run call asynchronously
        client.newCall(request).enqueue(object:
            Callback {
            // This runs on the OkHttp worker thread; the listener call is posted to the main
            // thread, as every other listener call here, since the listeners update views.
            override fun onFailure(request: Request, e: IOException) {
                //print problem
                e.printStackTrace()
                //return error to listener
                GlobalScope.launch(Dispatchers.Main){
                    listener.onError(e)
                }
            }

            // The body is read and parsed on the worker thread; only the listener call is posted
            // to the main thread.
            @Throws(IOException::class)
            override fun onResponse(response: Response) {
                //check if response is successful
                if (response.isSuccessful) {
                    //get response and change into JSONObject
                    try {
                        //change response to jsonobject
                        val jsonObject = JSONObject(response.body()!!.string())
                        //send response to listener
                        GlobalScope.launch(Dispatchers.Main){
                            // GlobalScope is not tied to any screen, so this still fires after the
                            // caller is gone.
                            listener.onResponse(jsonObject)
                        }
                    } catch (e: JSONException) {
                        //print stack trace
                        e.printStackTrace()
                        //send error to listener
                        GlobalScope.launch(Dispatchers.Main){
                            listener.onError(e)
                        }
                    }

                    //response was not successful
                } else {
                    // the unread body is closed, so the connection goes back to the pool
                    response.body()?.close()
                    //send error to listener
                    GlobalScope.launch(Dispatchers.Main){
                        // A non-2xx status gives a bare IOException with no status code or
                        // message.
                        listener.onError(IOException())
                    }
                }
            }
        })
    }
}
