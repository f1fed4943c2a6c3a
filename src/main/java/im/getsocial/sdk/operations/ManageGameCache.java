package im.getsocial.sdk.operations;

import android.content.Context;
import android.content.SharedPreferences;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.Cache;
import im.getsocial.sdk.operation.Operation;

/**
 * Cache housekeeping after the game was checked: when the game differs from the one last seen,
 * the entries under the old game's path are dropped. Sends no request.
 */
public class ManageGameCache extends Operation {
	static final String PREFERENCES = "getsocial_cache_owners";

	@Override
	public void execute() {
		SharedPreferences preferences = operationHandler.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String guid = session.has(Session.Entity.Type.GAME) ? session.get(Session.Entity.Type.GAME).getGuid() : null;
		String old = preferences.getString("game", null);
		if (old != null && !old.equals(guid)) {
			Cache.getInstance().remove("games/" + old);
		}
		preferences.edit().putString("game", guid).commit();
		callObserversOnSuccess();
	}
}
