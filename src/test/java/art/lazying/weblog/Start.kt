/*
 * Starts WeBlogServer, points the app at it and launches MainActivity. Once config has loaded, it
 * prints the server address and every text and content description in the Compose trees, walking
 * each root depth first.
 */
package art.lazying.weblog

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import org.junit.Test

/**
 * The README's start: the WeBlog server stand-in on 127.0.0.1, MainActivity in Robolectric pointed
 * at it, and the texts the first screen shows. Run only by name (mvn test -Dtest=Start).
 */
class Start : AppTest() {
    @Test fun run() {
        pointAtServer()
        launch()
        waitFor { vm().config != null }
        println("WeBlog server stand-in at $address")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun print(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [$it]") }
                node.children.forEach(::print)
            }
            print(root)
        }
    }
}
