package com.dianping.neocortex.api;

import com.dianping.lion.client.LionException;
import com.dianping.neocortex.configure.NeocortexConfig;

public class EnvironmentInit {

	private EnvironmentInit() {
	}

	/**
	 * Initialize the Neocortex config from LION.
	 * 
	 * @throws LionException
	 */
	public static void initNeocortexConfig() throws LionException {
		// Only the constructor's side effects matter here; the new instance is discarded.
		new NeocortexConfig();
	}
}
