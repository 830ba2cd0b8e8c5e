/*
 * Plays one video full-screen and loops it, with a close button whose visibility follows the
 * player's controls. newIntent stores the media's video path, and onCreate plays it from a local
 * file when one exists at that path, otherwise from the server. Playback starts on its own once
 * the player is prepared and restarts on completion.
 */
package be.cyvarix.ucm.features.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import be.cyvarix.ucm.AppConstants
import be.cyvarix.ucm.R
import be.cyvarix.ucm.interfaces.Media
import com.devbrackets.android.exomedia.listener.VideoControlsVisibilityListener
import com.devbrackets.android.exomedia.ui.widget.VideoView
import java.io.File

class VideoActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_MEDIA_PATH = "extra_path"
        private const val EXTRA_MEDIA_TYPE = "extra_type"

        @JvmStatic
        fun newIntent(context: Context, media: Media): Intent {
            val intent = Intent(context, VideoActivity::class.java)
            intent.putExtra(EXTRA_MEDIA_PATH, media.mediaVideo)
            intent.putExtra(EXTRA_MEDIA_TYPE, media.mediaType)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            getWindow().statusBarColor = ContextCompat.getColor(this, android.R.color.black);
        }
        setContentView(R.layout.activity_video)
        getSupportActionBar()?.hide()
        val mediaPath = intent.getStringExtra(EXTRA_MEDIA_PATH)
        // Starts playback as soon as the source is prepared, so no play tap is needed.
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener {
            findViewById<VideoView>(R.id.videoView).start()
        }

        // Restarting on completion makes the video loop until the activity is closed.
        findViewById<VideoView>(R.id.videoView).setOnCompletionListener {
            findViewById<VideoView>(R.id.videoView).restart()

        }
        // When there are no controls, no listener is set and this code never hides the cross;
        // INVISIBLE keeps the cross's space in the layout while it is hidden.
        findViewById<VideoView>(R.id.videoView).getVideoControls()?.setVisibilityListener (object :
            VideoControlsVisibilityListener {
            override fun onControlsShown() {
                findViewById<ImageView>(R.id.cross).visibility = View.VISIBLE

            }

            override fun onControlsHidden() {
                findViewById<ImageView>(R.id.cross).visibility = View.INVISIBLE

            }
        })
        mediaPath?.let {
            // A path naming an existing file plays from disk; any other is treated as relative to
            // AppConstants.SERVER_URL, so "/v/a.mp4" plays from SERVER_URL + "/v/a.mp4".
            if(File(it).exists()) {
                findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.fromFile(File(it)))
            } else {
                findViewById<VideoView>(R.id.videoView).setVideoPath(AppConstants.SERVER_URL+it)
            }
        }
        findViewById<ImageView>(R.id.cross).setOnClickListener { _ ->
            finish()
        }

    }


}
