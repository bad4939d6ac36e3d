/*
 * Collects device facts: system properties, brand and model, screen size, IMEIs, a serial number,
 * a ROM version string and the current network type. Most lookups branch on the checks isivertu,
 * isF3, isYunKe and isAyxta, reading identifiers from device-specific content providers on
 * matching devices and falling back to TelephonyManager or system properties elsewhere. getRom
 * relies on getProperty, and getNetworkTypeCompat hands cellular links to getMobileNetworkType.
 * All members sit in the companion object and keep no state between calls, and getImei and getSn
 * catch Throwables and return whatever was gathered before the failure.
 */
package com.bratetra.native_util

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics

class DevicesUtil {


    companion object {


        /**
         * Calls the hidden android.os.SystemProperties.get(key, default) by reflection; if the
         * class or method cannot be reached or invoke throws, defaultValue is returned, and
         * non-Exception Throwables are swallowed without a trace.
         */
        fun getProperty(key: String, defaultValue: String): String {
            try { //单独捕获异常 如果报错就返回defaultValue
                val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java, String::class.java)
            //返回当前系统属性值 参1代表属性 参2代表默认值
            return get.invoke(c, key, defaultValue) as String
            } catch (e: Exception) {
                e.printStackTrace()
            } catch (t: Throwable) {
            }
            return defaultValue
        }
    
