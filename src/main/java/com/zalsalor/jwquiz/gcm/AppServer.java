/*
 * Stores a new push registration token and posts it to the player endpoint with the update action.
 * On reply, it records in SessionManager whether the token was sent and whether notifications are
 * on.
 */
package com.zalsalor.jwquiz.gcm;

import com.zalsalor.jwquiz.utilities.URLS;

import com.zalsalor.jwquiz.utilities.ACTION;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FIELD;
import com.zalsalor.jwquiz.utilities.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {

	private static String _gcm_register_id;

	public static void updateGcmRegisterId(String newGcmRegisterId){
		_gcm_register_id = newGcmRegisterId;
		Map<String, String> params = new HashMap<>();

		params.put(FIELD.ACTION, ACTION.UPDATE);
		params.put(FIELD.GCM_REGISTER_ID, _gcm_register_id);
		JSONObject jsonObject = new JSONObject(params);

		new CustomRequest2(URLS.PLAYER_PLAYER_URL, jsonObject, new CustomRequest2Listener() {
			@Override
			public void onResponse(JSONObject response) {
				// A reply without an integer success field leaves success at 0, so the reply
				// counts as a failure.
				int success = 0;
				try {
					success = response.getInt(FIELD.SUCCESS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reads the static token when the reply arrives, not when the request was sent. An
				// empty token means unregistering, so a successful reply turns notify off: success
				// 1 gives notify false.
				if (_gcm_register_id.length() > 0){
					SessionManager.getInstance().setGCMTokenSent(success > 0);
					SessionManager.getInstance().setNotify(success > 0);
				} else {
					SessionManager.getInstance().setNotify(!(success > 0));
					SessionManager.getInstance().setGCMTokenSent(false);
				}
			}

			@Override
			public void onError(Exception exception) {
				exception.printStackTrace();
			}
		});
	}

}
