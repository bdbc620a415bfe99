/*
 * Small stand-in for the JewelCLI command-line parser library (uk.co.flamingpenguin.jewel.cli),
 * written from the callers in this project.
 */
package uk.co.flamingpenguin.jewel.cli;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Parser for one annotated command interface (options may be inherited from super interfaces).
 * Parsing yields a proxy of the interface whose getters return the option values and whose
 * {@code isXxx()} methods tell whether option {@code xxx} was given.
 * <p>
 * Syntax: {@code --longName value}, {@code -s value}; flags (boolean options) take no value; a
 * List option takes every following argument up to the next option, and may be repeated;
 * {@code --} ends the options. Remaining arguments go to the {@link Unparsed} getter.
 */
public final class Cli<T> {

	private final Class<T> mClass;

	/**
	 * Options and the unparsed getter keyed by property name (getter name without get/is)
	 */
	private final Map<String, Spec> mSpecs = new TreeMap<String, Spec>();

	private Spec mUnparsed;

	Cli(final Class<T> theClass) {
		mClass = theClass;

		// most specific declaration of each method name
		Map<String, Method> aMethods = new HashMap<String, Method>();
		for (Method aMethod : theClass.getMethods()) {
			Method aPrev = aMethods.get(aMethod.getName());
			if (aPrev == null || aPrev.getDeclaringClass().isAssignableFrom(aMethod.getDeclaringClass())) {
				aMethods.put(aMethod.getName(), aMethod);
			}
		}

		for (Method aMethod : aMethods.values()) {
			if (aMethod.isAnnotationPresent(Option.class) || aMethod.isAnnotationPresent(Unparsed.class)) {
				Spec aSpec = new Spec(aMethod);
				mSpecs.put(aSpec.mProperty, aSpec);
				if (aSpec.mOption == null) {
					mUnparsed = aSpec;
				}
			}
		}

		// a plain isXxx() beside getXxx() makes option xxx optional
		for (Method aMethod : aMethods.values()) {
			Spec aSpec = mSpecs.get(property(aMethod.getName()));
			if (aSpec != null && aSpec.mMethod != aMethod && aMethod.getName().startsWith("is")) {
				aSpec.mOptional = true;
			}
		}
	}

