/*
 * Starts the Compose UI by passing the content lambda held in MainActivityLambdas to setContent.
 */
package com.example.p1registro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = MainActivityLambdas.content)
    }
}
