/*
 * Creates a new group chat when the given conversation is null, or edits an existing one
 * otherwise. Everything scrolls in one list: two header rows (a banner with avatar, blurred
 * backdrop and name input, then an "add participants" row) above the participants held in
 * `participants`, which the adapter, the user picker and the save handler all share. Picking an
 * avatar crops it to a square, uploads it and keeps the returned URL in `url`. Participants are
 * seeded from the conversation or from the current user, added through UserList and removed by
 * long press. Save checks the name and participant count, then creates or updates the conversation
 * through QuickBlox and goes back.
 */
package im.getsocial.sdk.UI.content;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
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
import im.getsocial.sdk.UI.components.LoadingIndicator;
import im.getsocial.sdk.UI.components.OverscrollingListView;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.observers.QueueableOperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.CheckUserInfo;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.operations.GetUserList;
import im.getsocial.sdk.operations.UploadImage;
import im.getsocial.sdk.quickblox.Conversation;
import im.getsocial.sdk.quickblox.QuickBlox;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.SimpleStringAdapter;

@SuppressLint("ViewConstructor")
public class GroupProfile extends ContentView {
    /**
     * Edge length in pixels of the square avatar that is uploaded; it is also passed to the
     * chooser and to bitmap loading as the target size.
     */
    private static final int SCALE_TO = 640;

    /**
     * Avatar URL sent on save: the conversation's own avatar when editing, replaced only when an
     * upload succeeds; it stays null for a new group until then.
     */
    private String url;

    private Utilities.Scaler scaler;

    private boolean isNew;

    private UserAdapter userAdapter;

    private OverscrollingListView userListView;

    private AvatarView avatar;
    private ImageView blurredAvatar;
    private TextView save;
    private ImageView uploadAvatar;
    private EditText nameInput;
    private LoadingIndicator progressBar;

    /**
     * Shared by the list adapter, the user picker's unselectable set and the save check, so every
     * change needs userAdapter.notifyDataSetChanged.
     */
    private ResourceFactory<Entity> participants = new ResourceFactory<Entity>(Entity.class);

