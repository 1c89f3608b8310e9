/*
 * Builds the body of a glass bottom sheet as a lambda typed for AnimatedVisibilityScope, ready to
 * be passed as AnimatedVisibility content. The body is a rounded-top column with the shared glass
 * fill and border, and it holds a small centered grabber bar above an inner scrolling column for
 * the caller's content. The caller supplies the height limit as maxSheetHeight, and it applies
 * only to that inner column.
 */
package com.belretra.pulsar.ui.theme

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Content of the glass sheet shown while it is visible: a grabber above a scrollable column. */
internal fun glassSheetVisibleContent(
    corner: Dp,
    maxSheetHeight: Dp,
    content: @Composable ColumnScope.() -> Unit,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(corner, corner))
            .background(glassFillBrush)
            .border(1.dp, glassBorderBrush, RoundedCornerShape(corner, corner))
            // consume taps on the sheet itself
            .pointerInput(Unit, {
                // An empty onTap still consumes taps on the sheet, so they do not reach whatever
                // lies beneath it, such as a dismissing scrim.
                detectTapGestures(onTap = {})
            })
            .padding(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 18.dp),
    ) {
        // grabber
        Box(modifier = Modifier.align(alignment = Alignment.CenterHorizontally).width(38.dp).height(3.dp).background(color = Color.White.copy(alpha = 0.22f), shape = CircleShape))
        // padding(top=12) comes after heightIn, so those 12dp count inside the limit. The whole
        // sheet can therefore reach maxSheetHeight plus 29dp: 8dp top padding, 3dp grabber and
        // 18dp bottom padding. Children are spaced 10dp apart.
        Column(modifier = Modifier.fillMaxWidth().heightIn(max = maxSheetHeight).padding(top = 12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}
