/*
 * Parses date strings by trying DateFormat patterns in insertion order and returning the first
 * result that succeeds, or null when none matches. A parser built with the defaults clones the
 * shared default formats; formats passed in or added later are used as given.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class DateParser {

	/**
	 * Every parser built with the defaults works on its own copies of these DateFormat instances,
	 * because DateFormat keeps mutable state while it parses.
	 */
	public static final List<DateFormat> DEFAULT_FORMATS = ImmutableList.of(
			(DateFormat) new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US),
			(DateFormat) new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US),
			(DateFormat) new SimpleDateFormat(), DateFormat.getDateTimeInstance(),
			DateFormat.getDateInstance());

	/**
	 * Insertion order is the order parse tries formats; a format equal to one already present is
	 * not added again.
	 */
	private final LinkedHashSet<DateFormat> formats;

	public DateParser() {
		formats = Sets.newLinkedHashSet();
		for (final DateFormat format : DEFAULT_FORMATS) {
			formats.add((DateFormat) format.clone());
		}
	}

	/**
	 * The given instances are used directly, not cloned.
	 */
	public DateParser(final Iterable<DateFormat> formats) {
		this.formats = Sets.newLinkedHashSet(formats);
	}

	public void addFormat(final DateFormat format) {
		this.formats.add(format);
	}

	public void addFormat(final Iterable<DateFormat> format) {
		Iterables.addAll(formats, format);
	}

	public Collection<DateFormat> getFormats() {
		return Collections.unmodifiableCollection(formats);
	}

	public void removeFormat(final DateFormat format) {
		formats.remove(format);
	}

	public void removeFormats(final Iterable<DateFormat> format) {
		// The argument is copied first, so it may be a view of this same set, such as
		// getFormats(), without the set changing while it is being read.
		Iterables.removeAll(formats, ImmutableList.copyOf(format));
	}

	/**
	 * DateFormat.parse(String) may succeed on only the leading part of the value, so an earlier
	 * format can win over a later, stricter one.
	 */
	public Date parse(final String value) {
		for (final DateFormat format : formats) {
			try {
				return format.parse(value);
			} catch (ParseException e) {
				// try next
			}
		}
		return null;
	}
}
