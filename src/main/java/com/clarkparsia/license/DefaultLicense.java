/*
 * Immutable license value and its fluent builder: callers start with to(...), set fields through
 * chained Builder methods, then call build(). build fills in defaults (issue date of now, a random
 * UUID, version issued taken from version) and passes everything to the public constructor. The
 * constructor checks licensee and product again and copies the metadata into an ImmutableMap. The
 * getters return the stored values, and equals and hashCode both work over the same fifteen
 * fields.
 */
package com.clarkparsia.license;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * <p>Default license implementation.</p>
 *
 */
public final class DefaultLicense implements License {

	private final Person mPerson;

	private final String mProductId;

	private final ImmutableMap<String, String> mMetadata;

	private final String mVersion;

	private final String mVersionIssued;

	private final int mQuantity;

	private final LicenseType mType;

	private final LicenseVariant mVariant;

	private final String mNote;

	private final Date mIssueDate;

	private final Date mExpirationDate;

	private final Date mSupportEndDate;

	private final UUID mId;

	private final boolean mFloating;

	private final boolean mDownload;

	public DefaultLicense(Person thePerson,
	                      UUID theId,
	                      String theProductId,
	                      String theVersion,
	                      String theVersionIssued,
	                      LicenseVariant theVariant,
	                      LicenseType theType,
	                      int theQuantity,
	                      Date theIssueDate,
	                      Date theExpirationDate,
	                      Date theSupportEndDate,
	                      boolean theDownload,
	                      boolean theFloating,
	                      String theNote,
	                      Map<String, String> theMetadata) {
		// Checked here as well as in build() because the constructor is public and can be called
		// directly; a null licensee or product throws IllegalArgumentException.
		checkArgument(thePerson != null, "You must supply an email address for the licensee");
		checkArgument(theProductId != null, "You must supply a product to be licensed.");

		mDownload = theDownload;
		mFloating = theFloating;
		mIssueDate = theIssueDate;
		mSupportEndDate = theSupportEndDate;
		mExpirationDate = theExpirationDate;
		mPerson = thePerson;
		mProductId = theProductId;
		// Copying detaches the license from the builder's map, so later addMetadata calls on the
		// builder don't change an already built license; ImmutableMap.copyOf throws
		// NullPointerException for a null map or any null key or value.
		mMetadata = ImmutableMap.copyOf(theMetadata);

		mVersion = theVersion;
		mVersionIssued = theVersionIssued;
		mQuantity = theQuantity;
		mType = theType;
		mVariant = theVariant;
		mNote = theNote;
		mId = theId;
	}

	@Override
	public String getNote() {
		return mNote;
	}

	@Override
	public boolean isDownload() {
		return mDownload;
	}

	@Override
	public boolean isFloating() {
		return mFloating;
	}

	@Override
	public UUID getUUID() {
		return mId;
	}

	@Override
	public ImmutableMap<String, String> getData() {
		return mMetadata;
	}

	@Override
	public Date getExpirationDate() {
		return mExpirationDate;
	}

	@Override
	public Date getIssueDate() {
		return mIssueDate;
	}

	@Override
	public Date getSupportEndDate() {
		return mSupportEndDate;
	}

	@Override
	public Person getLicensee() {
		return mPerson;
	}

	@Override
	public String getProduct() {
		return mProductId;
	}

	@Override
	public String getVersion() {
		return mVersion;
	}

	@Override
	public String getVersionIssued() {
		return mVersionIssued;
	}

	@Override
	public int getQuantity() {
		return mQuantity;
	}

	@Override
	public LicenseType getType() {
		return mType;
	}

	@Override
	public LicenseVariant getVariant() {
		return mVariant;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fifteen fields that equals compares, so equal licenses always hash
		// equally; the int and boolean fields are boxed by the varargs call.
		return Objects.hashCode(mId, mVersion, mIssueDate, mExpirationDate, mSupportEndDate, mProductId, mMetadata, mVariant, mType, mPerson, mQuantity,
		                        mFloating, mVersionIssued, mNote, mDownload);
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == this) {
			return true;
		}
		else if (theObj instanceof DefaultLicense) {
			DefaultLicense aLicense = (DefaultLicense) theObj;

			// Two licenses are equal only when every field matches, including UUID and issue date,
			// so two builds from identical input with different generated UUIDs are not equal.
			return Objects.equal(mVersion, aLicense.mVersion) &&
				   Objects.equal(mIssueDate, aLicense.mIssueDate) && Objects.equal(mExpirationDate, aLicense.mExpirationDate) &&
				   Objects.equal(mSupportEndDate, aLicense.mSupportEndDate) &&
			       Objects.equal(mProductId, aLicense.mProductId) && Objects.equal(mMetadata, aLicense.mMetadata) &&
			       Objects.equal(mVariant, aLicense.mVariant) && Objects.equal(mType, aLicense.mType) &&
			       Objects.equal(mPerson, aLicense.mPerson) && Objects.equal(mId, aLicense.mId) &&
			       Objects.equal(mFloating, aLicense.mFloating) && Objects.equal(mDownload, aLicense.mDownload) &&
			       Objects.equal(mVersionIssued, aLicense.mVersionIssued) && Objects.equal(mNote, aLicense.mNote) &&
			       Objects.equal(mQuantity, aLicense.mQuantity);
		}

