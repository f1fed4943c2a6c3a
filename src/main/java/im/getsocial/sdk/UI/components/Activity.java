/*
 * Builds one row of an activity feed: the owner's avatar and name, the activity text and relative
 * time, an optional image, a likes counter, a comments counter, a like button, a divider and a
 * hidden "load more comments" button. setResource binds the row to an activity resource. It
 * detaches observers from the previous activity's parts, attaches them to the new ones and runs
 * each observer once so the views show current values. Images load through GetImage operations
 * sent to OperationHandler, and the view's tag ensures only the latest request's bitmap is
 * applied. Taps open the activity detail, the likers list or the comments, or toggle the like. The
 * comments-view mode stops the row tap and hides the comments counter.
 */
package im.getsocial.sdk.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.content.UserList;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.error.ErrorManager;
import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.observers.ResourceChangedObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.operations.GetUserList;
import im.getsocial.sdk.resource.Resource;
import im.getsocial.sdk.resources.ActivityBasic;
import im.getsocial.sdk.resources.CommentsSummary;
import im.getsocial.sdk.resources.GameBasic;
import im.getsocial.sdk.resources.LikeStatus;
import im.getsocial.sdk.resources.LikesSummary;
import im.getsocial.sdk.resources.UserBasicForLists;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.Authenticator;

import java.util.HashMap;
import java.util.Map;

/**
 * ViewConstructor lint is suppressed because the view has only a (Context, ContentView)
 * constructor, so it can be created in code but not inflated from XML. The ContentView is captured
 * by the click listeners and receives every screen this row opens.
 */
@SuppressLint("ViewConstructor")
public class Activity extends LinearLayout {

    /**
     * Every size and margin below passes through scaler.scale, so literals such as 36 or 56 are in
     * the scaler's units rather than raw pixels.
     */
    private Utilities.Scaler scaler = new Utilities.Scaler(getContext());

    /**
     * Both bitmaps are read once, when the class is loaded, from the GetSocial singleton's
     * configuration. That configuration must therefore be available before the first row class is
     * used.
     */
    private static final Bitmap DEFAULT_AVATAR = GetSocial.getInstance().getConfiguration().getBitmap("defaultAvatar");
    private static final Bitmap IMAGE_PLACEHOLDER = GetSocial.getInstance().getConfiguration().getBitmap("imagePlaceholder");

    /**
     * These five fields are copied from the bound activity in setResource and each one is
     * observed. The owner is handled as either a UserBasicForLists or a GameBasic.
     */
    private Resource owner;
    private ActivityBasic activityBasic;
    private LikesSummary likesSummary;
    private CommentsSummary commentsSummary;
    private LikeStatus likeStatus;

    private AvatarView avatar;
    private MultiTextView name;
    private TextView time;
    private TextView content;
    private Likes likes;
    private Comments comments;
    private Like like;
    private View divider;
    private AssetButton loadMore;

    /**
     * When true, tapping the row does nothing and the comments counter is hidden; set through
     * setCommentsViewBehaviour.
     */
    private boolean commentsViewBehaviour;

    private FrameLayout imageContainer;
    private ImageView image;
    private ImageView imagePlaceholderView;

