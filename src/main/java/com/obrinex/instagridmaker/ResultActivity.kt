/*
 * Shows an image, passed in by URI, cut into a rows-by-columns grid of tiles, and lets the user
 * save every tile as a PNG file in a folder on external storage. Callers start it through
 * ResultUri, whose extras onCreate reads before decoding the image and filling bitmapImageList,
 * the list that both the grid adapter and the save path use. The menu's download item goes through
 * a storage permission check to downloadAllImages, which writes each tile through downloadImages
 * and getOutputMediaFile. After the first successful save, a delayed runnable shows an
 * interstitial ad, and onDestroy cancels that runnable and releases the ad.
 */
package com.obrinex.instagridmaker

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.obrinex.instagridmaker.Adapter.ResultAdapter

import es.dmoral.toasty.Toasty

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Registers itself as the interstitial listener, but every callback below is empty, so ad events
 * trigger nothing here.
 */
class ResultActivity : AppCompatActivity(), InterstitialAdListener{

    private val TAG = "ResultActivity"
    lateinit var activity: Activity
    private lateinit var rcvResult: RecyclerView
    private var iRows: Int=0
    private var iColomns: Int = 0
    /**
     * Tiles in row-major order, filled once in onCreate and handed by reference to ResultAdapter;
     * a tile's index here becomes the number in its saved file name.
     */
    private val bitmapImageList = ArrayList<Bitmap>()
    private lateinit var progressDialog: Dialog
    lateinit var mAdView: LinearLayout
    private val AD_DELAY = 4000L //4 seconds
    /**
     * Created only on the first successful save and null until then, which is why onDestroy checks
     * it before removing callbacks.
     */
    private var mDelayHandler: Handler? = null
    lateinit var mInterstitialAd: InterstitialAd
    private var bDownloaded:Boolean = false

    private var mStatusBarColor: Int = 0
    private var mToolbarColor: Int = 0
    private var mToolbarWidgetColor: Int = 0
    private var mToolbarCancelDrawable: Int = 0

    /**
     * Posted with AD_DELAY after a save; it checks isFinishing because the activity may be closing
     * when the delay ends, and it shows the ad only if loading has already completed.
     */
    internal val mRunnable: Runnable = Runnable {
        if (!isFinishing) {
            if (mInterstitialAd.isAdLoaded) {
                mInterstitialAd.show()
            } else {
                Log.d("TAG", "The interstitial ad wasn't loaded yet.")
            }
        }
    }

    companion object {
        /**
         * Request code passed to requestPermissions and matched again in
         * onRequestPermissionsResult.
         */
        private var PERMISSION_CODE = 1002
    }

