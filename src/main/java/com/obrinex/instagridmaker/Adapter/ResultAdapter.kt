/*
 * Shows a list of bitmaps in a RecyclerView, numbered in descending order, and shares an image
 * when it is tapped. On a tap, the bitmap is stored and read back through CacheStore under the key
 * "image". It is then inserted into the device's MediaStore, and the resulting content Uri is sent
 * with ACTION_SEND. The share goes straight to Instagram when that package is installed, or
 * through a chooser otherwise. The supplied dialog is shown while the click handler runs, and the
 * tapped card is tinted afterwards.
 */
package com.obrinex.instagridmaker.Adapter

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obrinex.instagridmaker.R
import com.obrinex.instagridmaker.Utils.CacheStore

import java.io.ByteArrayOutputStream

class ResultAdapter(val activity: Activity, private val list: ArrayList<Bitmap>, var progressDialog: Dialog) :
    RecyclerView.Adapter<ResultAdapter.ResultViewHolder>()
{
    /**
     * Set from CacheStore.getInstance() on every bind, which always runs before a click listener
     * is attached, so the field is initialised by the time a listener reads it.
     */
    private lateinit var cacheStore: CacheStore

    class ResultViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.item_view_result, parent, false))
    {
        var imgResult: ImageView = itemView.findViewById(R.id.imgResult)
        var textNumber: TextView = itemView.findViewById(R.id.textNumber)
        var cardViewBg: CardView = itemView.findViewById(R.id.cardViewBg)

        fun bind(bitmap: Bitmap)
        {
            imgResult.setImageBitmap(bitmap)

        }

        fun setTextNum(number: Int)
        {
            textNumber.text = number.toString()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder
    {
        val inflater = LayoutInflater.from(parent.context)
        return ResultViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int)
    {
        cacheStore = CacheStore.getInstance()
        val image = list[position]
        holder.bind(image)

        // Labels count down from the list size: with 9 images, position 0 shows 9 and position 8
        // shows 1.
        if (position == 0) holder.setTextNum(list.size) else holder.setTextNum(list.size - position)
        holder.itemView.setOnClickListener {
            progressDialog.show()
            // The bitmap is stored and read back under the fixed key "image", so every tap uses
            // the same cache entry.
            cacheStore.saveCacheFile("image", list[position])
            val imageToShare = cacheStore.getCacheFile("image")
            val bytes = ByteArrayOutputStream()
            imageToShare.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
            // insertImage writes the bitmap into the shared image collection and returns its
            // content Uri as a string, or null if the insert fails.
            val path = MediaStore.Images.Media.insertImage(activity.contentResolver, imageToShare, "image", null)

            // A null path gives a null Uri, which sendImage skips.
            val bmpUri = path?.let { Uri.parse(it) }
            sendImage(bmpUri)

            // The tint marks this card as already shared; other cards are not reset.
            holder.cardViewBg.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.mainThemeTransparent))
            if(progressDialog.isShowing) { progressDialog.dismiss() }
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Instagram is detected by asking PackageManager for its package info, where
     * NameNotFoundException means it is absent. A null Uri sends nothing.
     */
    private fun sendImage(uri: Uri?)
    {
        var isInstaInstalled = false
        try
        {
            activity.packageManager.getPackageInfo("com.instagram.android", 0)
            isInstaInstalled = true
        }
        catch (e: PackageManager.NameNotFoundException) { }

        if (uri != null)
        {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, uri) // available as an Extra with the key Intent.EXTRA_STREAM

            if (isInstaInstalled)
            {
                // Setting the package skips the chooser and opens Instagram directly.
                intent.setPackage("com.instagram.android")
                activity.startActivity(intent)
            }
            else
                activity.startActivity(Intent.createChooser(intent, "Share Image"))
        }
    }
}
