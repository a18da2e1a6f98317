/*
 * Holds every registered plugin and relays lifecycle events to each in the order they were added,
 * always passing true as the multitasking flag.
 */
package ce.framework.web.plugin;

import java.util.ArrayList;
import java.util.List;

public class PluginManager {
	private List<IPlugin> plugins = new ArrayList<IPlugin>();

	public void addService(IPlugin service) {
		plugins.add(service);
	}

	public void onDestory() {
		for (IPlugin service : plugins)
			service.onDestroy();
	}

	public void onResume() {
		for (IPlugin service : plugins)
			service.onResume(true);
	}

	public void onPause() {
		for (IPlugin service : plugins)
			service.onPause(true);
	}
}
