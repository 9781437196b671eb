/*
 * Turns the arguments into settings, starts a RemoteGuruPortal and closes it when the JVM shuts
 * down.
 */
package pelvono.remoteGuru;

import java.util.HashMap;

/** Starts the portal: each key=value argument is a setting. */
public class RemoteGuruMain
{
	public static void main(String[] args)
	{
		HashMap<String, String> settings = new HashMap<>();
		for (String arg : args) {
			// Limit 2 keeps later '=' in the value: "a=b=c" sets a to "b=c", and a bare "a" sets a
			// to "".
			String[] pair = arg.split("=", 2);
			settings.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		RemoteGuruPortal portal = new RemoteGuruPortal(null, settings);
		Runtime.getRuntime().addShutdownHook(new Thread(portal::close));
	}
}
