/*
 * Keeps the virtual host entries in a map keyed by name and tells registered listeners when
 * entries are created, updated or destroyed. loadConfig hands this list to VHostListUtils to read
 * the file named by Bootstrap. reloadConfig wraps that load in a mark-and-sweep: it clears every
 * visited flag, loads, then destroys and drops each entry still unvisited afterwards. The map and
 * the listener list each serve as their own lock, and notifications go out on a copy of the
 * listeners taken under that lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostList {

	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();

	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public VHostList() {
	}

	public void loadConfig() {
		String configURL = Bootstrap.getVHostsXMLURL();
		// With no configured URL, nothing is loaded and a message goes to standard output instead
		// of the log.
		if (configURL != null) {
			VHostListUtils.loadConfigFile(this, configURL);
		} else {
			System.out.println(Base64.lastIndexOf(1845, ""));
		}
	}

	public void reloadConfig() {
		// Order matters: flags must be false before the load so that only entries marked visited
		// during it survive removeUnvisited. Example: the map holds a and b and the new file lists
		// only a; after the load a is visited and b is not, so listeners get a destroy event for b
		// and b leaves the map.
		clearVisited();
		loadConfig();
		removeUnvisited();
	}

	private final void clearVisited() {
		synchronized (vhostMap) {
			Collection<VHostItem> mapValues = vhostMap.values();
			Iterator<VHostItem> lcIter = mapValues.iterator();
			while (lcIter.hasNext()) {
				VHostItem vhostItem = lcIter.next();
				vhostItem.setVisited(false);
			}
		}
	}

	private final void removeUnvisited() {
		synchronized (vhostMap) {
			// Keys are copied first so entries can be removed from the map inside the loop.
			List<String> mapKeyList = new ArrayList<String>(vhostMap.keySet());
			Iterator<String> lcIter = mapKeyList.iterator();
			while (lcIter.hasNext()) {
				String vhostKey = lcIter.next();
				VHostItem vhostItem = vhostMap.get(vhostKey);
				if (!vhostItem.isVisited()) {
					// Listeners hear about the removal while the map lock is held and before the
					// entry leaves the map.
					notifyVHostItemDestroy(vhostItem);
					vhostMap.remove(vhostKey);
				}
			}
		}
	}

	public Map<String, VHostItem> getVHostMap() {
		// Returns the live map, not a copy; callers who touch it should synchronize on it as this
		// class does.
		return vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void notifyVHostItemCreate(VHostItem vhostItem) {
		ArrayList<IVHostItemNotify> lList = null;
		synchronized (listeners) {
			// Copying lets a listener add or remove listeners during its callback without
			// disturbing this loop, and the callbacks run outside the lock.
			lList = new ArrayList<IVHostItemNotify>(listeners);
		}

		Iterator<IVHostItemNotify> lcIter = lList.iterator();
		while (lcIter.hasNext()) {
			IVHostItemNotify notifyListener = lcIter.next();
			notifyListener.onVHostItemCreate(vhostItem);
		}
	}

	public void notifyVHostItemUpdate(VHostItem vhostItem) {
		ArrayList<IVHostItemNotify> lList = null;
		synchronized (listeners) {
			lList = new ArrayList<IVHostItemNotify>(listeners);
		}

		Iterator<IVHostItemNotify> lcIter = lList.iterator();
		while (lcIter.hasNext()) {
			IVHostItemNotify notifyListener = lcIter.next();
			notifyListener.onVHostItemUpdate(vhostItem);
		}
	}

	public void notifyVHostItemDestroy(VHostItem vhostItem) {
		ArrayList<IVHostItemNotify> lList = null;
		synchronized (listeners) {
			lList = new ArrayList<IVHostItemNotify>(listeners);
		}

		Iterator<IVHostItemNotify> lcIter = lList.iterator();
		while (lcIter.hasNext()) {
			IVHostItemNotify notifyListener = lcIter.next();
			notifyListener.onVHostItemDestroy(vhostItem);
		}
	}

	public List<String> getVHostNames() {
		synchronized (vhostMap) {
			// Returns snapshots, so later changes to the map do not affect them.
			return new ArrayList<String>(vhostMap.keySet());
		}
	}

	public List<VHostItem> getVHostItems() {
		synchronized (vhostMap) {
			return new ArrayList<VHostItem>(vhostMap.values());
		}
	}
}
