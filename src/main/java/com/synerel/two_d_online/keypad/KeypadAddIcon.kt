/*
 * Draws a white plus icon on a filled circle in the purple passed to the constructor. The instance
 * is called like a composable function inside the caller's own composition.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
class KeypadAddIcon(
    private val lightPurple: Color
) {

    @Composable
    operator fun invoke() {
        // Background comes before padding in the chain, so the circle extends 4 dp beyond the
        // glyph on each side instead of hugging its edges.
        Icon(
            Icons.Default.Add,
            contentDescription = "Add",
            modifier = Modifier
                .background(lightPurple, shape = CircleShape)
                .padding(4.dp),
            tint = Color.White
        )
    }
}
