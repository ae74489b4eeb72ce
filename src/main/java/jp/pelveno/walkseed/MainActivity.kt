/*
 * Hosts the Compose UI. On creation it shows `WalkSeedRoot` inside a `MaterialTheme`.
 */
package jp.pelveno.walkseed

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // `super.onCreate` runs before `setContent` attaches the composition.
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                WalkSeedRoot()
            }
        }
    }
}
