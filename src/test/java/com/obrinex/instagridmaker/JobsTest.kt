/*
 * Robolectric tests that drive the app through its screens and check what each step leaves behind:
 * started intents, toasts, dialogs, permission requests and files on disk. picture() writes an
 * image whose tile colours are known in advance. result() opens ResultActivity the way
 * MainActivity does, with 2 rows and 3 columns, and tiles() reads the grid's laid-out children.
 * Toasts, the permission state and the external folder are shared across the run, so saveAll
 * clears its folder before it counts files.
 */
package com.obrinex.instagridmaker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class JobsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Listed in reading order, so the grid test expects tile i to show colours[i].
     */
    private val colours = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA)

    /** A 60 x 40 picture of six 20 x 20 squares, each its own colour, in reading order. */
    private fun picture(): Uri {
        val bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)
        for (i in colours.indices) for (x in 0 until 20) for (y in 0 until 20)
            // For i = 4, the column is 4 % 3 = 1 and the row is 4 / 3 = 1, so that square fills x
            // 20..39 and y 20..39.
            bitmap.setPixel(i % 3 * 20 + x, i / 3 * 20 + y, colours[i])
        val file = File.createTempFile("picture", ".png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** ResultActivity as the app opens it, on the picture cut in 2 rows and 3 columns. */
    private fun result(): ResultActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ResultActivity.ResultUri.startWithUri(main, picture(), 2, 3)
        val activity = Robolectric.buildActivity(ResultActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Runs whatever setup posted to the main looper, so the grid's children are in place
        // before tiles() reads them.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun tiles(activity: Activity): List<View> {
        val grid = activity.findViewById<RecyclerView>(R.id.rcvResult)
        return (0 until grid.childCount).map { grid.getChildAt(it) }
    }

    /**
     * Toasts made through the Toasty replacement carry their text in a custom TextView, so the
     * text is read from that view rather than from getTextOfLatestToast.
     */
    private fun toastText() = (ShadowToast.getLatestToast().view as TextView).text.toString()

    @Test
    fun start() {
        // Resolving the launcher entry from the manifest, instead of naming MainActivity, also
        // checks which activity the launcher opens.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        assertEquals(ContextCompat.getColor(app, R.color.mainTheme), main.window.statusBarColor)
        val button = main.findViewById<Button>(R.id.btnSelectImage)

        // Only rows are filled in, so columns parse to 0: a toast appears and no picker starts.
        main.findViewById<EditText>(R.id.edtRows).setText("2")
        button.performClick()
        assertEquals("Enter rows and columns", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivityForResult)

        main.findViewById<EditText>(R.id.edtColomns).setText("3")
        button.performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        val uri = picture()
        // Returning RESULT_OK with the Uri as data makes the GetContent callback receive that Uri.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, opened.component!!.className)
        assertEquals(uri, opened.data)
        assertEquals(2, opened.getIntExtra("Rows", 0))
        // The extra keys are read exactly as spelled, "Rows" and "Colomns".
        assertEquals(3, opened.getIntExtra("Colomns", 0))
    }

    @Test
    fun grid() {
        val activity = result()
        val tiles = tiles(activity)
        // 2 rows times 3 columns gives 6 tiles.
        assertEquals(6, tiles.size)
        for ((i, tile) in tiles.withIndex()) {
            val bitmap = (tile.findViewById<ImageView>(R.id.imgResult).drawable as BitmapDrawable).bitmap
            // 60 / 3 = 20 wide and 40 / 2 = 20 tall.
            assertEquals(20, bitmap.width)
            assertEquals(20, bitmap.height)
            // The centre pixel is sampled so no neighbouring square's colour can bleed in.
            assertEquals(colours[i], bitmap.getPixel(10, 10))
            // Labels count down: the first tile shows 6 and the last shows 1.
            assertEquals((6 - i).toString(), tile.findViewById<TextView>(R.id.textNumber).text.toString())
        }
        // Tiles 0 to 2 share the first row, and tile 3 starts the second.
        assertEquals(tiles[0].top, tiles[2].top)
        assertTrue(tiles[3].top > tiles[0].top)
        assertEquals(activity.getString(R.string.app_name), activity.findViewById<TextView>(R.id.toolbar_title_result).text.toString())
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar).navigationIcon != null)
        // The banner is the ad container's first child; here it is the empty AdView from the ad
        // stub.
        assertTrue(activity.findViewById<LinearLayout>(R.id.adView).getChildAt(0) is com.facebook.ads.AdView)
    }

    @Test
    fun shareTile() {
        val activity = result()
        val tile = tiles(activity)[1]
        tile.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The loading dialog was created and already closed by the time the click returned.
        assertEquals("Loading", dialog.findViewById<TextView>(R.id.id_tv_loadingmsg).text.toString())
        assertTrue(!dialog.isShowing)
        // With no Instagram package installed, the tile is offered through a chooser.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share Image", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertEquals(ContextCompat.getColor(app, R.color.mainThemeTransparent),
            tile.findViewById<CardView>(R.id.cardViewBg).cardBackgroundColor.defaultColor)

        // Once a package with Instagram's name is installed, the next tap sends to it directly,
        // without a chooser.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.instagram.android" })
        tile.performClick()
        val direct = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, direct.action)
        assertEquals("com.instagram.android", direct.`package`)

        // The third tap makes gallery entry 3; when its write fails nothing is shared and the dialog closes.
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3")) { throw IOException() }
        tile.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun saveAll() {
        val folder = File(Environment.getExternalStorageDirectory(), "Insta Grid Maker")
        folder.deleteRecursively()
        val activity = result()
        // The storage permission has not been granted yet, so the download item asks for it first.
        shadowOf(activity).clickMenuItem(R.id.menu_download)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0])
        // Calling the result handler directly stands in for the user granting the request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // One file per tile.
        assertEquals(6, folder.listFiles()!!.size)
        assertEquals("Images Saved!", toastText())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.txtDownloadedPhotosLocation).visibility)
        // The interstitial is asked for 4 s after saving, the one task left on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // The 3900..4000 window allows for time spent between scheduling the task and this check.
        assertTrue(shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis() in 3900..4000)

        // The files are deleted, yet the second download writes nothing, so the activity goes by
        // its own record of having saved rather than by what is in the folder.
        folder.listFiles()!!.forEach { it.delete() }
        // Granted up front so the second tap skips the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(activity).clickMenuItem(R.id.menu_download)
        assertEquals("Images Already Saved!", toastText())
        assertEquals(0, folder.listFiles()!!.size)

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A fresh ResultActivity has saved nothing, so it asks again, and a denial only shows a
        // toast.
        val other = result()
        shadowOf(other).clickMenuItem(R.id.menu_download)
        val request = shadowOf(other).lastRequestedPermission
        other.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun back() {
        val activity = result()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Clearing the task means ResultActivity is not left on the back stack beneath
        // MainActivity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
    }
}
