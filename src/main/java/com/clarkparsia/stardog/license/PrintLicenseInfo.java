/*
 * Validates a license file for the "stardog" product at the running Stardog version, then prints
 * its fields to standard output. The output has one labelled line per field, followed by a
 * Key/Value table of the license's extra data.
 */
package com.clarkparsia.stardog.license;

import com.clarkparsia.common.base.Dates;
import com.clarkparsia.license.LicenseInfo;
import com.clarkparsia.license.LicenseValidator;
import com.clarkparsia.license.Licenses;
import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.util.TextTabularOutput;

import java.io.File;
import java.util.Map;

/**
 * Prints to stdout license info
 */
public class PrintLicenseInfo {
	public static void main(String[] theArgs) throws Exception {
		// With no license file argument it prints usage to standard error and exits with status 1
		// before any file is read.
		if (theArgs.length == 0) {
			System.err.println("Usage: " + PrintLicenseInfo.class.getSimpleName() + " license-file [verify]");
			System.err.println("Prints the license info");
			System.err.println();
			System.exit(1);
		}

		File aFile = new File(theArgs[0]);

		LicenseValidator aValidator = LicenseValidator.forProduct("stardog").withVersion(Stardog.VERSION);

		// All printing uses the returned info, so if validate throws, main passes the exception on
		// and prints nothing.
		LicenseInfo aInfo = aValidator.validate(aFile);

		System.out.println("Product: " + aInfo.getProductId());
		System.out.println("Version: " + aInfo.getVersion());
		System.out.println("Name   : " + aInfo.getName());
		System.out.println("Email  : " + aInfo.getEmail());
		System.out.println("Company: " + aInfo.getCompany());
		System.out.println("Type   : " + aInfo.getType());
		System.out.println("Issued : " + Dates.date(aInfo.getIssueDate()));
		// The expiry date and the days left are shown only when Licenses.expires is true;
		// otherwise "Never" and "N/A" are printed instead.
		System.out.println("Expires: " + (Licenses.expires(aInfo)?Dates.date(Licenses.getExpirationDate(aInfo)):"Never"));
		System.out.println("Days left: " + (Licenses.expires(aInfo)?aInfo.getTimeLeft():"N/A"));
		System.out.println("Metadata: ");
		TextTabularOutput aTable = new TextTabularOutput(System.out, new String[] {"Key", "Value"});
		aTable.setMaxColWidth(200);
		// Adds one row per metadata entry, in the iteration order of the map returned by getData.
		for (Map.Entry<String, String> aEntry : aInfo.getData().entrySet()) {
			aTable.addRow(aEntry.getKey(), aEntry.getValue());
		}
		aTable.output();
	}
}
