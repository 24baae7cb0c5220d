/*
 * A minimal torch contract: torchOn and torchOff switch the camera's light.
 */
package com.selrodor.live.camera

/**
 * Switches the camera's torch.
 */
internal interface FlashLight {
  fun torchOn()
  fun torchOff()
}
