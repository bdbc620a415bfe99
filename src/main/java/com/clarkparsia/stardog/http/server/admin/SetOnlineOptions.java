package com.clarkparsia.stardog.http.server.admin;

/**
 * Body of a request to bring a database online. The strategy is the name of an
 * OnlineOfflineStrategyType constant under the JSON key "strategy".
 */
public final class SetOnlineOptions extends JsonOptionsObject {

	private String strategy;

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String theStrategy) {
		this.strategy = theStrategy;
	}
}
