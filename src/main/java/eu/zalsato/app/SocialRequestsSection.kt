/*
 * Adds one lazy-list item that shows a "Requests" header and a card for each pending social
 * request, each card with an Accept button. The list is read from requests.value during
 * composition, so when other code replaces that list the section recomposes. Tapping Accept
 * launches acceptFriendRequest on the given scope. That call receives the store and all the shared
 * state holders (loading, threads, friends, requests, error), so it can update them.
 */
package eu.zalsato.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun LazyListScope.requestsSection(
  requests: MutableState<List<SocialRequest>>,
  scope: CoroutineScope,
  store: SocialStore,
  loading: MutableState<Boolean>,
  threads: MutableState<List<SocialThread>>,
  friends: MutableState<List<SocialFriend>>,
  error: MutableState<String?>,
) {
  // All requests sit inside a single item, so the lazy list composes them together rather than one
  // per row. An empty list still shows the header with nothing under it.
  item {
    Column {
      Text("Requests", color = Cx.purple, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp)
      Spacer(Modifier.height(6.dp))
      for (request in requests.value) {
        SocialCard(Modifier.padding(bottom = 8.dp)) {
          Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Avatar(request.username, null, 34)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the username all the row width the avatar and button leave over,
            // which pushes Accept to the right edge.
            Text("@${request.username}", Modifier.weight(1f), color = Cx.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Clip goes before background so the fill is rounded. Clickable goes before padding so
            // the padded area is tappable. Each tap launches its own coroutine, so repeated taps
            // can start overlapping acceptFriendRequest calls.
            Text(
              "Accept",
              modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Cx.mint)
                .clickable { scope.launch { acceptFriendRequest(store, request, loading, threads, friends, requests, error) } }
                .padding(horizontal = 12.dp, vertical = 6.dp),
              color = Color.Black,
              fontSize = 12.sp,
              fontWeight = FontWeight.Bold,
            )
          }
        }
      }
    }
  }
}
