/*
 * Builds a scrollable profile screen for one user from an entity that is either passed in or
 * fetched by guid. handleEntity stores the entity, its basic data and its relationship status, and
 * then calls update(). update() rebuilds every view and attaches change observers that fill in the
 * follow counts, the avatar and the follow icon. A session observer runs update() again when the
 * user session becomes verified or unidentified. On the viewer's own profile the avatar can be
 * replaced by a cropped upload; on other profiles it toggles following and offers chat, and
 * onDestroy detaches the observers.
 */
package im.getsocial.sdk.UI.content;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static im.getsocial.sdk.Session.Entity.Type.USER;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.util.StackBlurManager;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.AvatarView;
import im.getsocial.sdk.UI.components.InviteButton;
import im.getsocial.sdk.UI.components.LoadingIndicator;
import im.getsocial.sdk.UI.components.RoundedDrawable;
import im.getsocial.sdk.UserSession;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.observers.QueueableOperationObserver;
import im.getsocial.sdk.observers.ResourceChangedObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.operations.GetUser;
import im.getsocial.sdk.operations.GetUserList;
import im.getsocial.sdk.operations.UploadAvatar;
import im.getsocial.sdk.plugins.utils.PluginUtils;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.resources.EntityBasic;
import im.getsocial.sdk.resources.RelationshipStatus;
import im.getsocial.sdk.resources.UserBasic;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.Authenticator;
import im.getsocial.sdk.util.CompatibilityManager;

