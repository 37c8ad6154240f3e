// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves: the interface
// of the class that AIR loads for a native extension.
package com.adobe.fre;

public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
