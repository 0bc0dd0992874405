package eu.zalsato.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ProfileNewHungarianContent(
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        // All headings and descriptions are literal strings, so changing their wording means
        // editing this file.
        Text("New in Hungarian", color = Cx.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text("The newest episodes with Hungarian subtitles, with a NEW marker for first episodes.", color = Cx.textDim, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        Text("Latest airings", color = Cx.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text("What is currently airing this season.", color = Cx.textDim, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        Text("Small, medium and large sizes. Every row opens its own series, the header opens the release feed. Without a connection the last list stays visible with a SAVED marker.", color = Cx.textFaint, fontSize = 11.sp)
        Spacer(Modifier.height(10.dp))
        // The intent names MainActivity by class, so the URI travels only as intent data and is
        // left for MainActivity to interpret.
        Button(
            onClick = { context.startActivity(Intent(context, MainActivity::class.java).setData(Uri.parse("cortexanime://new"))) },
            colors = ButtonDefaults.buttonColors(containerColor = Cx.panelSoft)
        ) { Text("All new episodes", fontSize = 12.sp) }
    }
}
