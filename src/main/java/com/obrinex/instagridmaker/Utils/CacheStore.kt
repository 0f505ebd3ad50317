package com.obrinex.instagridmaker.Utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.io.FileOutputStream

/**
 * Keeps bitmaps as files named by their key in the app's cache folder, which java.io.tmpdir names
 * on Android; a second save under the same key replaces the first.
 */
class CacheStore private constructor()
{
    /**
     * Only a key saved before can be read back; the folder is shared by every caller of
     * getInstance.
     */
    private val cacheDir = File(System.getProperty("java.io.tmpdir"))

    fun saveCacheFile(key: String, bitmap: Bitmap)
    {
        // PNG is lossless, so the quality of 100 has no effect.
        FileOutputStream(File(cacheDir, key)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * A missing or unreadable file makes decodeFile give null, which this non-null return type
     * turns into an exception.
     */
    fun getCacheFile(key: String): Bitmap = BitmapFactory.decodeFile(File(cacheDir, key).path)

    companion object
    {
        private val instance = CacheStore()

        fun getInstance(): CacheStore = instance
    }
}
