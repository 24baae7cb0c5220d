package com.selrodor.live.extension

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selrodor.live.CUEDispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs [block] off the main thread for as long as the view model lives.
 */
fun ViewModel.launchOnBackground(block: suspend () -> Unit): Job =
    viewModelScope.launch(CUEDispatchers.io) { block() }
