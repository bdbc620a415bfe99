/*
 * Singleton vocabulary of URIs for numeric, dateTime-component and string functions, built on the
 * shared Vocabulary base with the XPath functions namespace. Callers reach it only through
 * ontology(), and each public field is a URI produced by the inherited term method from a
 * hyphenated local name.
 */
package com.clarkparsia.stardog.plan.filter.functions;

import com.clarkparsia.openrdf.vocabulary.Vocabulary;

import org.openrdf.model.URI;

/**
 * Vocabulary of the XPath functions namespace.
 *
 */
public final class XPathFunctions extends Vocabulary {

	/**
	 * Created eagerly when the class is initialized, so ontology() needs no locking or lazy check.
	 */
	private static final XPathFunctions instance = new XPathFunctions();


	/**
	 * Private, so the static instance is the only one; the namespace string is handed to the
	 * superclass before any field below is initialized.
	 */
	private XPathFunctions() {
		super("http://www.w3.org/2005/xpath-functions#");
	}

	/**
	 * Every call returns the same shared instance.
	 */
	public static XPathFunctions ontology() {
		return instance;
	}


	/**
	 * Instance field initializers run after the superclass constructor, so the namespace passed to
	 * super is already set when each term call below runs.
	 */
	public final URI abs = term("numeric-abs");
	public final URI floor = term ("numeric-floor");
	public final URI ceil = term("numeric-ceil");
	public final URI round = term("numeric-round");
	public final URI add = term("numeric-add");
	public final URI subtract = term("numeric-subtract");
	public final URI multiply = term("numeric-multiply");
	public final URI divide = term("numeric-divide");
	public final URI integer_divide = term("numeric-integer-divide");
	public final URI mod = term("numeric-mod");
	public final URI unary_plus = term("numeric-unary-plus");
	public final URI unary_minus = term("numeric-unary-minus");
	public final URI round_half_to_even = term("numeric-round-half-to-even");

	/**
	 * These local names keep the mixed-case dateTime spelling, so the case must match exactly.
	 */
	public final URI day_from_dateTime = term("day-from-dateTime");
	public final URI timezone_from_dateTime = term("timezone-from-dateTime");
	public final URI year_from_dateTime = term("year-from-dateTime");
	public final URI month_from_dateTime = term("month-from-dateTime");
	public final URI hours_from_dateTime = term("hours-from-dateTime");
	public final URI minutes_from_dateTime = term("minutes-from-dateTime");
	public final URI seconds_from_dateTime = term("seconds-from-dateTime");

	/**
	 * String function names; Java field names swap the hyphens for underscores.
	 */
	public final URI upper_case = term("upper-case");
	public final URI lower_case = term("lower-case");
	public final URI string_length = term("string-length");
	public final URI substring = term("substring");
	public final URI starts_with = term("starts-with");
	public final URI ends_with = term("ends-with");
	public final URI concat = term("concat");
	public final URI substring_after = term("substring-after");
	public final URI substring_before = term("substring-before");
	public final URI contains = term("contains");
	public final URI encode_for_uri = term("encode-for-uri");
	public final URI replace = term("replace");
	public final URI normalize_space = term("normalize-space");
	public final URI translate = term("translate");

}
