/*
 * Checks ReproductorAndroid's Video composable on a bare ComponentActivity, without the app's base
 * class or server. The video lives in Compose state, so replacing it inside runOnIdle recomposes
 * the same content. The test then walks the window's view tree with vistas and requires exactly
 * one PlayerView whose current item has the second URL.
 */
package com.galtetra.app.android

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.media3.ui.PlayerView
import com.galtetra.app.VideoLeccion
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** El reproductor de lecciones: al cambiar la URL del video, la vista muestra el reproductor nuevo. */
@RunWith(RobolectricTestRunner::class)
class ReproductorTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun otraUrlSeVeEnLaMismaVista() {
        var video by mutableStateOf(VideoLeccion("https://cursos.salon.test/uno.mp4"))
        // The last two arguments are callbacks that do nothing.
        compose.setContent { ReproductorAndroid().Video(video, Modifier, { _, _ -> }, {}) }
        compose.runOnIdle { video = VideoLeccion("https://cursos.salon.test/dos.mp4") }
        compose.runOnIdle {
            // single() fails when there is no PlayerView or when an extra one remains after the
            // swap.
            val vista = vistas(compose.activity.window.decorView).filterIsInstance<PlayerView>().single()
            assertEquals("https://cursos.salon.test/dos.mp4", vista.player?.currentMediaItem?.localConfiguration?.uri.toString())
        }
    }
}
