/*
 * Reads the "url" extra, fills the screen with a VideoView that has playback controls, and starts
 * playing that address; a missing extra becomes the literal text "null".
 */
package com.bradevel

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

class Player : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val url = "${intent.getStringExtra("url")}"
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setMediaController(MediaController(this))
        videoView.setVideoURI(Uri.parse(url))
        videoView.start()
    }
}
