package im.getsocial.sdk.operations;

import android.content.Context;
import android.content.SharedPreferences;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.Cache;
import im.getsocial.sdk.operation.Operation;

/**
 * Cache housekeeping after the USER entity changed: when the user differs from the one last seen
 * (or was removed), the old user's entries are dropped (users/<old>... and, for the current game,
 * games/<game>/users/<old>...). Sends no request.
 */
public class ManageUserCache extends Operation {

	@Override
	public void execute() {
		SharedPreferences preferences = operationHandler.getApplicationContext().getSharedPreferences(ManageGameCache.PREFERENCES, Context.MODE_PRIVATE);
		String guid = session.has(Session.Entity.Type.USER) ? session.get(Session.Entity.Type.USER).getGuid() : null;
		String old = preferences.getString("user", null);
		if (old != null && !old.equals(guid)) {
			Cache.getInstance().remove("users/" + old);
			if (session.has(Session.Entity.Type.GAME)) {
				Cache.getInstance().remove("games/" + session.get(Session.Entity.Type.GAME).getGuid() + "/users/" + old);
			}
		}
		preferences.edit().putString("user", guid).commit();
		callObserversOnSuccess();
	}
}