    object ResultUri {
        /**
         * The extra keys "Rows" and "Colomns" must match the ones onCreate reads; uri may be null,
         * which leaves the grid empty.
         */
        fun startWithUri(context: Context, uri: Uri?, iRows: Int, iColomns:Int) {
            val intent = Intent(context, ResultActivity::class.java)
            intent.data = uri
            intent.putExtra("Rows",iRows)
            intent.putExtra("Colomns",iColomns)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        setupAppBar()
        activity = this

        val data = intent.data
        // Missing extras default to 0.
        iRows = intent.getIntExtra("Rows",0)
        iColomns = intent.getIntExtra("Colomns",0)

        // This dialog is passed on to ResultAdapter; it can be cancelled with back.
        progressDialog = Dialog(this@ResultActivity, R.style.progress_dialog)
        progressDialog.setContentView(R.layout.dialog)
        progressDialog.setCancelable(true)
        progressDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val textView:TextView = progressDialog.findViewById(R.id.id_tv_loadingmsg)
        textView.setText("Loading")

        mAdView = findViewById(R.id.adView)
        // The banner is added to the adView container before loading, so it appears in place once
        // an ad arrives.
        val adBannerView = com.facebook.ads.AdView(this@ResultActivity, "YOUR_BANNER_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50)
        mAdView.addView(adBannerView)
        adBannerView.loadAd()

        // Instantiate an InterstitialAd object.
        mInterstitialAd = InterstitialAd(this@ResultActivity, "YOUR_INTERSTITIAL_PLACEMENT_ID")
        // The listener must be set before loadAd so that load callbacks reach this activity.
        mInterstitialAd.setAdListener(this)

        // Load a new interstitial ad
        mInterstitialAd.loadAd()

        // With no image URI or a failed decode, the list stays empty and the grid shows nothing;
        // saving then reports that no images were saved.
        if(data!=null) {
            try {
                // use closes the input stream after decoding, whether or not the decode succeeds.
                val bitmap = contentResolver.openInputStream(data).use { BitmapFactory.decodeStream(it) };
                // Split the prepared Bitmap based on given Rows and Columns
                splitImage(bitmap, iRows, iColomns)
            } catch (e: Exception) {
                // Any failure here, including one from splitImage, is only printed; tiles added
                // before the failure stay in the list.
                e.printStackTrace()
            }
        }
        rcvResult = findViewById(R.id.rcvResult)
        // The grid always shows three columns, whatever column count was passed in.
        val mLayoutManager = GridLayoutManager(getApplicationContext(), 3)
        rcvResult.setLayoutManager(mLayoutManager)
        val adapter = ResultAdapter(activity, bitmapImageList, progressDialog)
        rcvResult.setAdapter(adapter)
    }

    /**
     * Cuts the bitmap into rows × cols equal tiles and appends them to bitmapImageList row by row,
     * left to right; the scaled copy has the source's own width and height.
     */
    fun splitImage(bitmap: Bitmap, rows: Int, cols: Int) {

        /*
         Note: Scale The Bitmap
        * */
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height,
            true
        );

        // Calculate height and width of an each image
        val chunkHeight: Int = bitmap.height / rows
        // Integer division drops any remainder: a 1000-pixel-wide image split into 3 columns gives
        // 333-pixel tiles, so the last pixel column is never included.
        val chunkWidth: Int = bitmap.width / cols
        var yCoord: Int = 0 // y- cordinate from top
        for (row in 0 until rows) {
            var xCoord: Int = 0 // x- cordinate from left
            for (col in 0 until cols) {
                // For a 3 × 3 grid, the tile at row 1, column 2 is appended as index 5.
                bitmapImageList.add(
                    /** create the image*/
                    Bitmap.createBitmap(scaledBitmap, xCoord, yCoord, chunkWidth, chunkHeight)
                )
                xCoord += chunkWidth
            }
            yCoord += chunkHeight
        }
    }


