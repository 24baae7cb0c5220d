/*
 * Turns links and contact details into Android intents. prepareIntent dispatches by scheme: sms
 * links go to sendSms, mailto links go to sendEmail, and anything else goes to openUrl's view
 * chooser. It returns null when an sms link has no host or a mailto link lacks a to parameter.
 */
package com.selrodor.live.utils

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.selrodor.live.utils.cue.CUELogger
import kotlin.jvm.JvmStatic

object IntentUtils {

    @JvmStatic
    fun prepareIntent(url: String, chooserMessage: String?): Intent? {
        val uri = Uri.parse(url)
        return when (uri.scheme) {
            "sms" -> {
                // The host is split on '&'. The first part becomes the phone number, and the
                // second, with 'body=' removed, becomes the body. For example, host 555&body=hi
                // gives phone 555 and body hi.
                val hosts = uri.host?.split("&") ?: return null
                CUELogger.d("boom", hosts.toString())

                sendSms(hosts[0], if (hosts.size > 1) hosts[1].replace("body=", "") else null, chooserMessage)
            }
            "mailto" -> {
                val email = uri.getQueryParameter("to") ?: return null
                val subject = uri.getQueryParameter("subject")

                sendEmail(email, subject, chooserMessage)
            }
            else -> {
                openUrl(url, chooserMessage)
            }
        }
    }

    @JvmStatic
    fun openUrl(url: String, chooserMessage: String?): Intent {
        val uri = Uri.parse(url)
        return Intent.createChooser(Intent(Intent.ACTION_VIEW, uri), chooserMessage)
    }

    @JvmStatic
    fun openMap(lat: Double, lng: Double, label: String?, chooserMessage: String?): Intent {
        // Coordinates go in the query, and a non-empty label is URL-encoded inside parentheses.
        val uri = Uri.parse("geo:0,0?q=" + lat + "," + lng + if (!TextUtils.isEmpty(label)) "(" + Uri.encode(label) + ")" else "")
        return Intent(Intent.ACTION_VIEW, uri)
    }

    @JvmStatic
    fun sendEmail(email: String, subject: String?, chooserMessage: String?): Intent {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:$email" + if (subject != null) "?subject=$subject" else "")

        return Intent.createChooser(emailIntent, chooserMessage)
    }

    @JvmStatic
    fun sendSms(phone: String, body: String?, chooserMessage: String?): Intent {
        val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone"))
        smsIntent.putExtra("sms_body", body)
        return Intent.createChooser(smsIntent, chooserMessage)
    }
}
