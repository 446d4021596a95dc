/*
 * Starts MainActivity and checks that the splash hands over to Pag1, seen through its Buscar
 * button and the app name. It also checks that the splash is removed from the back stack, so a
 * single back press on Pag1 finishes the activity.
 */
package com.example.p1registro

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashGoesToPag1AndLeavesTheBackStack() {
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText("Buscar").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("P1 Registro").assertExists()
        // Back from Pag1 leaves the app: the splash is no longer under it
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        composeRule.waitForIdle()
        // isFinishing is true only when nothing remains below Pag1 to pop back to.
        assertTrue(composeRule.activity.isFinishing)
    }
}
