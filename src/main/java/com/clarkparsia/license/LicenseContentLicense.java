package com.clarkparsia.license;

import com.google.common.collect.ImmutableMap;

import de.schlichtherle.license.LicenseContent;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * <p>A {@link License} read from verified TrueLicense content. The license data is the content's extra map of
 * strings, with the entries named in {@link LicenseConstants}; the issue and expiration dates are those of the
 * content, the quantity is its consumer amount and the variant is named by its consumer type.</p>
 *
 * <p>The content is read once, here: content without a data map, product or well-formed entries makes the
 * constructor throw, which the validator reports as an invalid license.</p>
 */
final class LicenseContentLicense implements License, LicenseConstants {

	private final License mLicense;

	@SuppressWarnings("unchecked")
	LicenseContentLicense(final LicenseContent theContent) {
		final Map<String, String> aData = (Map<String, String>) theContent.getExtra();

		final String aCompany = aData.get(COMPANY);
		final String aId = aData.get(LICENSE_ID);
		final String aType = aData.get(TYPE);
		// the end of maintenance is kept as milliseconds since the epoch
		final String aMaintenance = aData.get(MAINTENANCE);

		mLicense = new DefaultLicense(new PersonImpl(aData.get(NAME), aData.get(EMAIL), aCompany == null ? null : new CompanyImpl(aCompany)),
		                              aId == null ? null : UUID.fromString(aId),
		                              aData.get(PRODUCT_ID),
		                              aData.get(PRODUCT_VERSION),
		                              aData.get(VERSION_ISSUED),
		                              variant(theContent.getConsumerType()),
		                              aType == null ? null : new LicenseType(aType),
		                              theContent.getConsumerAmount(),
		                              theContent.getIssued(),
		                              theContent.getNotAfter(),
		                              aMaintenance == null ? null : new Date(Long.parseLong(aMaintenance)),
		                              Boolean.parseBoolean(aData.get(DOWNLOAD)),
		                              Boolean.parseBoolean(aData.get(FLOATING)),
		                              aData.get(NOTE),
		                              aData);
	}

	/**
	 * The variant named by the consumer type, ignoring case; the default variant, Community, if it names none.
	 */
	private static LicenseVariant variant(final String theConsumerType) {
		for (LicenseVariant aVariant : LicenseVariant.values()) {
			if (aVariant.name().equalsIgnoreCase(theConsumerType)) {
				return aVariant;
			}
		}

		return LicenseVariant.Community;
	}

	@Override
	public String getNote() {
		return mLicense.getNote();
	}

	@Override
	public boolean isDownload() {
		return mLicense.isDownload();
	}

	@Override
	public boolean isFloating() {
		return mLicense.isFloating();
	}

	@Override
	public UUID getUUID() {
		return mLicense.getUUID();
	}

	@Override
	public ImmutableMap<String, String> getData() {
		return mLicense.getData();
	}

	@Override
	public Date getExpirationDate() {
		return mLicense.getExpirationDate();
	}

	@Override
	public Date getIssueDate() {
		return mLicense.getIssueDate();
	}

	@Override
	public Date getSupportEndDate() {
		return mLicense.getSupportEndDate();
	}

	@Override
	public Person getLicensee() {
		return mLicense.getLicensee();
	}

	@Override
	public String getProduct() {
		return mLicense.getProduct();
	}

	@Override
	public String getVersion() {
		return mLicense.getVersion();
	}

	@Override
	public String getVersionIssued() {
		return mLicense.getVersionIssued();
	}

	@Override
	public int getQuantity() {
		return mLicense.getQuantity();
	}

	@Override
	public LicenseType getType() {
		return mLicense.getType();
	}

	@Override
	public LicenseVariant getVariant() {
		return mLicense.getVariant();
	}
}