        fun isAndroid9OrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        }
    
        /**
         * Joins BRAND and MODEL with an ampersand, e.g. brand X and model Y give X&Y.
         */
        fun getDeviceModel(): String {
        val deviceModel = Build.MODEL
        val brand = Build.BRAND
        return "${brand}&${deviceModel}"
        }
    
        fun getDeviceHeightAndWidth(activity: Activity): String {
        val dm = DisplayMetrics()
        val defaultDisplay = activity.windowManager.defaultDisplay
        defaultDisplay.getMetrics(dm)
        return "${dm.widthPixels}x${dm.heightPixels}"
        }
    
        /**
         * Case-insensitive substring test on BRAND; the elvis operator guards a null BRAND.
         */
        fun isivertu(): Boolean {
        return ((android.os.Build.BRAND ?: "").contains("vertu", ignoreCase = true))
        }
    
        fun isF3(): Boolean {
        // Case-sensitive substring test on MODEL, so it can be true even when the BRAND test is
        // false.
        return android.os.Build.MODEL.contains("VERTU Ayxta Fold 3")
        }
    
        fun isYunKe(): Boolean {
        return android.os.Build.MODEL == "M2010J19SC" || android.os.Build.MODEL == "M2007J22C" || android.os.Build.MODEL == "Redmi Note 8 Pro"
        }
    
        /**
         * The first matching branch wins, so a device passing isivertu or isF3 never reaches the
         * isYunKe or TelephonyManager paths. The return type is nullable, but the list itself is
         * always returned, empty when nothing was found.
         */
        fun getImei(activity: Activity): ArrayList<String>? {
        //获取多个SIM 的IMEI
        val imeiList: ArrayList<String> = arrayListOf()
        try {
            if (isivertu() || isF3()) {
                var cursor : Cursor? =  null
                try {
                // Rows are keyed by a type column and only rows typed imei contribute their value
                // column, so one query can yield several IMEIs.
                cursor = activity.contentResolver.query(
                        Uri.parse("content://com.vertu.vpush.metadata/device_id"),
                        null,
                        null,
                        null,
                        null
                )
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                    val type = cursor.getString(cursor.getColumnIndex("type"))
                    if (type == "imei") {
                        val value = cursor.getString(cursor.getColumnIndex("value"))
                        imeiList.add(value)
                    }
                    }
                }
                } catch (e: Exception) {
                e.printStackTrace()
                } finally {
                cursor?.close()
                }
                // The fallback provider is queried only when the first gave nothing; an exception
                // here is not caught locally and goes to the outer catch, which still returns the
                // list.
                if(imeiList.isEmpty()){
                cursor = activity.contentResolver.query(
                    Uri.parse("content://com.vertu.findmyvertu.metadata/device_id"),
                    null,
                    null,
                    null,
                    null
                )
                try {
                    while (cursor != null && cursor.moveToNext()) {
                        // This provider keeps the IMEI in its own imei column, one per row.
                        val imei = cursor.getString(cursor.getColumnIndex("imei"))
                        imeiList.add(imei)
                    }
                } finally {
                    cursor?.close()
                }
                }
            } else if (isYunKe()) {
                val cursor = activity.contentResolver.query(
                        Uri.parse("content://com.android.dialer.deviceInfo/deviceInfo"),
                        null,
                        null,
                        null,
                        null
                ) // 列：imei1、imei2
                try {
                    while (cursor != null && cursor.moveToNext()) {
                        // Each row adds imei2 before imei1, so the list order is slot 2, then slot
                        // 1.
                        val imei2 = cursor.getString(cursor.getColumnIndex("imei2"))
                        imeiList.add(imei2)
                        val imei1 = cursor.getString(cursor.getColumnIndex("imei1"))
                        imeiList.add(imei1)
                    }
                } finally {
                    cursor?.close()
                }
            } else {
                val telephonyManager =
                    activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // One getImei call per reported slot, skipping nulls; if a call throws, the outer
                // catch ends the loop and the slots read so far are returned.
                val simSlotCount = telephonyManager.getPhoneCount()
                for (slotId in 0 until simSlotCount) {
                    val deviceId = telephonyManager.getImei(slotId)
                    deviceId?.let { imeiList.add(deviceId) }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return imeiList
        }
    
        fun isAyxta(): Boolean {
        return android.os.Build.MODEL.contains("Ayxta")
        }
    
        /**
         * Both providers are read in turn and the second overwrites anything the first found, so
         * the fallback provider wins whenever it has a row, and a null there resets sn to empty.
         * On devices passing only isAyxta the value comes from a system setting and may be null;
         * all other devices get the initial empty string.
         */
        fun getSn(activity: Activity): String? {
        var sn = ""
        try {
            if (isivertu() || isF3()) {
                var cursor = activity.contentResolver.query(
                        Uri.parse("content://com.vertu.vpush.metadata/device_id"),
                        null,
                        null,
                        null,
                        null
                )
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                        val type = cursor.getString(cursor.getColumnIndex("type"))
                        // Within the first provider, the last row typed sn wins.
                        if (type.equals("sn")) {
                            sn = cursor.getString(cursor.getColumnIndex("value"))
                        }
                        }
                    } finally {
                        cursor.close()
                    }
                }
                cursor = activity.contentResolver.query(
                            Uri.parse("content://com.vertu.findmyvertu.metadata/device_id"),
                            null,
                            null,
                            null,
                            null
                )
                try {
                    while (cursor != null && cursor.moveToNext()) {
                                sn = cursor.getString(cursor.getColumnIndex("sn"))?:""
                    }
                } finally {
                    cursor?.close()
                }
            } else if (isAyxta()) {
                return Settings.System.getString(activity.contentResolver, "device_sn_vertu")
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return sn
        }
    
        /**
         * Uses ro.build.display.id when the BRAND test passes or on Android 9 and later, otherwise
         * ro.software.version, with 00 when a property is missing. The isF3 branch is reached only
         * on a device that fails the BRAND test and runs below Android 9.
         */
        fun getRom(activity: Activity): String? {
        return when {
            (isivertu()) -> {
                getProperty("ro.build.display.id","00")
            }
            (isAndroid9OrLater()) -> {
                getProperty("ro.build.display.id","00")
            }
            else -> {
                if (isF3()) {
                    // run binds the display id as this, so the block can rewrite it using the
                    // oversea flag read from the provider.
                    return getProperty("ro.build.display.id","00").run {
                        val cursor = activity.contentResolver.query(
                                Uri.parse("content://com.vertu.findmyvertu.metadata/oversea_flag"),
                                null,
                                null,
                                null,
                                null
                        )
                        var f3OverseaFlag = ""
                        // A flag that cannot be read counts as unset.
                        try {
                            while (cursor != null && cursor.moveToNext()) {
                                f3OverseaFlag =
                                    cursor.getString(
                                        cursor.getColumnIndex("oversea_flag")
                                    )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            cursor?.close()
                        }
                        // When the flag is 1, the last dot-separated segment is replaced with 01,
                        // e.g. 1.2.07 becomes 1.2.01; replace swaps every occurrence of that
                        // segment text, so 07.07 would become 01.01.
                        if (f3OverseaFlag == "1") {
                            val splitTmp = this.split(".")
                            if (!splitTmp.isNullOrEmpty()) {
                                val lastVerNo = splitTmp[splitTmp.size - 1]
                                return this.replace(lastVerNo, "01")
                            }
                        }
                        return this
                    }
                }
                // Reached by any device that fails the BRAND test, runs below Android 9 and fails
                // isF3.
                getProperty("ro.software.version","00")
                            }
                        }
                    }
    
        /**
         * Transports are checked in the order Wi-Fi, cellular, Ethernet, Bluetooth, so a network
         * with several transports reports the first match. NONE covers both a missing active
         * network and missing capabilities, and the calls need the ACCESS_NETWORK_STATE
         * permission.
         */
        fun getNetworkTypeCompat(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    
            val network: Network? = cm.activeNetwork
            if (network == null) {
                // 无网络
                return "NONE"
            }
            val caps: NetworkCapabilities? = cm.getNetworkCapabilities(network)
            if (caps == null) {
                return "NONE"
            }
            return when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> getMobileNetworkType(context)
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "BLUETOOTH"
                else -> "OTHER"
            }
        }
    
        /** 获取移动网络类型 */
        @Suppress("DEPRECATION")
        private fun getMobileNetworkType(context: Context): String {
        // Any type not listed, such as NETWORK_TYPE_UNKNOWN, falls to MOBILE, so a cellular link
        // always gets a label.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    
            return when (tm.networkType) {
                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_EHRPD -> "3G"
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
                else -> "MOBILE"
            }
        }


    }

}
