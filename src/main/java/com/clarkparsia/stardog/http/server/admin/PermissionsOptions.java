package com.clarkparsia.stardog.http.server.admin;

/**
 * One permission to grant or revoke. The action and the resource type travel as the text of their
 * enum constants under the JSON keys "action" and "resourceType", the resource name under
 * "resource".
 */
public final class PermissionsOptions extends JsonOptionsObject {

	private String action;

	private String resourceType;

	private String resource;

	public String getAction() {
		return action;
	}

	public void setAction(String theAction) {
		this.action = theAction;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String theResourceType) {
		this.resourceType = theResourceType;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String theResource) {
		this.resource = theResource;
	}
}
