/*
 * Loads the session game's configuration from games/<gameGuid>/for_session and parses the "data"
 * object into the public fields, which observers read after success. When the chat summary carries
 * credentials they are passed to the chat client. A separate operation is then posted to fetch the
 * game's invite image, and success is reported without waiting for it. Without a game entity in
 * the session, failure is reported and no request is made.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.quickblox.QuickBlox;
import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.ChatSummary;
import im.getsocial.sdk.resources.EntityBasic;
import im.getsocial.sdk.resources.GameBasic;
import im.getsocial.sdk.resources.InviteProvider;
import im.getsocial.sdk.resources.PushNotificationsSummary;
import im.getsocial.sdk.util.Log;

import org.json.JSONException;

public class CheckGameInfo extends Operation {
	public GameBasic game;
	public EntityBasic developer;
    public PushNotificationsSummary pushNotificationsSummary;
	public ResourceFactory<InviteProvider> inviteProviders;
	public ChatSummary chatSummary;

	/**
	 * True with the no-argument constructor; it both allows a cached answer and makes the cache
	 * preferred over the network.
	 */
	private boolean readFromCache;

	public CheckGameInfo() {
		this(true);
	}

	public CheckGameInfo(boolean readFromCache) {
		this.readFromCache = readFromCache;
	}

	@Override
	public void execute() {
		final Session session = Session.getInstance();
		if (session.has(Session.Entity.Type.GAME)) {
			GetSocialCommunication communication = new GetSocialCommunication("games/" + session.get(Session.Entity.Type.GAME).getGuid() + "/for_session");
			communication.setOperation(GetSocialCommunication.Operation.READ);
			communication.setUseCacheRead(readFromCache);
			communication.setPreferCache(readFromCache);
			communication.setObserver(new CommunicationObserver(false) {

				@Override
				protected void onComplete(Communication communication) {
					try {
						// Fields are assigned in order, so a missing key throws midway and leaves
						// the earlier fields set and the later ones unchanged.
						game = new ResourceFactory<GameBasic>(GameBasic.class, communication.getResponseBodyAsJSONObject().getJSONObject("data").getJSONObject("game")).get(0);
						developer = new ResourceFactory<EntityBasic>(EntityBasic.class, communication.getResponseBodyAsJSONObject().getJSONObject("data").getJSONObject("developer").getJSONObject("data")).get(0);
                        pushNotificationsSummary = new ResourceFactory<PushNotificationsSummary>(PushNotificationsSummary.class, communication.getResponseBodyAsJSONObject().getJSONObject("data").getJSONObject("pushNotificationsSummary")).get(0);
						// Invite providers keep the whole factory; every other field takes only
						// the first parsed item via get(0).
						inviteProviders = new ResourceFactory<InviteProvider>(InviteProvider.class, communication.getResponseBodyAsJSONObject().getJSONObject("data").getJSONObject("inviteProviders"));
						chatSummary = new ResourceFactory<ChatSummary>(ChatSummary.class, communication.getResponseBodyAsJSONObject().getJSONObject("data").getJSONObject("chatSummary")).get(0);

						// Without credentials, no chat credentials are set.
						if (chatSummary.hasCredentials()) {
							QuickBlox.getInstance().setCredentials(chatSummary.getQuickBloxAppId(), chatSummary.getQuickBloxAppAuthKey(), chatSummary.getQuickBloxAppSecret(), chatSummary.getQuickBloxFilter());
						}

						// The image fetch is posted through the handler as its own operation, so a
						// failed download does not affect this operation's result.
						GetImage getInviteImageOperation = new GetImage(game.getInviteImage(), 0, 0);
						OperationHandler.getInstance().sendOperation(getInviteImageOperation);

						callObserversOnSuccess();
					} catch (JSONException e) {
						Log.e(this.getClass().getSimpleName(), e, e.getMessage());
						// Failure is reported only when forceRefresh returns false; when it
						// returns true, observers are not notified here.
						if (!communication.forceRefresh()) callObserversOnFailure();
					} catch (ParsingException e) {
						Log.e(this.getClass().getSimpleName(), e, e.getMessage());
						if (!communication.forceRefresh()) callObserversOnFailure();
					}
				}

				@Override
				protected void onFailure(Communication communication) {
					callObserversOnFailure();
				}

			});

			// Submitted to the shared communication pool, so the reply arrives off the calling
			// thread.
			communicator.submit(communication);
		}
		else {
			callObserversOnFailure();
		}
	}
}
