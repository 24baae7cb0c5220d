/*
 * Fills two text views from the SDK constants once the view exists, and reports itself shown under
 * nav_info every time it starts.
 */
package com.selrodor.live.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selrodor.live.CUESdkInfo
import com.selrodor.live.R

/**
 * The app's information: the SDK version and the Android levels it supports.
 */
class CUEInfoFragment : CUEDataFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.cue_fragment_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both strings are format resources: the version name and code fill the first, and the
        // minimum and target SDK levels fill the second, in that argument order.
        view.findViewById<TextView>(R.id.cue_info_version).text =
            getString(R.string.cue_info_version, CUESdkInfo.VERSION_NAME, CUESdkInfo.VERSION_CODE)
        view.findViewById<TextView>(R.id.cue_info_sdk).text =
            getString(R.string.cue_info_sdk, CUESdkInfo.MIN_SDK_VERSION, CUESdkInfo.TARGET_SDK_VERSION)
    }

    override fun onStart() {
        super.onStart()
        notifyFragmentShown(R.id.nav_info)
    }

    override fun getTitle(): Int = R.string.fragment_title_info

    /**
     * newInstance is JvmStatic so Java callers can call it on the class, as they do with the Java
     * fragments.
     */
    companion object {
        @JvmStatic
        fun newInstance(): CUEInfoFragment = CUEInfoFragment()
    }
}
