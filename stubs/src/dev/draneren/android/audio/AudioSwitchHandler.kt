/*
 * Stand-in for the media client library's audio handler, written from the SDK's callers. It hands
 * on to the real AudioSwitch of com.twilio:audioswitch, which lists the devices Android reports,
 * and passes its changes on to every registered listener.
 */
package dev.draneren.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import java.util.concurrent.CopyOnWriteArrayList

class AudioSwitchHandler(context: Context) {
    private val listeners = CopyOnWriteArrayList<(List<AudioDevice>, AudioDevice?) -> Unit>()
    private val audioSwitch = AudioSwitch(context).apply {
        start { devices, selected -> listeners.forEach { it(devices, selected) } }
    }

    val availableAudioDevices: List<AudioDevice> get() = audioSwitch.availableAudioDevices
    val selectedAudioDevice: AudioDevice? get() = audioSwitch.selectedAudioDevice

    fun selectDevice(device: AudioDevice?) = audioSwitch.selectDevice(device)

    fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners += listener
    }

    fun unregisterAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners -= listener
    }

    fun stop() = audioSwitch.stop()
}