/**
 * The ViewConstructor lint is suppressed because both constructors take a guid or an entity
 * besides the Context, so this view cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class UserProfile extends ContentView {

    /**
     * Stays null until handleEntity runs, which for the guid constructor is only after GetUser
     * succeeds; onDestroy uses this null check to tell whether resource observers were ever
     * attached.
     */
    private EntityBasic entityBasic;
    private EntityBasicChangedObserver entityBasicChangedObserver = new EntityBasicChangedObserver();

    /**
     * Assigned in handleEntity together with entityBasic, so onDestroy can remove both observers
     * under the single entityBasic null check.
     */
    private RelationshipStatus relationshipStatus;
    private RelationshipStatusChangedObserver relationshipStatusChangedObserver = new RelationshipStatusChangedObserver();
    /**
     * Kept so onDestroy can unregister the exact instance that handleEntity registered; it is
     * still null if the profile closes before a fetched user arrives.
     */
    private UserSession.UserSessionObserver userSessionObserver;
    /**
     * Set only by onDestroy, and read by the GetUser success callback so a late response does not
     * build views or register observers.
     */
    private boolean destroyed;

    private Session session;
    private Utilities.Scaler scaler;
    private Entity entity;

    /**
     * Recreated on every update(); the observer callbacks write to whichever instances the latest
     * rebuild assigned.
     */
    private ImageView blurredAvatar;
    private AvatarView avatar;
    private ImageView uploadAvatar;
    private LoadingIndicator progressBar;
    /**
     * Only created on another user's profile, which is why RelationshipStatusChangedObserver
     * checks isMyProfile() before using it.
     */
    private ImageView toggleFollowing;
    private TextView following;
    private TextView followers;
    private InviteButton inviteButton;

    /**
     * Loaded from configuration only in the not-my-profile branch of update().
     */
    private Bitmap followBitmap;
    private Bitmap followingBitmap;

    /**
     * Shows the loading state and asks for the user by guid; the screen stays empty until the
     * response arrives, then either builds through handleEntity or shows a long toast on failure.
     */
    public UserProfile(Context context, String guid) {
        super(context);

        setLoading(true);

        GetUser getUser = new GetUser();
        getUser.guid = guid;
        getUser.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                setLoading(false);
                GetUser getUser = (GetUser) operation;
                // A profile left before the user came needs no observers.
                if (!destroyed) {
                    handleEntity(getUser.user);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                setLoading(false);
                Toast.makeText(getContext(), "An error occured while trying to retrieve the requested user.", Toast.LENGTH_LONG).show();

            }
        });
        OperationHandler.getInstance().sendOperation(getUser);
    }

    /**
     * The entity is already available here, so the view is built at once without a loading state.
     */
    public UserProfile(Context context, Entity entity) {
        super(context);
        handleEntity(entity);
    }

    /**
     * Fields are set before update() because update() and both observers read entity, entityBasic
     * and relationshipStatus.
     */
    private void handleEntity(Entity entity) {
        this.entity = entity;
        this.entityBasic = entity.getEntityBasic();
        this.relationshipStatus = entity.getRelationshipStatus();

        setTitle(entityBasic.getDisplayName());

        update();

        // A session observer is added, and removed in onDestroy. When the state becomes verified
        // or unidentified, update() rebuilds the view so isMyProfile() and the invite button are
        // evaluated again.
        UserSession.getInstance().addUserSessionObserver(userSessionObserver = new UserSession.UserSessionObserver() {
            @Override
            public void onUserSessionUpdated(UserSession userSession) {
                if (userSession.getState() == UserSession.State.verified || userSession.getState() == UserSession.State.unidentified) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            update();
                        }
                    });
                }
            }
        });
    }

    /**
     * Releases the observers, so the session and the user's resources no longer hold or rebuild
     * this profile once it is closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        UserSession.getInstance().removeUserSessionObserver(userSessionObserver);
        if (entityBasic != null) {
            entityBasic.removeResourceChangedObserver(entityBasicChangedObserver);
            relationshipStatus.removeResourceChangedObserver(relationshipStatusChangedObserver);
        }
    }

    /**
     * Rebuilds the whole screen from scratch. removeAllViews runs first so repeated calls from the
     * session observer replace the content instead of stacking it. The order of the
     * addScrollingView calls sets the vertical order: optional invite button, avatar header,
     * follow counts, and then the chat block for other users.
     */
    private void update() {
        Context context = getContext();
        scaler = new Utilities.Scaler(getContext());
        session = Session.getInstance();

        scrollingContent.removeAllViews();

        LinearLayout.LayoutParams linearLayoutParams;
        FrameLayout.LayoutParams frameLayoutParams;

        linearLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, scaler.scale(48.0f));
        inviteButton = new InviteButton(context);
        inviteButton.setLayoutParams(linearLayoutParams);
        inviteButton.setSource(PluginUtils.Source.Profile);
        inviteButton.setStyle(2);
        inviteButton.setRemovable(true);
        inviteButton.setContentDescription("Invite Friends");
        UserSession userSession = UserSession.getInstance();
        // The invite button is shown only to a verified session user whose properties lack the
        // invite_button_hidden key; only the key's presence is checked, not its value.
        if ((userSession.getState() == UserSession.State.verified) && !userSession.getUser().getEntityBasic().getProperties().has("invite_button_hidden")){
            addScrollingView(inviteButton);
        }

        // The 172-high header stacks its children in add order: blurred avatar at the bottom, then
        // the tinted overlay, the round avatar, the progress indicator, and last the upload or
        // follow icon on top.
        linearLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, scaler.scale(172.0f));
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(linearLayoutParams);
        frameLayout.setBackgroundColor(0xff40439f);
        addScrollingView(frameLayout);

        frameLayoutParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        blurredAvatar = new ImageView(context);
        blurredAvatar.setLayoutParams(frameLayoutParams);
        blurredAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frameLayout.addView(blurredAvatar);

        frameLayoutParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        View overlay = new View(context);
        overlay.setLayoutParams(frameLayoutParams);
        // Same hue as the header background but with alpha 0xc0 (192 of 255, about 75% opaque), so
        // the blurred avatar shows through faintly.
        overlay.setBackgroundColor(0xc040439f);
        frameLayout.addView(overlay);

        frameLayoutParams = new FrameLayout.LayoutParams(scaler.scale(108), scaler.scale(108));
        frameLayoutParams.gravity = Gravity.CENTER;
        avatar = new AvatarView(context);
        avatar.setLayoutParams(frameLayoutParams);
        avatar.setRound(true);
        avatar.setContentDescription("Avatar");
        frameLayout.addView(avatar);

        // Stays invisible until an avatar upload starts; the upload callbacks hide it again.
        frameLayoutParams = new FrameLayout.LayoutParams(scaler.scale(48), scaler.scale(48));
        frameLayoutParams.gravity = Gravity.CENTER;
        progressBar = new LoadingIndicator(context);
        progressBar.setLayoutParams(frameLayoutParams);
        progressBar.setVisibility(INVISIBLE);
        frameLayout.addView(progressBar);

        if (isMyProfile()) {

            // Without read or write external storage permission, no upload icon is added and the
            // own avatar gets no click handler.
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
					context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

				frameLayoutParams = new FrameLayout.LayoutParams(scaler.scale(32.0f), scaler.scale(32.0f));
	            frameLayoutParams.gravity = Gravity.CENTER;
	            // With centre gravity these margins shift the 32-wide icon 54 right and 38 down
	            // from the header centre, placing it near the lower right of the 108-wide avatar,
	            // whose radius is 54.
	            frameLayoutParams.leftMargin = scaler.scale(54.0f);
	            frameLayoutParams.topMargin = scaler.scale(38.0f);
	            Bitmap bitmap = GetSocial.getInstance().getConfiguration().getBitmap("profileUpload");
	            uploadAvatar = new ImageView(context);
	            uploadAvatar.setLayoutParams(frameLayoutParams);
	            uploadAvatar.setImageBitmap(bitmap);
	            frameLayout.addView(uploadAvatar);

	            View.OnClickListener onClickListener = new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    // Opens an image chooser as the next screen; whichever callback it uses
	                    // leads to onImageBitmap.
	                    next(new ImageChooser(getContext(), SCALE_TO, new ImageChooser.OnImageListener() {
	                        @Override
	                        public void onImagePath(String imagePath) {
	                            // A picked file is decoded through Utilities.getBitmapFromPath
	                            // with SCALE_TO bounds and then goes through the same crop as a
	                            // direct bitmap.
	                            onImageBitmap(Utilities.getBitmapFromPath(imagePath, SCALE_TO, SCALE_TO, true));
	                        }

	                        @Override
	                        public void onImageBitmap(Bitmap bitmap) {
	                            // Scale the shorter side to SCALE_TO and crop a centered square
	                            float ratio = (float) SCALE_TO / Math.min(bitmap.getWidth(), bitmap.getHeight());
	                            // Example: a 1280x960 image gives ratio 640/960, about 0.667, so
	                            // it scales to 853x640.
	                            int scaledW = Math.round(bitmap.getWidth() * ratio);
	                            int scaledH = Math.round(bitmap.getHeight() * ratio);
	                            bitmap = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true);
	                            // Integer-division offsets centre the crop; for 853x640 the crop
	                            // starts at x = 213/2 = 106, y = 0 and yields a 640x640 square.
	                            bitmap = Bitmap.createBitmap(bitmap, (scaledW - SCALE_TO) / 2, (scaledH - SCALE_TO) / 2, SCALE_TO, SCALE_TO);

	                            // The new avatar and blurred header appear locally before the
	                            // upload, so they show even if the upload fails.
	                            updateAvatar(bitmap);

	                            progressBar.setVisibility(VISIBLE);

	                            UploadAvatar uploadAvatar = new UploadAvatar();
	                            uploadAvatar.bitmap = bitmap;
	                            uploadAvatar.setObserver(new QueueableOperationObserver(true) {
	                                @Override
	                                protected void onSuccess(OperationBase operation) {
	                                    UploadAvatar uploadAvatar = (UploadAvatar) operation;

	                                    // Only a successful upload stores the returned url on the
	                                    // entity data; on queue or failure the local bitmap stays
	                                    // on screen.
	                                    entityBasic.setAvatar(uploadAvatar.url);

	                                    progressBar.setVisibility(INVISIBLE);
	                                }

	                                @Override
	                                protected void onQueue(OperationBase operation) {
	                                    progressBar.setVisibility(INVISIBLE);
	                                }

	                                @Override
	                                protected void onFailure(OperationBase operation) {
	                                    progressBar.setVisibility(INVISIBLE);
	                                }
	                            });
	                            // operationHandler is used here rather than
	                            // OperationHandler.getInstance(), as in the guid constructor.
	                            operationHandler.sendOperation(uploadAvatar);
	                        }
	                    }));
	                }
	            };
	            // Tapping either the avatar or the small upload icon opens the same chooser.
	            avatar.setOnClickListener(onClickListener);
	            uploadAvatar.setOnClickListener(onClickListener);
			}
        } else {
            // Same size and placement as the upload icon on the own profile.
            frameLayoutParams = new FrameLayout.LayoutParams(scaler.scale(32.0f), scaler.scale(32.0f));
            frameLayoutParams.gravity = Gravity.CENTER;
            frameLayoutParams.leftMargin = scaler.scale(54.0f);
            frameLayoutParams.topMargin = scaler.scale(38.0f);
            toggleFollowing = new ImageView(context);
            toggleFollowing.setLayoutParams(frameLayoutParams);
            frameLayout.addView(toggleFollowing);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is not changed here; when the relationship status changes,
                    // RelationshipStatusChangedObserver swaps the bitmap.
                    entity.toggleFollow(getContext());
                }
            };
            avatar.setOnClickListener(onClickListener);
            toggleFollowing.setOnClickListener(onClickListener);

            // Loaded before the observers are first called at the end of update(), since the
            // relationship observer reads them.
            followBitmap = GetSocial.getInstance().getConfiguration().getBitmap("profileFollow");
            followingBitmap = GetSocial.getInstance().getConfiguration().getBitmap("profileFollowing");
        }

        // A white rounded bar with 8-unit margins holds the following and followers counts side by
        // side.
        linearLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, scaler.scale(48.0f));
        linearLayoutParams.setMargins(scaler.scale(8), scaler.scale(8), scaler.scale(8), scaler.scale(8));
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		CompatibilityManager.viewSetBackground(linearLayout, new RoundedDrawable(Color.WHITE, scaler.scale(4.0f), RoundedDrawable.ROUND_TYPE.ROUNDED));
        addScrollingView(linearLayout);

        // The left and right containers both use width 0 and weight 1, so they split the bar's
        // width equally around the divider.
        linearLayoutParams = new LinearLayout.LayoutParams(0, MATCH_PARENT);
        linearLayoutParams.weight = 1;
        LinearLayout containerLeft = new LinearLayout(context);
        containerLeft.setLayoutParams(linearLayoutParams);
        containerLeft.setOrientation(LinearLayout.VERTICAL);
        containerLeft.setGravity(Gravity.CENTER);
        linearLayout.addView(containerLeft);

        linearLayoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        following = new TextView(context);
        following.setLayoutParams(linearLayoutParams);
        following.setTextSize(14.0f);
        following.setTextColor(0xff323945);
        following.setTypeface(Typeface.DEFAULT_BOLD);
        following.setContentDescription("Following");
        containerLeft.addView(following);

        linearLayoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        TextView textView = new TextView(context);
        textView.setLayoutParams(linearLayoutParams);
        textView.setTextSize(14.0f);
        textView.setTextColor(0xff333333);
        textView.setText(Localisation.getStrings().Following);
        // Tapping the left half opens the list of users this profile follows, keyed by the
        // profile's guid.
        containerLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserList userList = new UserList(getContext());
				userList.setGuid(entityBasic.getGuid());
				userList.setListType(GetUserList.UserListType.FOLLOWING, true);
				next(userList);
			}
		});
        containerLeft.addView(textView);

        // A 1-unit divider between the halves; its colour 0x00000000 is fully transparent, so it
        // only adds spacing.
        linearLayoutParams = new LinearLayout.LayoutParams(scaler.scale(1.0f), MATCH_PARENT);
        View view = new View(context);
        view.setLayoutParams(linearLayoutParams);
        view.setBackgroundColor(0x00000000);
        linearLayout.addView(view);

        linearLayoutParams = new LinearLayout.LayoutParams(0, MATCH_PARENT);
        linearLayoutParams.weight = 1.0f;
        LinearLayout containerRight = new LinearLayout(context);
        containerRight.setLayoutParams(linearLayoutParams);
        containerRight.setOrientation(LinearLayout.VERTICAL);
        containerRight.setGravity(Gravity.CENTER);
        linearLayout.addView(containerRight);

        linearLayoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        followers = new TextView(context);
        followers.setLayoutParams(linearLayoutParams);
        followers.setTextSize(14);
        followers.setTextColor(0xff323945);
        followers.setTypeface(Typeface.DEFAULT_BOLD);
        followers.setContentDescription("Followers");
        // Tapping the right half opens this profile's followers list.
        containerRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				UserList userList = new UserList(getContext());
				userList.setGuid(entityBasic.getGuid());
				userList.setListType(GetUserList.UserListType.FOLLOWERS, true);
				next(userList);
			}
		});
        containerRight.addView(followers);

        linearLayoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        textView = new TextView(context);
        textView.setLayoutParams(linearLayoutParams);
        textView.setTextSize(14);
        textView.setTextColor(0xff333333);
        textView.setText(Localisation.getStrings().Followers);
        containerRight.addView(textView);

        // The chat block is added only on another user's profile, with zero-sized weight-1 spacers
        // before and after it.
        if (!isMyProfile()) {
			linearLayoutParams = new LinearLayout.LayoutParams(0, 0);
			linearLayoutParams.weight = 1;
			view = new View(context);
			view.setLayoutParams(linearLayoutParams);
			addScrollingView(view);

			LinearLayout startChat = new LinearLayout(context);
			startChat.setOrientation(LinearLayout.VERTICAL);
			startChat.setGravity(Gravity.CENTER);
			startChat.setContentDescription("Start Chat");
			startChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Authentication is ensured first, and then the viewer is checked again. If
					// the signed-in user now turns out to be this profile's owner, the chat block
					// is hidden and the title changed; otherwise a Chat screen for this entity
					// opens.
					Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {

						@Override
						public void onAuthenticatedUser() {
							if (session.has(USER)) {
								if (session.get(USER).getGuid().equals(entityBasic.getGuid())) {
									setTitle("My profile");
									startChat.setVisibility(View.GONE);
								} else {
									next(new Chat(getContext(), entity));
								}
							}
						}
					});

				}
			});
			addScrollingView(startChat);

			linearLayoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			textView = new TextView(context);
			textView.setLayoutParams(linearLayoutParams);
			textView.setTextColor(0xff323945);
			textView.setTextSize(18);
			textView.setIncludeFontPadding(false);
			textView.setText(Localisation.getStrings().ProfileSendChatMessageButton);
			startChat.addView(textView);

			linearLayoutParams = new LinearLayout.LayoutParams(scaler.scale(60), scaler.scale(60));
			linearLayoutParams.topMargin = scaler.scale(16);
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(linearLayoutParams);
			imageView.setImageBitmap(GetSocial.getInstance().getConfiguration().getBitmap("profileStartChat"));
			startChat.addView(imageView);

			linearLayoutParams = new LinearLayout.LayoutParams(0, 0);
			linearLayoutParams.weight = 1;
			view = new View(context);
			view.setLayoutParams(linearLayoutParams);
			addScrollingView(view);
		}

        // Each observer is run once directly, so the new views are filled before the observer is
        // registered for later changes.
        entityBasicChangedObserver.onResourceChanged();
        entityBasic.addResourceChangedObserver(entityBasicChangedObserver);

        relationshipStatusChangedObserver.onResourceChanged();
        relationshipStatus.addResourceChangedObserver(relationshipStatusChangedObserver);
    }

    /**
     * False when the session has no user; true only when the session user's guid equals the shown
     * entity's guid.
     */
    private boolean isMyProfile() {
        return session.has(USER) && session.get(USER).getGuid().equals(entityBasic.getGuid());
    }

    /**
     * Sets the round avatar and builds the header background from the same image: a grayscale copy
     * drawn with zero saturation into an RGB_565 bitmap of equal size, then stack-blurred with
     * radius 8.
     */
    private void updateAvatar(Bitmap bitmap) {
        avatar.setBitmap(bitmap);

        Bitmap blurred = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(blurred);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // Blurs the grayscale copy in place, so only the copy is changed and the avatar keeps the
        // original bitmap.
        StackBlurManager.process(blurred, 8);
        blurredAvatar.setImageBitmap(blurred);
    }

    /**
     * Refreshes the two counts and reloads the avatar whenever the entity's basic data changes; it
     * reads entity.getEntityBasic() and casts it to UserBasic for the counts.
     */
    private class EntityBasicChangedObserver extends ResourceChangedObserver {

        public EntityBasicChangedObserver() {
            super(true);
        }

        @Override
        protected void onResourceChanged() {
            following.setText(String.valueOf(((UserBasic) entity.getEntityBasic()).getNumberOfFollowing()));
            followers.setText(String.valueOf(((UserBasic) entity.getEntityBasic()).getNumberOfFollowers()));
            // Requests the avatar image sized to the avatar view's current width and height.
            GetImage getImage = new GetImage(entity.getEntityBasic().getAvatar(), avatar.getWidth(), avatar.getHeight());
            getImage.setObserver(new OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    GetImage getImage = (GetImage) operation;
                    updateAvatar(getImage.bitmap);
                }

                // A failed image load is ignored, so whatever avatar is already shown stays.
                @Override
                protected void onFailure(OperationBase operation) {

                }
            });
            operationHandler.sendOperation(getImage);
        }
    }

    private class RelationshipStatusChangedObserver extends ResourceChangedObserver {

        public RelationshipStatusChangedObserver() {
            super(true);
        }

        @Override
        protected void onResourceChanged() {
            // toggleFollowing and the follow bitmaps exist only on another user's profile, so this
            // guard keeps the own profile from touching them.
            if (!isMyProfile()) {
                // Shows the following bitmap while the viewer follows this user, and the follow
                // bitmap otherwise.
                toggleFollowing.setImageBitmap(relationshipStatus.isFollowing() ? followingBitmap : followBitmap);
            }
        }
    }

    /**
     * Side length in pixels of the square avatar sent on upload, also passed to the image chooser
     * and to the path decoder.
     */
    private static final int SCALE_TO = 640;
}
