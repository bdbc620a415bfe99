package com.clarkparsia.stardog.security.index;

import com.clarkparsia.openrdf.util.GraphBuilder;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.Indexes;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.SecurityUtil;

import java.util.EnumSet;

import org.mindrot.jbcrypt.BCrypt;
import org.openrdf.model.URI;

/**
 * <p>The security data of a new system index: the version of the security schema that {@link IndexRealm}
 * accepts, the super user "admin" and the user "anonymous", each with its name as password, and the resource "*" of
 * each resource type but users and roles.</p>
 */
public final class DefaultSecurityData {
	private DefaultSecurityData() {
	}

	public static void addTo(final Index theSystemIndex) throws IndexException {
		final SecurityVocabulary aVocab = SecurityVocabulary.getInstance();
		final GraphBuilder aBuilder = new GraphBuilder();

		aBuilder.instance(null, aVocab.securityManager).addProperty(aVocab.version, 2);

		addUser(aBuilder, "admin", true);
		addUser(aBuilder, "anonymous", false);

		// the resource "*" of each type but users and roles (a named user or role is listed as one), so that
		// permissions can be granted on all resources of a type
		for (ResourceType aType : EnumSet.complementOf(EnumSet.of(ResourceType.USER, ResourceType.ROLE))) {
			final URI aTypeUri = SecurityIndexQueries.resourceTypeToUri(aType);
			aBuilder.instance(aTypeUri, SecurityIndexQueries.makeResourceUri(aTypeUri, SecurityUtil.ALL_RESOURCE))
			        .addProperty(aVocab.name, SecurityUtil.ALL_RESOURCE);
		}

		Indexes.add(theSystemIndex, aBuilder.graph());
	}

	private static void addUser(final GraphBuilder theBuilder, final String theName, final boolean theIsSuperUser) {
		final SecurityVocabulary aVocab = SecurityVocabulary.getInstance();

		theBuilder.instance(aVocab.user, SecurityIndexQueries.makeUserUri(theName))
		          .addProperty(aVocab.name, theName)
		          .addProperty(aVocab.superuser, theIsSuperUser)
		          .addProperty(aVocab.enabled, true)
		          .addProperty(aVocab.passwordChangeAllowed, theIsSuperUser)
		          .addProperty(aVocab.hash, BCrypt.hashpw(theName, BCrypt.gensalt(10)));
	}
}
