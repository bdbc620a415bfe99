/*
 * Prints tables of configuration options and info properties in a chosen output format such as
 * HTML. The constructor scans the fields of each provider class and records which static field
 * holds each MetaProperty. main then prints one table of readable config options and one of
 * readable info properties. In each row the last column names the declaring field and, in HTML,
 * links it to its Javadoc anchor. setFormat must be called before printing, because each table and
 * each link reads the format.
 */
package com.clarkparsia.stardog.options;

import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.metadata.MetaProperties;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.metadata.MetaPropertyProvider;
import com.clarkparsia.stardog.util.AbstractTabularOutput;
import com.clarkparsia.stardog.util.TabularOutputFactory;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintStardogOptions {
	private static final Logger LOGGER = LoggerFactory.getLogger(PrintStardogOptions.class);

	/**
	 * args[0] is required and sets the format; running with no arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		PrintStardogOptions aPrinter = new PrintStardogOptions(Sets.<Class<? extends MetaPropertyProvider>>newHashSet(DatabaseOptions.class, IndexOptions.class, DiskOptions.class));
		String aFormat = args[0];
		aPrinter.setFormat(aFormat);
		aPrinter.printOptionsTable(Iterables.filter(MetaProperties.allProperties(), Predicates.and(MetaProperties.CONFIG, MetaProperties.READABLE)), true);
		aPrinter.printOptionsTable(Iterables.filter(MetaProperties.allProperties(), Predicates.and(MetaProperties.INFO, MetaProperties.READABLE)), false);
	}

	/**
	 * Holds the field that declares each registered option. The first field seen for an option is
	 * kept and later duplicates are only logged, so with providers in a HashSet, which duplicate
	 * wins depends on iteration order.
	 */
	private Map<MetaProperty, Field> mDeclaringClass = Maps.newHashMap();
	/**
	 * Prefix of every generated link; the declaring class name with dots turned into slashes and
	 * ".html#" plus the field name are appended to it.
	 */
	private String mJavadocBase = "/docs/java/snarl/";
	private String mFormat = "HTML";

	PrintStardogOptions(Set<Class<? extends MetaPropertyProvider>> aProviders) {
		LOGGER.debug("Found {} option providers ", aProviders.size());
		for (Class<? extends MetaPropertyProvider> aProvider : aProviders) {
			LOGGER.debug("Process option provider: {}", aProvider);
			for (Field aField : aProvider.getDeclaredFields()) {
				try {
					// get(null) reads the static value. Instance or inaccessible fields throw, and
					// the empty catch skips them, so only readable static MetaProperty fields are
					// registered.
					Object aFieldValue = aField.get(null);
					if (aFieldValue instanceof MetaProperty) {
						MetaProperty aOption = (MetaProperty)aFieldValue;
						LOGGER.info("Register option: {}",aOption.getName());
						if (mDeclaringClass.containsKey(aOption)) {
							LOGGER.warn("Cannot register duplicate option: {}", aOption);
						}
						else {
							mDeclaringClass.put(aOption, aField);
						}
					}
				}
				catch (Exception e) {
					// ok
				}
			}
		}

	}

	void setFormat(String theFormat) {
		// Upper-cased so that a format such as "html" still matches the "HTML" check in getLink.
		mFormat = theFormat.toUpperCase();
	}

    public void printOptionsTable(final Iterable<MetaProperty<?>> theOptions, boolean isConfig) {
        // Config tables have name, mode, default and declaring-field columns; info tables have
        // only name and declaring field.
        String[] aCols = isConfig?new String[]{"Config Option", "Mod", "Default", "API"}:new String[]{"Info Property", "API"};
        AbstractTabularOutput aOutput = TabularOutputFactory.createTabularOutput(mFormat, System.out, aCols);
        // The last column is left unescaped so that an HTML anchor from getLink is output as
        // markup.
        aOutput.setShouldEscape(aCols.length-1, false);
        List<Object> aRow = Lists.newArrayListWithCapacity(aCols.length);
        // Rows are sorted by name. aRow is cleared and reused for each option, and toArray copies
        // it out before the next row.
        for (MetaProperty aOption : MetaProperties.NAME_ORDERING.sortedCopy(theOptions)) {
        	aRow.clear();
        	aRow.add(aOption.getName());
        	if (isConfig) {
        		// Builds a three-character mode of r, w and c, with '-' for each flag the option
        		// lacks; e.g. an option that is readable and creatable but not writable gives
        		// "r-c".
        		StringBuilder aMod = new StringBuilder();
        		if (MetaProperties.READABLE.apply(aOption)) {
        			aMod.append("r");
        		}
        		else {
        			aMod.append("-");
        		}
        		if (MetaProperties.WRITABLE.apply(aOption)) {
        			aMod.append("w");
        		}
        		else {
        			aMod.append("-");
        		}
        		if (MetaProperties.CREATABLE.apply(aOption)) {
        			aMod.append("c");
        		}
        		else {
        			aMod.append("-");
        		}
        		aRow.add(aMod);
        		aRow.add(aOption.getTextIO().write(aOption.getDefaultValue()));
        	}
        	aRow.add(getDeclaringClass(aOption));
            aOutput.addRow(aRow.toArray());
        }
        aOutput.output();
    }

    public String getDeclaringClass(MetaProperty theOption) {
    	// An option with no recorded field gets an empty cell and an info log message rather than
    	// a link.
    	Field aField = mDeclaringClass.get(theOption);
    	if (aField == null) {
    		LOGGER.info("No field found for option: " + theOption);
    		return "";
    	}
		Class aDeclaringClass = aField.getDeclaringClass();
		String aLabel = aDeclaringClass.getSimpleName() + "." + aField.getName();
		// E.g. field FOO in class a.b.C gives the label "C.FOO" and the target
		// "/docs/java/snarl/a/b/C.html#FOO".
		String aURL = mJavadocBase + aField.getDeclaringClass().getName().replace(".", "/") + ".html#" + aField.getName();
		return getLink(aURL, aLabel);
    }

    public String getLink(String theURL, String theLabel) {
    	// For any format other than HTML, only the plain label is returned.
    	if (!mFormat.equals("HTML")) {
    		return theLabel;
    	}
    	return "<a href=\"" + theURL + "\">" + theLabel + "</a>";
    }
}