    fun clearAll() {
        val intent = Intent(this@ResultActivity, MainActivity::class.java)
        // Clears the whole task, including this activity, so MainActivity starts fresh with
        // nothing to go back to.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_result, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        if (item.itemId == R.id.menu_download) {
            // Runtime permission checks exist only from Android M onward; on older versions, the
            // install-time grant is assumed and saving proceeds directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    // permission not granted ask for permission
                    val permission = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    requestPermissions(permission, PERMISSION_CODE)
                }
                else downloadAllImages()
            }
            else downloadAllImages()
        }
        else if (item.itemId == android.R.id.home) clearAll()
        // Every item, whether handled above or not, is passed on to the superclass for its return
        // value.
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_CODE -> {
                // Check whether permission is granted or denied
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) downloadAllImages()
                else Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun downloadAllImages() {
        // This flag allows only one successful save per activity instance, so a repeated tap neither
        // writes the files again nor posts a second ad callback.
        if(!bDownloaded) {
            // Every tile is attempted even after one fails, so a partial save can still leave
            // files on disk.
            var saved = bitmapImageList.isNotEmpty()
            for ((index, value) in bitmapImageList.withIndex())
                if (!downloadImages(value, index)) saved = false
            if (!saved) {
                Toasty.normal(this, "Images Not Saved!", ContextCompat.getDrawable(this, R.drawable.ic_alert)).show()
                // Returns before bDownloaded is set, so another tap retries and writes every tile
                // again.
                return
            }
            Toasty.normal(this, "Images Saved!", ContextCompat.getDrawable(this, R.drawable.ic_success)).show()
            val txtDownloadedPhotosLocation = findViewById<TextView>(R.id.txtDownloadedPhotosLocation)
            txtDownloadedPhotosLocation.visibility = View.VISIBLE
            mDelayHandler = Handler()
            // The ad appears four seconds after the success message, unless onDestroy removes the
            // callback first.
            mDelayHandler!!.postDelayed(mRunnable, AD_DELAY)
            bDownloaded = true

        }
        else {
            Toasty.normal(this, "Images Already Saved!", ContextCompat.getDrawable(this, R.drawable.ic_alert)).show()
        }
    }

    private fun setupAppBar() {
        mStatusBarColor = ContextCompat.getColor(this, R.color.mainTheme)
        mToolbarColor = ContextCompat.getColor(this, R.color.mainTheme) //headerColor
        mToolbarWidgetColor = ContextCompat.getColor(this, R.color.appWhite)
        // Holds a drawable resource id, not a color.
        mToolbarCancelDrawable = R.drawable.ic_left_arrow

        setStatusBarColor(mStatusBarColor)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setBackgroundColor(mToolbarColor)
        toolbar.setTitleTextColor(mToolbarWidgetColor)

        val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title_result)
        toolbarTitle.setTextColor(mToolbarWidgetColor)
        toolbarTitle.setText(R.string.app_name)

        // Color the navigation icon inside the AppBar.
        val cancelImageDrawable = ContextCompat.getDrawable(this, mToolbarCancelDrawable)!!.mutate()
        // mutate gives this icon its own state, so the tint does not change other users of the
        // same drawable.
        cancelImageDrawable.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_ATOP)

        toolbar.setNavigationIcon(cancelImageDrawable)
        setSupportActionBar(toolbar)

        // The title is hidden because the custom toolbar_title_result TextView shows the app name
        // instead.
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    private fun setStatusBarColor(statusBarColor: Int) {
        // Window.statusBarColor exists only from Lollipop on, so older versions keep the default
        // status bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        val window = window
        if (window != null) {
            // The status bar color takes effect only while the window draws the system bar
            // backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = statusBarColor
        }
    }

    private fun downloadImages(image: Bitmap, position: Int): Boolean {
        val pictureFile: File? = getOutputMediaFile(position)
        if (pictureFile == null) {
            // A null file means the storage directory could not be created; this tile is skipped
            // and the rest are still saved, but the save is reported as failed.
            Log.d(
                TAG,
                "Error creating media file, check storage permissions: "
            )
            return false
        }
        try {
            val fos = FileOutputStream(pictureFile)
            // PNG is lossless, so the quality value of 90 has no effect; compress returns false if
            // writing fails.
            val written = image.compress(Bitmap.CompressFormat.PNG, 90, fos)
            fos.close()
            // The stream is closed before returning the compress result.
            return written
        } catch (e: FileNotFoundException) {
            Log.d(TAG, "File not found: " + e.message)
        } catch (e: IOException) {
            Log.d(TAG, "Error accessing file: " + e.message)
        }
        // Reached only when opening or writing the file threw.
        return false
    }

    /**
     * Builds the file for one tile in the "Insta Grid Maker" folder at the root of external
     * storage, creating that folder on first use; it returns null only when the folder cannot be
     * created.
     */
    fun getOutputMediaFile(position: Int): File? {

        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        val mediaStorageDir = File(
            Environment.getExternalStorageDirectory()
                .toString() + "/Insta Grid Maker"
        )
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // mkdirs returns false when it cannot create the folder, which downloadImages treats
            // as a failed tile.
            if (!mediaStorageDir.mkdirs()) {
                return null
            }
        }

        // Create a media file name
        val timeStamp = SimpleDateFormat("ddMMyyyyHHmm").format(Date())
        // The timestamp only goes down to the minute, so two saves within the same minute produce
        // identical names, and FileOutputStream then replaces the earlier files.
        val mImageName = "${timeStamp}_Insta Grid Maker_$position.png"
        return File(mediaStorageDir.getPath() + File.separator + mImageName)
    }

    override fun onDestroy() {
        if (mDelayHandler != null)
            // Removes a pending ad runnable so it cannot run after the activity is gone.
            mDelayHandler!!.removeCallbacks(mRunnable)

        // Releases the interstitial before the activity is torn down.
        mInterstitialAd.destroy()
        super.onDestroy()
    }

    /**
     * These listener callbacks are left empty; showing the ad depends only on mRunnable checking
     * isAdLoaded.
     */
    override fun onInterstitialDisplayed(ad: Ad?) {
    }

    override fun onAdLoaded(ad: Ad?) {
    }

    override fun onAdClicked(ad: Ad?) {
    }

    override fun onLoggingImpression(ad: Ad?) {
    }

    override fun onInterstitialDismissed(ad: Ad?) {
    }

    override fun onError(ad: Ad?, adError: AdError?) {
    }
}
