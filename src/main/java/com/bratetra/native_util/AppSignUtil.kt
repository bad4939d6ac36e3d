/*
 * Computes an MD5 fingerprint of the app's signing certificate and maps it to an app id. getAppId
 * calls getAppSign, which reads the certificate through getAppX509Certificate, hashes its encoded
 * bytes, turns them into lowercase hex with byte2HexFormatted and passes the result on only when
 * it equals one of two fixed values.
 */
package com.bratetra.native_util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Log
import android.widget.Toast
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class AppSignUtil private constructor() {




    companion object {
            fun getAppSign(context: Context): String? {
        val cert = getAppX509Certificate(context)
        var messageDigest: MessageDigest? = null
        try {
            messageDigest = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // If encoding fails, this zero-length array yields a hex string that matches neither
        // value, so null is returned.
        var publicKey = ByteArray(0)
        try {
            publicKey = messageDigest!!.digest(cert!!.encoded)
        } catch (e: CertificateEncodingException) {
            e.printStackTrace()
        }
        val appCode = byte2HexFormatted(publicKey, false)
        if ("7fdd8ecfe6b3c023014612eecad050c0" == appCode || "d91b5f95ab816ce2560eb336f4d1596d" == appCode) {
            return appCode
        }
        return null
    }
    
    /**
     * Parses only index 0 of the GET_SIGNATURES array as an X.509 certificate, so any further
     * signers are ignored, and a CertificateException gives null.
     */
    private  fun getAppX509Certificate(context: Context): X509Certificate? {
        val pm = context.packageManager
        var pi: PackageInfo? = null
        try {
            pi = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        val packageInfo: PackageInfo = pi!!
        val signing: Signature? = if(packageInfo.signatures != null ) packageInfo.signatures!![0] else null
        var x509Cert: X509Certificate? = null
        try {
            val certFactory = CertificateFactory.getInstance("X.509")
            x509Cert = certFactory.generateCertificate(ByteArrayInputStream(signing?.toByteArray())) as X509Certificate
        } catch (e: CertificateException) {
            e.printStackTrace()
        }
        return x509Cert
    }
    
    /**
     * Integer.toHexString sign-extends negative bytes, e.g. -1 gives ffffffff, so only the last
     * two characters are kept, while 10 gives a and is padded to 0a; with addColon, [10, -1]
     * becomes 0a:ff, with no colon after the last byte.
     */
    private fun byte2HexFormatted(arr: ByteArray, addColon: Boolean): String {
        val str = StringBuilder(arr.size * 2)
        for ((index, element) in arr.withIndex()) {
            var h = Integer.toHexString(element.toInt())
            var l = h.length
            if (l == 1) h = "0$h"
            if (l > 2) h = h.substring(l - 2, l)
            str.append(h.toString())
            if (index < arr.size - 1 && addColon) {
                str.append(':')
            }
        }
        return str.toString()
    }

    /**
     * Any other result, including null, logs, shows a short Toast on the activity and returns an
     * empty string, which callers have to handle.
     */
    fun getAppId(activity: Activity): String {
        val sign = getAppSign(activity)
        if ("7fdd8ecfe6b3c023014612eecad050c0" == sign) {
            Log.d("MyAPP", "【当前为测试签名版本】【sign】【app_id】YOUR_TEST_APP_ID")
            return "YOUR_TEST_APP_ID"
        } else if ("d91b5f95ab816ce2560eb336f4d1596d" == sign) {
            Log.d("MyAPP", "【当前为英国签名版本】【sign】【app_id】YOUR_UK_APP_ID_ALT")
            return "YOUR_UK_APP_ID"
        } else {
            Log.d("MyAPP", "【当前为非法签名版本】【sign】")
            Toast.makeText(activity, "read sign error!", Toast.LENGTH_SHORT).show()
            return ""
        }
    }
        
    }
    
}
