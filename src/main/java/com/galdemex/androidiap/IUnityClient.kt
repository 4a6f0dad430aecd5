/*
 * Declares buy, product fetching and event logging for an implementing client.
 */
package com.galdemex.androidiap

interface IUnityClient {
    fun buy(pid: String)
    fun fetchProducts(): String
    fun logEvent(msg: String)
}