	/**
	 * Parses the arguments into a proxy of the command interface.
	 *
	 * @throws ArgumentValidationException if the arguments do not fit the interface, or carrying
	 *         the usage text when a help option was given
	 */
	public T parseArguments(final String... theArgs) throws ArgumentValidationException {
		for (String aArg : theArgs) {
			Spec aSpec = lookup(aArg);
			if (aSpec != null && aSpec.mOption.helpRequest()) {
				throw new ArgumentValidationException(getHelpMessage());
			}
		}

		Map<Spec, List<String>> aGiven = new HashMap<Spec, List<String>>();
		List<String> aRest = new ArrayList<String>();
		List<String> aErrors = new ArrayList<String>();
		Spec aCurrent = null;

		for (int i = 0; i < theArgs.length; i++) {
			String aArg = theArgs[i];
			if (aArg.equals("--")) {
				aRest.addAll(Arrays.asList(theArgs).subList(i + 1, theArgs.length));
				break;
			}
			else if (aArg.startsWith("-") && aArg.length() > 1) {
				aCurrent = lookup(aArg);
				if (aCurrent == null) {
					aErrors.add("Unexpected Option: " + aArg);
					continue;
				}
				if (!aGiven.containsKey(aCurrent)) {
					aGiven.put(aCurrent, new ArrayList<String>());
				}
				if (aCurrent.mFlag) {
					aCurrent = null;
				}
			}
			else if (aCurrent != null) {
				aGiven.get(aCurrent).add(aArg);
				if (!aCurrent.mMulti) {
					aCurrent = null;
				}
			}
			else {
				aRest.add(aArg);
			}
		}

		if (!aRest.isEmpty()) {
			if (mUnparsed != null) {
				aGiven.put(mUnparsed, aRest);
			}
			else {
				aErrors.add("Unexpected arguments: " + String.join(" ", aRest));
			}
		}

		final Map<String, Object> aValues = new HashMap<String, Object>();
		for (Spec aSpec : mSpecs.values()) {
			List<String> aStrings = aGiven.get(aSpec);
			if (aStrings == null) {
				if (!aSpec.mOptional) {
					aErrors.add("Option is mandatory: " + aSpec.usage());
				}
			}
			else if (aSpec.mFlag) {
				aValues.put(aSpec.mProperty, Boolean.TRUE);
			}
			else if (aStrings.isEmpty()) {
				aErrors.add("Option needs a value: " + aSpec.usage());
			}
			else if (!aSpec.mMulti && aStrings.size() > 1) {
				aErrors.add("Option takes only one value: " + aSpec.usage() + " (given " + aStrings + ")");
			}
			else {
				try {
					aValues.put(aSpec.mProperty, aSpec.convert(aStrings, true));
				}
				catch (IllegalArgumentException e) {
					aErrors.add(e.getMessage());
				}
			}
		}

		if (!aErrors.isEmpty()) {
			throw new ArgumentValidationException(String.join("\n", aErrors));
		}

		return mClass.cast(Proxy.newProxyInstance(mClass.getClassLoader(), new Class<?>[] { mClass }, new InvocationHandler() {
			@Override
			public Object invoke(final Object theProxy, final Method theMethod, final Object[] theArgs) {
				String aName = theMethod.getName();
				if (theMethod.getDeclaringClass() == Object.class) {
					return aName.equals("equals") ? Boolean.valueOf(theProxy == theArgs[0])
					       : aName.equals("hashCode") ? Integer.valueOf(System.identityHashCode(theProxy))
					       : cmdName() + aValues;
				}

				Spec aSpec = mSpecs.get(property(aName));
				if (aSpec == null || !aSpec.mMethod.getName().equals(aName)) {
					// presence method
					return aSpec != null && aValues.containsKey(aSpec.mProperty);
				}
				if (aValues.containsKey(aSpec.mProperty)) {
					return aValues.get(aSpec.mProperty);
				}
				if (aSpec.mDefault != null) {
					return aSpec.mDefault;
				}
				if (aSpec.mFlag) {
					return Boolean.FALSE;
				}
				if (aSpec.mMulti && aSpec.mOption == null) {
					return Collections.emptyList();
				}
				if (theMethod.getReturnType().isPrimitive()) {
					throw new OptionNotPresentException("Option not present: " + aSpec.usage());
				}
				return null;
			}
		}));
	}

	/**
	 * Usage text: the command line form, the {@link Man} text and one line per option.
	 */
	public String getHelpMessage() {
		StringBuilder aOut = new StringBuilder("Usage: ").append(cmdName()).append(" [options]");
		if (mUnparsed != null) {
			aOut.append(' ').append(mUnparsed.usage());
		}
		aOut.append('\n');

		Man aMan = mClass.getAnnotation(Man.class);
		if (aMan != null) {
			aOut.append(aMan.text()).append('\n');
		}

		Map<String, Spec> aByName = new TreeMap<String, Spec>();
		for (Spec aSpec : mSpecs.values()) {
			if (aSpec.mOption != null) {
				aByName.put(aSpec.mLongName, aSpec);
			}
		}
		aOut.append("where [options] are:\n");
		for (Spec aSpec : aByName.values()) {
			aOut.append('\t').append(aSpec.usage()).append(" : ").append(aSpec.mOption.description()).append('\n');
		}
		return aOut.toString();
	}

	private String cmdName() {
		CommandLineInterface aCli = mClass.getAnnotation(CommandLineInterface.class);
		return aCli != null ? aCli.application() : mClass.getSimpleName();
	}

