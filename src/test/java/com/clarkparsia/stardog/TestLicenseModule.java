/*
 * Guice binds StardogLicense to one provider whose instance is shared within the injector. The
 * provider gets sun.misc.Unsafe by reflection, allocates a StardogLicense without running any
 * constructor, and then sets its private info field to a TestInfo. TestInfo reports every limit at
 * the largest int or long and every feature flag as true. Fields of the licence other than info
 * keep their default values, because no constructor or initializer runs.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.license.LicenseInfo;
import com.clarkparsia.license.LicenseType;
import com.google.common.collect.ImmutableMap;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

/**
 * Test double for the licence: binds {@link StardogLicense} to an instance that holds a licence with
 * no limits, made without running the check of its constructor. Registered for tests only, through
 * src/test/resources/META-INF/services, so tests begin behind the licence check.
 */
public final class TestLicenseModule extends AbstractModule implements StardogModule {
	@Override
	protected void configure() {
		// Singleton scope runs get once per injector, so every injection point receives the same
		// licence object.
		bind(StardogLicense.class).toProvider(LicenseProvider.class).in(Singleton.class);
	}

	private static final class LicenseProvider implements Provider<StardogLicense> {
		@Override
		public StardogLicense get() {
			try {
				Field aUnsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
				aUnsafeField.setAccessible(true);
				Object aUnsafe = aUnsafeField.get(null);
				// allocateInstance skips constructors and field initializers, so at this point
				// each field holds its zero, false or null default.
				StardogLicense aLicense = (StardogLicense) aUnsafe.getClass().getMethod("allocateInstance", Class.class).invoke(aUnsafe, StardogLicense.class);
				Field aInfo = StardogLicense.class.getDeclaredField("info");
				aInfo.setAccessible(true);
				aInfo.set(aLicense, new TestInfo());
				return aLicense;
			}
			catch (Exception e) {
				// Any reflective failure, such as a JVM without sun.misc.Unsafe or a
				// StardogLicense with no field named info, surfaces as an unchecked exception from
				// get.
				throw new RuntimeException(e);
			}
		}
	}

	private static final class TestInfo implements LicenseInfo {
		/**
		 * Limits are written as decimal strings, so Integer.MAX_VALUE is stored as "2147483647".
		 */
		private final Map<String, String> mData = ImmutableMap.<String, String>builder()
			.put("license_id", "test")
			.put("database.size.limit", String.valueOf(Long.MAX_VALUE))
			.put("database.count.limit", String.valueOf(Integer.MAX_VALUE))
			.put("database.connection.limit", String.valueOf(Integer.MAX_VALUE))
			.put("reasoning.schema.size.limit", String.valueOf(Integer.MAX_VALUE))
			.put("icv.size.limit", String.valueOf(Integer.MAX_VALUE))
			.put("icv.constraints.external", "true")
			.put("search.index.limit", String.valueOf(Long.MAX_VALUE))
			.put("search.query.limit", String.valueOf(Integer.MAX_VALUE))
			.put("logging.allowed", "true")
			.put("security.users.editable", "true")
			.put("security.users.limit", String.valueOf(Integer.MAX_VALUE))
			.put("security.roles.limit", String.valueOf(Integer.MAX_VALUE))
			.build();

		public String getProductId() { return "stardog"; }
		public String getVersion() { return Stardog.VERSION; }
		public String getName() { return "test"; }
		public String getEmail() { return "test@localhost"; }
		public String getCompany() { return "test"; }
		public LicenseType getType() { return null; }
		public Date getIssueDate() { return new Date(); }
		public Date getExpirationDate() { return null; }
		public Date getSupportEndDate() { return null; }
		/**
		 * Long.MAX_VALUE keeps the remaining time from reaching zero.
		 */
		public long getTimeLeft() { return Long.MAX_VALUE; }
		public Map<String, String> getData() { return mData; }
	}
}
