/*
 * Stand-in for the native authorisation library, which can't be had here: a
 * Robolectric shadow that takes RdAuth's native methods. Its licence server
 * always refuses: nothing is granted, no secret is saved, and a push address
 * is answered, as the library calls back, with a refusal.
 */
package stubs;

import com.rd.auth.RdAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(RdAuth.class)
public class ShadowRdAuth {
	private static final String REFUSAL = "{\"code\":403,\"msg\":\"the licence server refused this app\"}";

	@Implementation
	protected static void checkAppkey(String appKey, String appSecret, String packageName, String header, String secret) {
	}

	@Implementation
	protected static boolean inited() {
		return false;
	}

	@Implementation
	protected static String enable() {
		return "0-0-0-0-0-0-0";
	}

	@Implementation
	protected static void check(String key, String secret, String packageName, String header) {
	}

	@Implementation
	protected static void getLiveRtmp(String jsonParams) {
		ReflectionHelpers.callStaticMethod(RdAuth.class, "getJniRtmp", ClassParameter.from(String.class, REFUSAL));
	}
}