	/**
	 * The option named by an argument such as {@code --name} or {@code -n}, or null.
	 */
	private Spec lookup(final String theArg) {
		for (Spec aSpec : mSpecs.values()) {
			if (aSpec.mOption != null
			    && (theArg.equals("--" + aSpec.mLongName) || (!aSpec.mOption.shortName().isEmpty() && theArg.equals("-" + aSpec.mOption.shortName())))) {
				return aSpec;
			}
		}
		return null;
	}

	private static String property(final String theMethodName) {
		return theMethodName.startsWith("get") ? theMethodName.substring(3)
		       : theMethodName.startsWith("is") ? theMethodName.substring(2)
		       : theMethodName;
	}

	/**
	 * One option or the unparsed getter.
	 */
	private static final class Spec {
		private final Method mMethod;

		/**
		 * null for the unparsed getter
		 */
		private final Option mOption;
		private final String mProperty;
		private final String mLongName;
		private final boolean mMulti;
		private final boolean mFlag;
		private final Class<?> mType;
		private final Object mDefault;
		private boolean mOptional;

		Spec(final Method theMethod) {
			mMethod = theMethod;
			mOption = theMethod.getAnnotation(Option.class);
			mProperty = property(theMethod.getName());
			mLongName = mOption != null && !mOption.longName().isEmpty() ? mOption.longName()
			            : Character.toLowerCase(mProperty.charAt(0)) + mProperty.substring(1);
			mMulti = List.class.isAssignableFrom(theMethod.getReturnType());
			mType = mMulti ? (Class<?>) ((ParameterizedType) theMethod.getGenericReturnType()).getActualTypeArguments()[0]
			        : theMethod.getReturnType();
			mFlag = mOption != null && (mType == boolean.class || mType == Boolean.class);
			mDefault = mOption != null && mOption.defaultValue().length > 0 ? convert(Arrays.asList(mOption.defaultValue()), false) : null;
			mOptional = mDefault != null || mFlag || (mOption == null && mMulti);
		}

		/**
		 * Converts the given strings to the getter's value, checking the pattern if asked.
		 *
		 * @throws IllegalArgumentException naming the bad value
		 */
		Object convert(final List<String> theStrings, final boolean theCheck) {
			List<Object> aList = new ArrayList<Object>();
			for (String aString : theStrings) {
				if (theCheck && mOption != null && !Pattern.compile(mOption.pattern(), mOption.flags()).matcher(aString).matches()) {
					throw new IllegalArgumentException("Cannot match (" + aString + ") to pattern: " + mOption.pattern() + " for option " + usage());
				}
				try {
					aList.add(toType(aString));
				}
				catch (Exception e) {
					throw new IllegalArgumentException("Invalid value (" + aString + ") for option " + usage());
				}
			}
			return mMulti ? aList : aList.get(0);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private Object toType(final String theString) throws Exception {
			if (mType == String.class || mType == Object.class) {
				return theString;
			}
			if (mType == File.class) {
				return new File(theString);
			}
			if (mType.isEnum()) {
				return Enum.valueOf((Class<? extends Enum>) mType, theString);
			}
			if (mType == boolean.class || mType == Boolean.class) {
				return Boolean.valueOf(theString);
			}
			if (mType == int.class || mType == Integer.class) {
				return Integer.valueOf(theString);
			}
			if (mType == long.class || mType == Long.class) {
				return Long.valueOf(theString);
			}
			if (mType == double.class || mType == Double.class) {
				return Double.valueOf(theString);
			}
			return mType.getConstructor(String.class).newInstance(theString);
		}

		/**
		 * Usage form, e.g. {@code [--format -f value]}; brackets mark optional ones.
		 */
		String usage() {
			String aUsage = mOption == null ? mProperty.toLowerCase() + (mMulti ? "..." : "")
			                : "--" + mLongName + (mOption.shortName().isEmpty() ? "" : " -" + mOption.shortName())
			                  + (mFlag ? "" : mMulti ? " value..." : " value");
			return mOptional ? "[" + aUsage + "]" : aUsage;
		}
	}
}
