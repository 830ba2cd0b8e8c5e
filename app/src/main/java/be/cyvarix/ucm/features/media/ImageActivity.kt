/*
 * Shows one media item full-screen in a zoomable view, with a close button. Callers build the
 * launch intent with newIntent, and onCreate reads the path extra back, showing a fixed PDF icon
 * for paths ending in ".pdf" and loading any other path as an image.
 */
package be.cyvarix.ucm.features.media

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.loadUrl
import be.cyvarix.ucm.interfaces.Media
import com.jsibbold.zoomage.ZoomageView

class ImageActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_MEDIA_PATH = "extra_path"
        private const val EXTRA_MEDIA_TYPE = "extra_type"
        @JvmStatic
        fun newIntent(context: Context, media: Media): Intent {
            val intent = Intent(context, ImageActivity::class.java)
            intent.putExtra(EXTRA_MEDIA_PATH, media.media)
            intent.putExtra(EXTRA_MEDIA_TYPE, media.mediaType)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            getWindow().statusBarColor = ContextCompat.getColor(this, android.R.color.black);
        }
        setContentView(R.layout.activity_image)
        getSupportActionBar()?.hide();
        findViewById<ImageView>(R.id.cross).setOnClickListener { _ ->
            supportFinishAfterTransition()
        }
        val mediaPath = intent.getStringExtra(EXTRA_MEDIA_PATH)
        mediaPath?.let {
            // lastIndexOf gives -1 when there is no dot, and coerceAtLeast(0) turns that into the
            // whole string: "a/b.pdf" gives ".pdf", "photo" gives "photo".
            val extension = it.substring(it.lastIndexOf(".").coerceAtLeast(0))
            // The match is case-sensitive, so ".PDF" goes to loadUrl.
            if(extension==".pdf") {
                findViewById<ZoomageView>(R.id.imageView).setImageResource(R.drawable.ic_pdf)
            } else {
                findViewById<ZoomageView>(R.id.imageView).loadUrl(it)
            }
        }


    }



}
