/*
 * A runnable start rather than a check. It signs in, opens MainActivity, prints each sub-user row
 * and writes a PNG of the whole window. NATIVE graphics mode makes drawing on a Canvas produce
 * real pixels in the bitmap.
 */
package com.synerel.two_d_online

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the app's start screen under Robolectric, against the backend
 * stand-in, with the sign-in keys written as a sign-in would. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {

    @Test
    fun start() {
        startBackendAndSignIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvSubUsers)
        // Waits for any row rather than exactly two, so other data files still work.
        waitUntil("the sub-user list") { list.childCount > 0 }
        println("Sub-users of agent 7 (id | name | commission | sales | commission amount | net):")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println(listOf(R.id.tvId, R.id.tvName, R.id.tvCommissionRate, R.id.tvTotal, R.id.tvCommissionAmt, R.id.tvNet)
                .joinToString(" | ") { row.findViewById<TextView>(it).text })
        }
        // The decor view has been measured and laid out by setup, so its width and height size the
        // bitmap.
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path is resolved against the working directory the run starts in.
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
