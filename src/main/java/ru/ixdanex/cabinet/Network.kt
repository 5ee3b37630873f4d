package ru.ixdanex.cabinet

import android.content.Context
import android.net.ConnectivityManager

/**
 * True when the active network is connected.
 */
fun isNetworkAvailable(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return cm.activeNetworkInfo?.isConnected == true
}
