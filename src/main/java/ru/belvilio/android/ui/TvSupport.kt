package ru.belvilio.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** True when the app runs in Android TV / leanback mode. */
val LocalIsTv = staticCompositionLocalOf { false }

/**
 * Black square QR code.
 *
 * QR codes must be pure black on white: a dark-on-dark QR is undecodable. The white quiet zone
 * (3 cells on each side) is drawn INSIDE the card, so this stays legible in any theme.
 */
@Composable
fun QrImage(
    text: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Keyed on text, so the matrix is rebuilt only when the encoded text changes, not on every
    // recomposition.
    val matrix = remember(text) { QrCode.matrix(text) }
    Canvas(
        modifier = modifier
            .size(size)
            .background(Color.White, RoundedCornerShape(12.dp)),
    ) {
        // The matrix is padded by a 3-cell quiet zone on each side. For example, a 21-module
        // matrix gives 27 cells, so on a 270 px canvas each cell is 10 px.
        val cells = matrix.size + 3 * 2
        // Only the width is used, because size(size) makes the canvas square.
        val cellPx = this.size.width / cells
        matrix.forEachIndexed { row, cols ->
            cols.forEachIndexed { col, dark ->
                if (dark) {
                    // Each cell is drawn half a pixel larger so that fractional cell widths leave
                    // no light seams between adjacent dark cells.
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset((col + 3) * cellPx, (row + 3) * cellPx),
                        size = Size(cellPx + 0.5f, cellPx + 0.5f),
                    )
                }
            }
        }
    }
}

/**
 * Focus-native Compose for Android TV.
 *
 * Each button here is a real focusable [Surface], so on TV the user steps onto it with the
 * D-pad and presses OK.
 */

/** Green focus ring; the focused surface swells slightly. */
@Composable
fun TvSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(18.dp),
    color: Color = panel,
    focusedColor: Color = Color(0xFF213322),
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The same remembered source is handed to the Surface, so the focus it reports drives the
    // scale, colour and border below.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Surface(
        onClick = onClick,
        modifier = modifier.scale(if (focused) 1.05f else 1f),
        enabled = enabled,
        shape = shape,
        color = if (focused) focusedColor else color,
        border = BorderStroke(
            if (focused) 4.dp else 1.dp,
            if (focused) green else green.copy(alpha = 0.18f),
        ),
        interactionSource = interaction,
        content = content,
    )
}

/** A labelled pill action button, TV-focusable. [highlighted] = the primary green action. */
@Composable
fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
) {
    // A focusRequester must sit ahead of the focus target in the modifier chain. Passing it in the
    // modifier places it before the Surface's own focusable.
    val mod = if (focusRequester != null) modifier.focusRequester(focusRequester) else modifier
    TvSurface(
        onClick = onClick,
        modifier = mod.defaultMinSize(minHeight = 56.dp),
        color = if (highlighted) green else panel,
        focusedColor = if (highlighted) Color(0xFFA6F594) else Color(0xFF213322),
        enabled = enabled,
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Near-black text is used on the green fill, and the theme colour on the panel, so the
            // label keeps its contrast in both states.
            Text(
                text,
                color = if (highlighted) Background else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * A circular focusable button: a white ring and a slight swell when focused, a faint green
 * ring otherwise.
 */
@Composable
fun TvCircleButton(
    onClick: () -> Unit,
    size: Dp,
    color: Color,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    content: @Composable () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // scale only changes drawing, not layout, so the swell never pushes neighbouring buttons
    // aside. The focusRequester is chained before the Surface's focus target, so it reaches this
    // button.
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(size)
            .scale(if (focused) 1.08f else 1f)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        shape = CircleShape,
        color = color,
        border = BorderStroke(
            if (focused) 6.dp else 2.dp,
            if (focused) Color.White else green.copy(alpha = 0.30f),
        ),
        interactionSource = interaction,
    ) {
        Box(contentAlignment = Alignment.Center) { content() }
    }
}
