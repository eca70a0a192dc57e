/*
 * Lazy message supplier whose fixed text reports that device registration is being triggered.
 */
package com.ixletor.vstb7.platform.internal

internal object TriggerRegisterDeviceMessage : () -> String {
    override fun invoke(): String = "trigger register_device"
}
