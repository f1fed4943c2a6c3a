/*
 * Holds every user-facing English text of the SDK as an instance field, so each Strings object has
 * its own values, and because the fields are public and non-final any of them can be reassigned
 * before use.
 */
package im.getsocial.sdk.strings;

/**
 * The SDK's texts (English), one public field per text, read through Localisation.getStrings().
 * The Notification* texts must contain **[OTHER_USER_DISPLAY_NAME]** and NewChatToolTip
 * [OTHER_USER_DISPLAY_NAME]: the callers cut or replace at the marker. A new text is one more field.
 */
public class Strings {
    /**
     * Placeholder texts come in title and message pairs, shown for an empty list: activities here,
     * chats further down.
     */
    public String ActivitiesPlaceholderMessage = "Be the first to post something.";
    public String ActivitiesPlaceholderTitle = "No activities yet";
    public String ActivitiesTitle = "Activities";
    public String ChatInputFieldPlaceholder = "Type a message";
    public String ChatListBlockUser = "Block user";
    public String ChatListPlaceholderMessage = "Start a conversation with your friends.";
    public String ChatListPlaceholderTitle = "No chats yet";
    public String ChatListTitle = "Chat";
    public String ChatMessageUpdateGame = "Your friend needs to update the game to chat.";
    public String ChatViewTimestampYesterday = "yesterday";
    public String CommentInputPlaceholder = "Write a comment";
    public String CommentsMoreCommentsButton = "Load more comments";
    public String CommentsTitle = "Comments";
    public String ConnectionLostMessage = "Please check your internet connection and try again.";
    public String ConnectionLostTitle = "Connection lost";
    public String CreateGroupTitle = "New group";
    public String EditGroupTitle = "Edit group";
    public String Followers = "Followers";
    public String Following = "Following";
    public String GroupChatAddParticipants = "Add participants";
    /**
     * The next two texts are errors for a group with no name or too few participants; the second
     * one states a minimum of two.
     */
    public String GroupChatNoName = "Please enter a group name.";
    public String GroupChatNoParticipants = "Please add at least two participants.";
    public String GroupChatRemoveUser = "Remove from group";
    public String GroupNameHint = "Group name";
    public String ImageChooserTitle = "Choose an image";
    public String InviteFriends = "Invite friends";
    public String LeaveButton = "Leave";
    public String LikesTitle = "Likes";
    /**
     * Uses the bare marker, while the Notification* texts wrap it in double asterisks, so the two
     * groups need different search strings to find it.
     */
    public String NewChatToolTip = "Say hello to [OTHER_USER_DISPLAY_NAME]!";
    public String NotificationCommentedOnActivity = "**[OTHER_USER_DISPLAY_NAME]** commented on your post";
    public String NotificationFollowUser = "**[OTHER_USER_DISPLAY_NAME]** started following you";
    public String NotificationLikedActivity = "**[OTHER_USER_DISPLAY_NAME]** liked your post";
    public String NotificationLikedComment = "**[OTHER_USER_DISPLAY_NAME]** liked your comment";
    public String NotificationsTitle = "Notifications";
    public String PostInputPlaceholder = "Say something about it";
    public String PostTitle = "New post";
    public String ProfileSendChatMessageButton = "Send message";
    /**
     * A pair of refresh prompts: the first while pulling, the second once letting go would
     * refresh.
     */
    public String PullDownToRefresh = "Pull down to refresh";
    public String ReleaseToRefresh = "Release to refresh";
    public String SaveButton = "Save";
    /**
     * Singular and plural forms of the link words, comment/comments and like/likes, with no count
     * in the text.
     */
    public String ViewCommentLink = "comment";
    public String ViewCommentsLink = "comments";
    public String ViewLikeLink = "like";
    public String ViewLikesLink = "likes";
}
