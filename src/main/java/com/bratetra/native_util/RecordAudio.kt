/*
 * Records microphone audio into a new AAC file in MPEG-4 format in the activity's cache directory
 * and reports back through a Flutter method-channel result. start and stop share one recorder and
 * the current output file, both held in the companion object, so stop only works after start has
 * succeeded. stop finishes the recording, reads the file's duration and replies with a JSON string
 * holding the length and path, or null on any failure.
 */
package com.bratetra.native_util

import android.app.Activity
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID
import org.json.JSONObject

class RecordAudio {
    companion object {
        private var recorderFile: File? = null
        private var mediaRecorder: MediaRecorder? = null

        fun start(activity: Activity, result: MethodChannel.Result) {
            // Each start gets a new random file name, so earlier recordings keep their contents.
            recorderFile = File(activity.cacheDir, "${UUID.randomUUID()}.m4a")
            if (mediaRecorder == null) {
                mediaRecorder = MediaRecorder()
            }
            try {
                // Reset returns a reused recorder to its initial state; MediaRecorder then needs
                // the source, the output format and the encoder set in that order.
                mediaRecorder?.reset()
                mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
                mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // The stream is 128 kbps at 44.1 kHz.
                mediaRecorder?.setAudioEncodingBitRate(128000)
                mediaRecorder?.setAudioSamplingRate(44100)
                mediaRecorder?.setOutputFile(recorderFile?.absolutePath)

                mediaRecorder?.prepare()
                mediaRecorder?.start()
                result.success(true)
            } catch (e: Exception) {
                e.printStackTrace()
                // Clearing the file makes a later stop fail its non-null assertion, so the caller
                // receives null.
                recorderFile = null
                result.success(false)
            }
        }

        fun stop(activity: Activity, result: MethodChannel.Result) {
            try {
                mediaRecorder?.stop()

                // Let's extract the duration of audio.
                val retriever = MediaMetadataRetriever()
                // The duration is the metadata string in milliseconds, or null if absent; finally
                // releases the retriever even if setDataSource throws.
                val duration = try {
                    retriever.setDataSource(activity, Uri.fromFile(recorderFile!!))
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                } finally {
                    retriever.release()
                }
                val json = JSONObject()
                json.put("length", duration)
                json.put("path", recorderFile?.absolutePath)
                result.success(json.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                // Null reports failure, unlike the JSON string returned on success.
                result.success(null)
            }
        }
    }
}