    public GroupProfile(Context context, final Conversation conversation) {
        super(context);

        // A null conversation selects create mode; the later branches only read the conversation
        // when this is false.
        isNew = (conversation == null);
        scaler = new Utilities.Scaler(getContext());

        setTitle(isNew ? Localisation.getStrings().CreateGroupTitle : Localisation.getStrings().EditGroupTitle);

        if(!isNew){
            url = conversation.getAvatar();
        }

        LinearLayout headerLayout = new LinearLayout(getContext());
        // The header row and the banner frame inside it are both 216 units tall.
        headerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scaler.scale(216.0F)));
        headerLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaler.scale(216.0F));

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(linearLayoutParams);
        frameLayout.setBackgroundColor(0xFF40439F);
        headerLayout.addView(frameLayout);

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        blurredAvatar = new ImageView(context);
        blurredAvatar.setLayoutParams(frameLayoutParams);
        blurredAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frameLayout.addView(blurredAvatar);

        frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        View overlay = new View(context);
        overlay.setLayoutParams(frameLayoutParams);
        // Same hue as the banner background but partly transparent, so the blurred avatar beneath
        // shows through tinted.
        overlay.setBackgroundColor(0xC040439F);
        frameLayout.addView(overlay);

        frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.setMargins(0, scaler.scale(32.0F), 0, 0);
        frameLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        FrameLayout avatarContainer = new FrameLayout(context);
        avatarContainer.setLayoutParams(frameLayoutParams);
        frameLayout.addView(avatarContainer);

        frameLayoutParams = new FrameLayout.LayoutParams(scaler.scale(108.0F), scaler.scale(108.0F));

        avatar = new AvatarView(context);
        avatar.setLayoutParams(frameLayoutParams);
        // updateAvatar writes to both avatar and blurredAvatar, so it can only run after both have
        // been created above.
        updateAvatar(GetSocial.getInstance().getConfiguration().getBitmap("placeholderChatGroupAvatar"));
        avatar.setRound(true);
        avatar.setContentDescription("Avatar");
        avatarContainer.addView(avatar);

        frameLayoutParams = new FrameLayout.LayoutParams(scaler.scale(48.0F), scaler.scale(48.0F));
        frameLayoutParams.gravity = Gravity.CENTER;

        progressBar = new LoadingIndicator(context);
        progressBar.setLayoutParams(frameLayoutParams);
        // INVISIBLE, not GONE, keeps the spinner's space reserved in the avatar container while it
        // is hidden.
        progressBar.setVisibility(View.INVISIBLE);
        avatarContainer.addView(progressBar);

        // Picking a new avatar needs access to the device storage
        if(context.checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            frameLayoutParams = new FrameLayout.LayoutParams(scaler.scale(32.0F), scaler.scale(32.0F));
            frameLayoutParams.gravity = Gravity.CENTER;
            // Margins shift the upload icon right and down from the banner centre, next to the
            // avatar.
            frameLayoutParams.leftMargin = scaler.scale(54.0F);
            frameLayoutParams.topMargin = scaler.scale(12.0F);

            uploadAvatar = new ImageView(context);
            uploadAvatar.setLayoutParams(frameLayoutParams);
            uploadAvatar.setContentDescription("Upload Avatar");
            uploadAvatar.setImageBitmap(GetSocial.getInstance().getConfiguration().getBitmap("profileUpload"));
            frameLayout.addView(uploadAvatar);

            View.OnClickListener onClickListener= new OnClickListener() {
                @Override
                public void onClick(View v) {
                    next(new ImageChooser(getContext(), SCALE_TO, new ImageChooser.OnImageListener() {
                        @Override
                        public void onImagePath(String path) {
                            // A file path is loaded with SCALE_TO bounds and then goes through the
                            // same crop-and-upload path as a chosen bitmap.
                            onImageBitmap(Utilities.getBitmapFromPath(path, SCALE_TO, SCALE_TO, true));
                        }

                        @Override
                        public void onImageBitmap(Bitmap bitmap) {
                            // Any exception while scaling, cropping or sending ends in a toast; a
                            // failure before updateAvatar leaves the old avatar shown.
                            try {
                                // Scale the shorter side to SCALE_TO and crop a centered square
                                float factor = (float) SCALE_TO / Math.min(bitmap.getWidth(), bitmap.getHeight());
                                // Example: a 1280x960 image gives factor 640/960, about 0.667, so
                                // it scales to 853x640 and the crop starts at x = (853-640)/2 =
                                // 106, y = 0.
                                int scaledWidth = Math.round(bitmap.getWidth() * factor);
                                int scaledHeight = Math.round(bitmap.getHeight() * factor);
                                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                                bitmap = Bitmap.createBitmap(bitmap, (scaledWidth - SCALE_TO) / 2, (scaledHeight - SCALE_TO) / 2, SCALE_TO, SCALE_TO);

                                // The new avatar shows at once, but `url` changes only on upload
                                // success, so a queued or failed upload leaves the previous URL
                                // for save.
                                updateAvatar(bitmap);
                                progressBar.setVisibility(View.VISIBLE);

                                UploadImage uploadAvatar = new UploadImage();
                                uploadAvatar.bitmap = bitmap;
                                uploadAvatar.setObserver(new QueueableOperationObserver(true) {
                                    @Override
                                    protected void onSuccess(OperationBase operation) {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        // This URL is what createConversation or
                                        // updateConversation receives when Save is pressed.
                                        url = ((UploadImage) operation).url;
                                    }

                                    @Override
                                    protected void onQueue(OperationBase operation) {
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    protected void onFailure(OperationBase operation) {
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                                operationHandler.sendOperation(uploadAvatar);
                            } catch (Exception e) {
                                Toast.makeText(getContext(), "Something went wrong while processing your image, please try again!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }));
                }
            };
            // Avatar and icon open the same chooser; without storage permission neither is
            // clickable and uploadAvatar stays null.
            avatar.setOnClickListener(onClickListener);
            uploadAvatar.setOnClickListener(onClickListener);
        }

        LinearLayout inputLayout = new LinearLayout(getContext());
        frameLayoutParams = new FrameLayout.LayoutParams(scaler.scale(180.0F), FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.setMargins(0, scaler.scale(8.0F), 0, scaler.scale(32.0F));

        frameLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        inputLayout.setLayoutParams(frameLayoutParams);
        inputLayout.setOrientation(LinearLayout.VERTICAL);

        nameInput = new EditText(context);
        frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        nameInput.setLayoutParams(frameLayoutParams);
        nameInput.setHint(Localisation.getStrings().GroupNameHint);

        if(conversation != null){
            nameInput.setText(conversation.getName());
        }

        nameInput.setSingleLine();
        nameInput.setGravity(Gravity.CENTER_HORIZONTAL);
        nameInput.setTextColor(Color.WHITE);
        nameInput.setBackgroundDrawable(null);
        nameInput.setHintTextColor(Color.WHITE);
        nameInput.setMinEms(20);
        nameInput.setMinWidth(scaler.scale(164.0F));
        nameInput.setContentDescription("Group Name Input");
        // Group names are capped at 16 characters as they are typed.
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        inputLayout.addView(nameInput);

        View line = new View(getContext());
        frameLayoutParams = new FrameLayout.LayoutParams(scaler.scale(174.0F), scaler.scale(1.0F));
        // The negative top margin pulls the underline up so it sits beneath the text of the
        // borderless input.
        frameLayoutParams.setMargins(scaler.scale(4.0F), -scaler.scale(16.0F), 0, 0);
        frameLayoutParams.gravity = 14;
        line.setLayoutParams(frameLayoutParams);
        line.setBackgroundColor(Color.WHITE);
        inputLayout.addView(line);

        frameLayout.addView(inputLayout);

        LinearLayout participantsLayout = new LinearLayout(getContext());
        participantsLayout.setGravity(Gravity.CENTER_VERTICAL);
        participantsLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        participantsLayout.setBackgroundColor(Color.WHITE);
        participantsLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams addParticipantsIconParams = new LinearLayout.LayoutParams(scaler.scale(48.0F), scaler.scale(48.0F));
        addParticipantsIconParams.setMargins(scaler.scale(16.0F), scaler.scale(12.0F), scaler.scale(16.0F), scaler.scale(12.0F));

        ImageView addParticipantsIcon = new ImageView(context);
        addParticipantsIcon.setImageBitmap(GetSocial.getInstance().getConfiguration().getBitmap("addParticipants"));
        addParticipantsIcon.setContentDescription("Add Participants");
        addParticipantsIcon.setLayoutParams(addParticipantsIconParams);

        TextView title = new TextView(context);
        Utilities.setTextStyle(title, GetSocial.getInstance().getConfiguration().getTextStyle("link"));
        title.setText(Localisation.getStrings().GroupChatAddParticipants);
        title.setGravity(Gravity.CENTER_VERTICAL);

        participantsLayout.addView(addParticipantsIcon);
        participantsLayout.addView(title);

        participantsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserList userList = new UserList(getContext());
                userList.setTitle(Localisation.getStrings().GroupChatAddParticipants);
                // The picker lists users the current session user follows, identified by that
                // user's guid.
                userList.setGuid(session.get(Session.Entity.Type.USER).getGuid());
                userList.setListType(GetUserList.UserListType.FOLLOWING, false);
                // Users already in the group can't be picked a second time.
                userList.setUnselectableUsers(participants);
                userList.setOnUsersSelectedListener(new UserList.OnUsersSelectedListener() {
                    @Override
                    public void onUsersSelected(ResourceFactory<Entity> users) {
                        // Picked users are appended after the existing participants.
                        participants.append(users);
                        userAdapter.notifyDataSetChanged();
                    }
                });
                next(userList);
            }
        });

        ShapeDrawable divider = new ShapeDrawable(new RectShape());
        divider.getPaint().setColor(0xFFBDA987);
        divider.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        divider.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
        // The divider drawable is given the same 4-unit height that the list uses between rows.
        divider.setIntrinsicHeight(scale(4));

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        linearLayoutParams.weight = 1.0f;

        userAdapter = new UserAdapter(getContext(), participants);
        userAdapter.setEnableToggleFollow(false);

        userListView = new OverscrollingListView(context, null, null);
        userListView.setLayoutParams(linearLayoutParams);
        userListView.setCacheColorHint(0);
        userListView.setDividerHeight(scale(4));
        userListView.setDivider(divider);
        // Two header views come before the participants, so row position 3 maps to participant
        // index 3 - 2 = 1.
        userListView.addHeaderView(headerLayout);
        userListView.addHeaderView(participantsLayout);
        userListView.setAdapter(userAdapter);
        userListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The header rows above the participants have nothing to remove.
                if (position < userListView.getHeaderViewsCount()) {
                    return false;
                }
                // The header count is subtracted again instead of hard-coding 2, so the mapping
                // holds if headers change.
                Entity user = participants.get(position - userListView.getHeaderViewsCount());

                // The current user can't remove themselves from the group
                if(user.getEntityBasic().getGuid().contentEquals(Session.getInstance().get(Session.Entity.Type.USER).getGuid())){
                    // Returning true consumes the long press without offering removal for the
                    // current user.
                    return true;
                }

                new AlertDialog.Builder(getContext()).setAdapter(new SimpleStringAdapter(getContext(), new String[]{Localisation.getStrings().GroupChatRemoveUser}), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the position captured at long-press time, so the list must not
                        // change between the press and the choice.
                        participants.remove(participants.get(position - userListView.getHeaderViewsCount()));
                        userAdapter.notifyDataSetChanged();
                    }
                }).create().show();
                return true;
            }
        });

        if(!isNew){
            if(conversation.getAvatar() != null) {
                GetImage getImage = new GetImage(conversation.getAvatar(), avatar.getWidth(), avatar.getHeight());
                getImage.setObserver(new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        updateAvatar(((GetImage) operation).bitmap);
                    }

                    // On failure the placeholder avatar set earlier stays in place.
                    @Override
                    protected void onFailure(OperationBase operation) {

                    }
                });
                OperationHandler.getInstance().sendOperation(getImage);
            }

            // Each participant id is resolved to an Entity through QuickBlox before being added.
            for(String quickBloxId : conversation.getParticipants()){
                participants.add(QuickBlox.getInstance().getParticipant(quickBloxId));
            }
            userAdapter.notifyDataSetChanged();
        }else{
            // A new group starts with only the current user, fetched by CheckUserInfo; if that
            // fails the list starts empty.
            CheckUserInfo checkUserInfo = new CheckUserInfo();
            checkUserInfo.setObserver(new OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    participants.add(((CheckUserInfo) operation).user);
                    userAdapter.notifyDataSetChanged();
                }

                @Override
                protected void onFailure(OperationBase operation) {

                }
            });
            operationHandler.sendOperation(checkUserInfo);
        }

        addStaticView(userListView);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaler.scale(48.0F));

        save = new TextView(context);
        Utilities.setTextStyle(save, GetSocial.getInstance().getConfiguration().getTextStyle("callToAction"));
        save.setLayoutParams(linearLayoutParams);
        save.setText(Localisation.getStrings().SaveButton);
        save.setBackgroundColor(0);
        save.setContentDescription("Save");
        save.setGravity(Gravity.CENTER);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a whitespace-only name count as empty.
                String name = nameInput.getText().toString().trim();

                if (name.length() == 0) {
                    Toast.makeText(getContext(), Localisation.getStrings().GroupChatNoName, Toast.LENGTH_LONG).show();
                } else if (participants.size() < 2) {
                    Toast.makeText(getContext(), Localisation.getStrings().GroupChatNoParticipants, Toast.LENGTH_LONG).show();
                } else {
                    // Removing the listener stops a second tap from saving twice; nothing sets it
                    // again, so Save works once per screen.
                    save.setOnClickListener(null);

                    if(isNew) {
                        // Creating waits for the new conversation before going back, while
                        // updating goes back right away.
                        QuickBlox.getInstance().createConversation(participants, url, name, new QuickBlox.OnConversationListener() {
                            @Override
                            public void onConversation(Conversation conversation) {
                                previous();
                            }
                        });
                    }else{
                        QuickBlox.getInstance().updateConversation(conversation, participants, url, name);
                        previous();
                    }
                }
            }
        });
        addStaticView(save);
    }

    // Shows the bitmap as avatar and a greyscale, blurred copy as header background
    private void updateAvatar(Bitmap bitmap){
        // The avatar view gets the bitmap as given; the copy below is only for the banner.
        avatar.setBitmap(bitmap);

        // The copy has the source's size and is drawn through a zero-saturation colour matrix,
        // which turns it greyscale.
        Bitmap blurred = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(blurred);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        // The greyscale copy is blurred with a parameter of 8 before becoming the banner backdrop.
        StackBlurManager.process(blurred, 8);
        blurredAvatar.setImageBitmap(blurred);
    }
}