		return false;
	}

	/**
	 * A null licensee is accepted here and only rejected when build() runs.
	 */
	public static Builder to(Person theLicensee) {
		return new Builder(theLicensee);
	}

	public static Builder to(String theName, String theEmail, String theCompany) {
		// A null company name gives the PersonImpl a null company rather than a CompanyImpl
		// wrapping null.
		return to(new PersonImpl(theName, theEmail, theCompany == null ? null : new CompanyImpl(theCompany)));
	}

	/**
	 * <p>Builder for DefaultLicense</p>
	 *
	 */
	public static final class Builder {

		/**
		 * Sentinel for expiresIn meaning no expiration date; it has the same value as
		 * NO_MAINTENANCE, so either constant works in either method.
		 */
		public static final long NO_DURATION = Long.MIN_VALUE;

		public static final long NO_MAINTENANCE = Long.MIN_VALUE;

		private String mVersionIssued;

		private Date mExpirationDate = null;

		private String mProductId;

		/**
		 * Starts as a fresh mutable map; metadata(...) replaces it with the caller's own map,
		 * after which addMetadata writes into that caller's map.
		 */
		private Map<String, String> mMetadata = Maps.newHashMap();

		private String mVersion;

		/**
		 * Defaults when not set: a quantity of one and the Community variant, while type stays
		 * null.
		 */
		private int mQuantity = 1;

		private LicenseType mType;

		private LicenseVariant mVariant = LicenseVariant.Community;

		private Date mSupportEndDate = null;

		private Date mIssueDate;

		private Person mPerson;

		private UUID mId;

		private boolean mFloating;

		private boolean mDownload;

		private String mNote;

		public Builder(Person thePerson) {
			mPerson = thePerson;
		}

		public Builder note(String theNote) {
			mNote = theNote;

			return this;
		}

		public Builder download(boolean theDownload) {
			mDownload = theDownload;

			return this;
		}

		public Builder floating(boolean theFloating) {
			mFloating = theFloating;

			return this;
		}

		public Builder uuid(UUID theId) {
			mId = theId;

			return this;
		}

		public Builder issued(Date theDate) {
			mIssueDate = theDate;

			return this;
		}

		public Builder versionIssued(String theVersion) {
			mVersionIssued = theVersion;

			return this;
		}

		public Builder variant(LicenseVariant theVariant) {
			mVariant = theVariant;

			return this;
		}

		public Builder expiresIn(long theDuration,
		                         TimeUnit theUnit) {
			if (theDuration == NO_DURATION) {
				mExpirationDate = null;
			}
			else {
				// The date is computed from the clock when this method is called, not at build();
				// e.g. expiresIn(30, TimeUnit.DAYS) adds 2,592,000,000 ms to the current time.
				mExpirationDate = new Date(System.currentTimeMillis() + theUnit.toMillis(theDuration));
			}

			return this;

		}

		public Builder expiresOn(Date theDate) {
			mExpirationDate = theDate;

			return this;
		}

		public Builder product(String theProduct) {
			mProductId = theProduct;

			return this;
		}

		public Builder version(String theVersion) {
			// The cleaned string is what gets validated, stored and shown in the error; an invalid
			// expression throws IllegalArgumentException here, before build().
			String aVersion = VersionValidator.cleanVersion(theVersion);

			checkArgument(VersionValidator.isValidVersionExpression(aVersion), "%s is not a valid version number.", aVersion);

			mVersion = aVersion;

			return this;
		}

		public Builder metadata(Map<String, String> theMeta) {
			mMetadata = theMeta;

			return this;
		}

		public Builder addMetadata(String theKey, String theValue) {
			mMetadata.put(theKey, theValue);

			return this;
		}

		public Builder quantity(int theQuantity) {
			mQuantity = theQuantity;

			return this;
		}

		public Builder type(LicenseType theType) {
			mType = theType;

			return this;
		}

		public Builder supportFor(long theDuration,
		                          TimeUnit theUnit) {
			if (theDuration == NO_MAINTENANCE) {
				mSupportEndDate = null;
			}
			else {
				// As in expiresIn, the end date is fixed relative to the time of this call.
				mSupportEndDate = new Date(System.currentTimeMillis() + theUnit.toMillis(theDuration));
			}

			return this;
		}

		public Builder supportUntil(Date theDate) {
			mSupportEndDate = theDate;

			return this;
		}

		public DefaultLicense build() {
			checkArgument(mPerson != null, "You must supply an email address for the licensee");
			checkArgument(mProductId != null, "You must supply a product to be licensed.");
			checkArgument(mVersion != null, "Version must be specified.");

			// A version containing '*' is a wildcard expression and can't serve as the version
			// issued, so version 2.1 defaults version issued to 2.1, while version 2.* with no
			// versionIssued call fails the check below.
			if (mVersionIssued == null && !mVersion.contains("*")) { // if version issued was not explicitly given
				// use the version as the version issued
				mVersionIssued = mVersion;
			}

			checkArgument(mVersionIssued != null, "Version issued must be specified.");
			checkArgument(!mVersionIssued.contains("*"), "Version issued cannot contain wildcard numbers.");

			// Defaults are written back into the builder's fields, so calling build() again on the
			// same builder reuses the same issue date, UUID and version issued instead of
			// generating new ones.
			if (mIssueDate == null) {
				mIssueDate = new Date();
			}

            if (mId == null) {
                mId = UUID.randomUUID();
            }

			return new DefaultLicense(mPerson,
			                          mId,
			                          mProductId,
			                          mVersion,
			                          mVersionIssued,
			                          mVariant,
			                          mType,
			                          mQuantity,
			                          mIssueDate,
			                          mExpirationDate,
			                          mSupportEndDate,
					                  mDownload,
                                      mFloating,
			                          mNote,
			                          mMetadata);
		}
	}
}
