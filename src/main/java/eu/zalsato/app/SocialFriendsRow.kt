/*
 * Renders a horizontally scrolling strip of friend tiles from the list in friendsState. Tapping a
 * tile passes that friend and openState to SocialFriendClick. Both states are shared with the code
 * that builds the class. Reading friendsState.value during composition means the row recomposes
 * whenever a new list is assigned.
 */
package eu.zalsato.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SocialFriendsRow(
    private val friendsState: MutableState<List<SocialFriend>>,
    private val openState: MutableState<SocialThread?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The list is read once so that count, key, contentType and every item index into the
            // same list; separate reads could disagree and index past the end.
            val friendsSnapshot = friendsState.value
            // Keying by SocialFriend::id keeps each item's state with its friend when the list
            // reorders; Compose requires the ids to be unique in the row.
            items(
                count = friendsSnapshot.size,
                key = FriendItemKey(key = SocialFriend::id, friends = friendsSnapshot),
                contentType = FriendItemContentType(contentType = FriendDefaultContentType, friends = friendsSnapshot)
            ) { index ->
                val friend = friendsSnapshot[index]
                // Clip comes before clickable so the ripple follows the rounded corners, and
                // padding comes after it so the padded area is also tappable.
                Column(
                    modifier = Modifier.width(72.dp).clip(RoundedCornerShape(16.dp))
                        .clickable(onClick = SocialFriendClick(friend = friend, openState = openState))
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Avatar(name = friend.username, url = friend.avatar, size = 48)
                    Spacer(modifier = Modifier.height(5.dp))
                    // One line with an ellipsis keeps every tile the same height for long
                    // usernames.
                    Text(
                        text = friend.username,
                        color = Cx.textDim,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
