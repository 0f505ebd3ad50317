/*
 * Reads a row count and a column count from two text fields and, when neither parses to 0, opens
 * the system content picker for an image. The picked image's Uri and both counts go to
 * ResultActivity. The counts are kept in fields because the picker's callback runs after the click
 * that set them has returned.
 */
package com.obrinex.instagridmaker

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.obrinex.instagridmaker.Utils.AppUtils

class MainActivity : AppCompatActivity() {

    private var iRows: Int = 0
    private var iColomns: Int = 0

    /**
     * Registered while the activity is being constructed, since the result API rejects
     * registration once it has started. A cancelled pick gives a null Uri and opens nothing.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) ResultActivity.ResultUri.startWithUri(this, uri, iRows, iColomns)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AppUtils.chgStatusBarColor(this, R.color.mainTheme)

        val edtRows: EditText = findViewById(R.id.edtRows)
        val edtColomns: EditText = findViewById(R.id.edtColomns)
        findViewById<Button>(R.id.btnSelectImage).setOnClickListener {
            // An empty or zero field would reach splitImage as a divisor.
            iRows = edtRows.text.toString().toIntOrNull() ?: 0
            iColomns = edtColomns.text.toString().toIntOrNull() ?: 0
            // Text that is not a number also becomes 0 through toIntOrNull, so it gets the same
            // toast.
            if (iRows == 0 || iColomns == 0)
                Toast.makeText(this, "Enter rows and columns", Toast.LENGTH_SHORT).show()
            else pickImage.launch("image/*")
        }
    }
}
