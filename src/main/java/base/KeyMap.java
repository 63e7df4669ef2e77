package base;

import java.util.HashMap;
import java.util.Map;

import app.media.RemoteKey;

/**
 * Key codes mapped to remote actions. Each mapping is stored under its preference key,
 * pref_control_&lt;name&gt;, which stands for the RemoteKey of that name.
 */
public class KeyMap {
	public static final String PREFIX = "pref_control_";

	public final Map<String, Integer> mappings = new HashMap<>();

	/** The action the key code is mapped to, or NOT_MAPPED for a free key. */
	public RemoteKey remoteKeyFor(int keyCode) {
		for (Map.Entry<String, Integer> mapping : mappings.entrySet()) {
			Integer mapped = mapping.getValue();
			if (mapped != 0 && mapped == keyCode)
				return RemoteKey.valueOf(mapping.getKey().substring(PREFIX.length()).toUpperCase());
		}
		return RemoteKey.NOT_MAPPED;
	}
}
