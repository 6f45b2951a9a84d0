/* The start: does the host's part under Robolectric (see the README). */
package kennel

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.lanlatec.employee.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() = KennelPortal(listOf(KennelPortal.Owner("o1", "Dana Reyes", "+1 555 010 4821"))).use { portal ->
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("lanlatec", 0).edit().putString("base_url", portal.base).commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Class.forName(launch.component!!.className).asSubclass(AppCompatActivity::class.java)
        val activity = Robolectric.buildActivity(screen, Intent(launch)).setup().get()

        val web = activity.findViewById<WebView>(R.id.web)
        CookieManager.getInstance().setCookie(portal.base, portal.signIn("kim"))
        // Robolectric's WebView loads no page and calls neither client, unlike a device WebView,
        // which reports progress and page finished itself; here both are called by hand.
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
        println("${activity.javaClass.simpleName}: \"${activity.supportActionBar?.title}\" at ${shadowOf(web).lastLoadedUrl}")

        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/main-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.finish()
    }
}
