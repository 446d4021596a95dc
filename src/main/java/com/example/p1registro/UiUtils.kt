/*
 * Draws a "← Volver" text at the top-start corner of its Box; tapping it pops the navigation back
 * stack.
 */
package com.example.p1registro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

@Composable
fun BoxScope.BotonVolver(navController: NavHostController) {
    // As a BoxScope extension it can call align, so it can only be used inside a Box.
    Text(
        text = "← Volver",
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(top = 35.dp)
            .clickable { navController.popBackStack() }
    )
}
