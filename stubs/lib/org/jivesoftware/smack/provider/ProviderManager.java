// Stand-in for the vendor's aSmack (old Smack 3 API): registry of IQ and extension providers by element and namespace.
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderManager {

	private static ProviderManager instance;

	private final Map<String, Object> iqProviders = new ConcurrentHashMap<String, Object>();
	private final Map<String, Object> extensionProviders = new ConcurrentHashMap<String, Object>();

	public static synchronized ProviderManager getInstance() {
		if (instance == null) {
			instance = new ProviderManager();
		}
		return instance;
	}

	/** provider: an IQProvider. */
	public void addIQProvider(String elementName, String namespace, Object provider) {
		// Only an IQProvider is accepted here, unlike Smack, which also takes a Class extending
		// IQ; a Class throws IllegalArgumentException in this stub.
		if (!(provider instanceof IQProvider)) {
			throw new IllegalArgumentException("Provider must be an IQProvider");
		}
		iqProviders.put(key(elementName, namespace), provider);
	}

	public Object getIQProvider(String elementName, String namespace) {
		return iqProviders.get(key(elementName, namespace));
	}

	/** provider: a PacketExtensionProvider. */
	public void addExtensionProvider(String elementName, String namespace, Object provider) {
		if (!(provider instanceof PacketExtensionProvider)) {
			throw new IllegalArgumentException("Provider must be a PacketExtensionProvider");
		}
		extensionProviders.put(key(elementName, namespace), provider);
	}

	public Object getExtensionProvider(String elementName, String namespace) {
		return extensionProviders.get(key(elementName, namespace));
	}

	private static String key(String elementName, String namespace) {
		return "<" + elementName + "/><" + namespace + "/>";
	}
}