    public Activity(Context context, final ContentView contentView) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false as the last argument, while the comments counter opens the same
                // screen with true.
                if (!commentsViewBehaviour) {
                    contentView.next(new im.getsocial.sdk.UI.content.Activity(getContext(), activity, false));
                }
            }
        });

        // Avatar, main container
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout mainContainer = new LinearLayout(context);
        mainContainer.setLayoutParams(layoutParams);
        mainContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mainContainer);

        layoutParams = new LinearLayout.LayoutParams(
                scaler.scale(36),
                scaler.scale(36));
        // A 36-unit avatar plus 10-unit margins on each side gives 56. That is the left offset
        // used below for the image, the bottom row and the divider, so they line up with the text
        // column.
        layoutParams.setMargins(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(10));

        avatar = new AvatarView(getContext());
        avatar.setBitmap(DEFAULT_AVATAR);
        avatar.setLayoutParams(layoutParams);
        avatar.setContentDescription("User Avatar");

        avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile action runs only after authentication succeeds, and only for user
                // owners; game owners are ignored.
                Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {
                    @Override
                    public void onAuthenticatedUser() {
                        if (!(owner instanceof UserBasicForLists)) return;
                        String guid = ((UserBasicForLists)owner).getGuid();
                        // The chat view opens, with the owner's guid as "userId", only when
                        // onOpenProfileIntent returns true.
                        if (GetSocial.getInstance().onOpenProfileIntent(guid)) {
                            Map<String, String> parameters = new HashMap<>();
                            parameters.put("userId", guid);
                            GetSocial.getInstance().open(GetSocial.VIEW_CHAT, parameters);
                        }
                    }
                });

            }
        });

        mainContainer.addView(avatar);

        // Details, name, time, content container
        layoutParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Zero width with weight 1 makes the details column take all the width left after the
        // avatar.
        layoutParams.weight = 1;
        layoutParams.setMargins(0, scaler.scale(10), scaler.scale(10), 0);

        LinearLayout detailsContainer = new LinearLayout(getContext());
        detailsContainer.setLayoutParams(layoutParams);
        detailsContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.addView(detailsContainer);

        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        name = new MultiTextView(getContext());
        name.setLayoutParams(layoutParams);
        name.setContentDescription("Owner Name");
        name.setMaxLines(1);
        detailsContainer.addView(name);

        // Content has no line cap until setMaxLinesLimit is called; the END ellipsis only shows
        // once a cap truncates the text.
        content = new TextView(getContext());
        Utilities.setTextStyle(content, GetSocial.getInstance().getConfiguration().getTextStyle("content"));
        content.setEllipsize(TextUtils.TruncateAt.END);
        detailsContainer.addView(content);

        time = new TextView(getContext());
        Utilities.setTextStyle(time, GetSocial.getInstance().getConfiguration().getTextStyle("timestamp"));
        time.setContentDescription("Time");
        detailsContainer.addView(time);

        // The image area is 210 units high, indented 56 to match the text, and stays hidden until
        // the activity has an image list.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaler.scale(210));
        layoutParams.setMargins(scaler.scale(56), scaler.scale(10), scaler.scale(10), 0);
        imageContainer = new FrameLayout(context);
        imageContainer.setLayoutParams(layoutParams);
        imageContainer.setVisibility(GONE);
        addView(imageContainer);
        
        // The 80x64 placeholder is centred and added first, so the full-size image added after it
        // draws on top. While the image has no bitmap, the placeholder shows through.
        FrameLayout.LayoutParams imagePlaceholderLayoutParams = new FrameLayout.LayoutParams(
                scaler.scale(80),
                scaler.scale(64)
        );
        imagePlaceholderLayoutParams.gravity = Gravity.CENTER;
        
        imagePlaceholderView = new ImageView(context);
        imagePlaceholderView.setLayoutParams(imagePlaceholderLayoutParams);
        imagePlaceholderView.setImageBitmap(IMAGE_PLACEHOLDER);
        imageContainer.addView(imagePlaceholderView);

        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        image = new ImageView(context);
        image.setLayoutParams(imageLayoutParams);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageContainer.addView(image);

        // Bottom layout
        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout bottomContainer = new RelativeLayout(getContext());
        bottomContainer.setLayoutParams(layoutParams);
        bottomContainer.setPadding(scaler.scale(56), 0, 0, 0);
        addView(bottomContainer);

        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        bottomLayoutParams.setMargins(0, 0, scaler.scale(4), 0);
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        likes = new Likes(context);
        // RelativeLayout rules refer to views by id, so the likes view gets its hash code as id
        // for the comments view's RIGHT_OF rule below.
        likes.setId(likes.hashCode());
        likes.setLayoutParams(bottomLayoutParams);
        likes.setContentDescription("Likes");
        likes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static connectivity flag is checked before navigating; when offline, an
                // error is shown instead.
                if (!OperationHandler.connectivity) {
                    ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                } else {
                    UserList userList = new UserList(getContext());
                    userList.setGuid(activityBasic.getGuid());
                    userList.setListType(GetUserList.UserListType.LIKERS, false);
                    // The title is the count plus the singular or plural label, e.g. 1 gives "1 "
                    // + ViewLikeLink, and 5 gives "5 " + ViewLikesLink.
                    userList.setTitle(likes.getNumberOfLikes() + " " + (likes.getNumberOfLikes() == 1 ? Localisation.getStrings().ViewLikeLink : Localisation.getStrings().ViewLikesLink));
                    contentView.next(userList);
                }
            }
        });
        bottomContainer.addView(likes);

        bottomLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomLayoutParams.addRule(RelativeLayout.RIGHT_OF, likes.hashCode());

        comments = new Comments(getContext());
        comments.setLayoutParams(bottomLayoutParams);
        comments.setContentDescription("Comments");
        comments.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!OperationHandler.connectivity) {
                    ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                } else {
                    contentView.next(new im.getsocial.sdk.UI.content.Activity(getContext(), activity, true));
                }
            }
        });
        bottomContainer.addView(comments);

        bottomLayoutParams = new RelativeLayout.LayoutParams(
                scaler.scale(32),
                scaler.scale(32));
        // A 32-unit square pinned right and centred vertically; the 7-unit padding on each side
        // leaves 18 units for the icon.
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bottomLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        bottomLayoutParams.setMargins(0, 0, scaler.scale(3), 0);

        like = new Like(getContext());
        like.setLayoutParams(bottomLayoutParams);
        like.setPadding(scaler.scale(7), scaler.scale(7), scaler.scale(7), scaler.scale(7));
        like.setContentDescription("Activity Like");
        like.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!OperationHandler.connectivity) {
                    ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                } else {
                    // Nothing here updates the button directly; it changes only when
                    // likeStatusChangedObserver runs.
                    activity.toggleLike(getContext());
                }
            }
        });
        bottomContainer.addView(like);

        // Divider
        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                GetSocial.getInstance().getConfiguration().getDimension("divider", scaler));
        layoutParams.leftMargin = scaler.scale(56);

        divider = new View(getContext());
        divider.setLayoutParams(layoutParams);
        divider.setBackgroundColor(GetSocial.getInstance().getConfiguration().getColor("divider"));
        addView(divider);

        // Load more button
        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                scaler.scale(48));
        layoutParams.setMargins(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(10));

        // Hidden until showMoreCommentsBar(true). A tap only fires LOAD_MORE_COMMENTS on the event
        // bus; whatever handles that event does the loading.
        loadMore = new AssetButton(getContext(), "loadMoreButtonNormal", "loadMoreButtonPressed");
        loadMore.setLayoutParams(layoutParams);
        loadMore.setText(Localisation.getStrings().CommentsMoreCommentsButton);
        loadMore.setTextStyle(GetSocial.getInstance().getConfiguration().getTextStyle("callToAction"));
        loadMore.setTextYOffsets(
                GetSocial.getInstance().getConfiguration().getDimension("callToActionTextYOffsetNormal", scaler),
                GetSocial.getInstance().getConfiguration().getDimension("callToActionTextYOffsetPressed", scaler));
        loadMore.setVisibility(GONE);
        loadMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Bus.getInstance().fireEvent(Event.Type.LOAD_MORE_COMMENTS);
            }
        });
        addView(loadMore);
    }

    /**
     * Sets the mode flag, sets the divider's left margin to 0 for full width or 56 to align with
     * the text, and hides the comments counter in comments-view mode.
     */
    public void setCommentsViewBehaviour(boolean commentsViewBehaviour, boolean dividerIsFullWidth) {
        this.commentsViewBehaviour = commentsViewBehaviour;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)divider.getLayoutParams();
        layoutParams.leftMargin = scaler.scale(dividerIsFullWidth ? 0 : 56);
        divider.setLayoutParams(layoutParams);

        comments.setVisibility(commentsViewBehaviour ? GONE : VISIBLE);
    }

    public boolean getCommentsViewBehaviour() {
        return commentsViewBehaviour;
    }

    /**
     * true caps the content at 3 lines, false at 100.
     */
    public void setMaxLinesLimit(boolean limit) {
        content.setMaxLines(limit ? 3 : 100);
    }

    public void showMoreCommentsBar(boolean show) {
        loadMore.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The activity currently bound to this row; null until the first setResource call.
     */
    private im.getsocial.sdk.resources.Activity activity;

    public void setResource(im.getsocial.sdk.resources.Activity activity) {
        // The identity check makes rebinding the same instance a no-op, so observers are not added
        // twice. The argument is dereferenced right away, so it must not be null.
        if (activity != this.activity) {
            // Observers are removed from the previous activity's parts first, so its later changes
            // cannot overwrite this row once it shows another activity. The comments summary may
            // be absent, hence its null check.
            if (this.activity != null) {
                activityBasic.removeResourceChangedObserver(activityBasicChangedObserver);
                owner.removeResourceChangedObserver(ownerBasicChangedObserver);
                likesSummary.removeResourceChangedObserver(likesSummaryChangedObserver);
                likeStatus.removeResourceChangedObserver(likeStatusChangedObserver);
                if (commentsSummary != null) {
                    commentsSummary.removeResourceChangedObserver(commentsSummaryChangedObserver);
                }
            }

            this.activity = activity;
            activityBasic = activity.getActivityBasic();
            owner = activity.getOwner();
            likesSummary = activity.getLikesSummary();
            likeStatus = activity.getLikeStatus();
            commentsSummary = activity.getCommentsSummary();

            activityBasic.addResourceChangedObserver(activityBasicChangedObserver);
            owner.addResourceChangedObserver(ownerBasicChangedObserver);
            likesSummary.addResourceChangedObserver(likesSummaryChangedObserver);
            likeStatus.addResourceChangedObserver(likeStatusChangedObserver);

            // Each observer is run explicitly so the row shows the new activity's values at once
            // instead of waiting for a change.
            activityBasicChangedObserver.callOnResourceChanged();
            ownerBasicChangedObserver.callOnResourceChanged();
            likesSummaryChangedObserver.callOnResourceChanged();
            likeStatusChangedObserver.callOnResourceChanged();

            // The comments summary is optional, so it is observed only when present. Without it
            // the counter is cleared, as a reused row may still show another activity's count.
            if (commentsSummary != null) {
                commentsSummary.addResourceChangedObserver(commentsSummaryChangedObserver);
                commentsSummaryChangedObserver.callOnResourceChanged();
            } else {
                comments.setText("");
            }
        }
    }

    /**
     * Removes only the row's and the comments counter's listeners; the avatar, likes counter and
     * like button stay clickable.
     */
    public void disableClick() {
        comments.setOnClickListener(null);
        setOnClickListener(null);
    }

    private ResourceChangedObserver activityBasicChangedObserver = new ResourceChangedObserver(true) {
        @Override
        protected void onResourceChanged() {
            // Empty or null text hides the content line entirely rather than leaving a blank row.
            content.setText(activityBasic.getText());
            content.setVisibility(TextUtils.isEmpty(activityBasic.getText()) ? GONE : VISIBLE);
            // The stored date is multiplied by 1000L before the relative-time call, so it is
            // treated as seconds; e.g. 90 becomes 90,000 milliseconds. The L suffix makes the
            // product a long.
            time.setText(Utilities.getRelativeTime(activityBasic.getDate() * 1000L, System.currentTimeMillis()));
            imageContainer.setVisibility(activityBasic.hasImageList() ? VISIBLE : GONE);
            if (activityBasic.hasImageList()) {
                // The old bitmap is cleared so a reused row shows the placeholder, not the
                // previous activity's image, while loading.
                image.setImageBitmap(null);
                // Image size is only known after layout
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first image in the list is requested, sized to the view's
                        // measured width and height.
                        final GetImage getImage = new GetImage(activityBasic.getImageList().get(0),
                                image.getWidth(), image.getHeight());
                        OperationObserver operationObserver = new OperationObserver(true) {
                            @Override
                            protected void onSuccess(OperationBase operation) {
                                // Each request stores its own observer as the image's tag, and
                                // later bindings replace it. An older request that finishes late
                                // is therefore ignored.
                                if (image.getTag() == this) {
                                    image.setImageBitmap(getImage.bitmap);
                                }
                            }

                            @Override
                            protected void onFailure(OperationBase operation) {

                            }
                        };
                        getImage.setObserver(operationObserver);
                        // The tag is set before the operation is sent, so it is already in place
                        // when onSuccess checks it.
                        image.setTag(operationObserver);
                        OperationHandler.getInstance().sendOperation(getImage);
                    }
                });
            }
        }
    };

    private ResourceChangedObserver ownerBasicChangedObserver = new ResourceChangedObserver(true) {
        @Override
        protected void onResourceChanged() {
            // User owners get round-square avatars. Any other owner is cast to GameBasic and shown
            // with setRound(false).
            if (owner instanceof UserBasicForLists) {
                final UserBasicForLists user = (UserBasicForLists) owner;

                name.clear();
                name.addText(user.getDisplayName(), GetSocial.getInstance().getConfiguration().getTextStyle("entity"));

                // The default avatar is restored first, so a reused row does not keep the previous
                // owner's picture while the new one loads.
                avatar.setBitmap(DEFAULT_AVATAR);

                // Unlike the activity image, the avatar size is read immediately rather than in a
                // posted Runnable.
                final GetImage getImage = new GetImage(user.getAvatar(), avatar.getWidth(), avatar.getHeight());
                OperationObserver operationObserver = new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        // Same tag check as for the activity image: only the newest avatar request
                        // may set the bitmap.
                        if (avatar.getTag() == this) {
                            avatar.setRoundSquare(true);
                            avatar.setBitmap(getImage.bitmap);
                        }
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {

                    }
                };
                getImage.setObserver(operationObserver);
                avatar.setTag(operationObserver);
                OperationHandler.getInstance().sendOperation(getImage);
            } else {
                final GameBasic game = (GameBasic) owner;

                name.clear();
                name.addText(game.getDisplayName(), GetSocial.getInstance().getConfiguration().getTextStyle("entity"));

                avatar.setBitmap(DEFAULT_AVATAR);

                // Same flow as the user branch, but with the game's avatar and without rounding.
                final GetImage getImage = new GetImage(game.getAvatar(), avatar.getWidth(), avatar.getHeight());
                OperationObserver operationObserver = new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        if (avatar.getTag() == this) {
                            avatar.setRound(false);
                            avatar.setBitmap(getImage.bitmap);
                        }
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {

                    }
                };
                getImage.setObserver(operationObserver);
                avatar.setTag(operationObserver);
                OperationHandler.getInstance().sendOperation(getImage);
            }
        }
    };

    private ResourceChangedObserver likesSummaryChangedObserver = new ResourceChangedObserver(true) {
        @Override
        protected void onResourceChanged() {
            // The counter always receives the count, but the view is hidden when the count is 0.
            likes.setNumberOfLikes(likesSummary.getNumberOfLikes());
            likes.setVisibility(likesSummary.getNumberOfLikes() == 0 ? GONE : VISIBLE);
        }
    };

    private ResourceChangedObserver likeStatusChangedObserver = new ResourceChangedObserver(true) {
        @Override
        protected void onResourceChanged() {
            // Mirrors the resource's liked flag on the button, including after toggleLike when the
            // status resource changes.
            like.setLiked(likeStatus.isLiked());
        }
    };

    private ResourceChangedObserver commentsSummaryChangedObserver = new ResourceChangedObserver(true) {
        @Override
        protected void onResourceChanged() {
            // Guards against a null summary, since setResource only attaches this observer when a
            // summary exists.
            if (commentsSummary != null) {
                comments.setCommentsCount(commentsSummary.getNumberOfComments());
            }
        }
    };
}
