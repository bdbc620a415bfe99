package com.clarkparsia.stardog.http.server.admin;

/**
 * Body of a request to take a database offline: the name of an OnlineOfflineStrategyType constant
 * under "strategy" and the timeout under "timeout". The server reads the timeout only when a
 * strategy is given.
 */
public final class SetOfflineOptions extends JsonOptionsObject {

	private String strategy;

	private int timeout;

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String theStrategy) {
		this.strategy = theStrategy;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int theTimeout) {
		this.timeout = theTimeout;
	}
}
