package im.getsocial.sdk.resources;

/**
 * A slim user for list rows and activity owners: guid, display name and avatar.
 */
public class UserBasicForLists extends EntityBasic {
}
