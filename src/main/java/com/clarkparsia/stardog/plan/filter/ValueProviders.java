/*
 * Builds trees of ValueProvider nodes for filter evaluation and searches those trees. Almost every
 * builder is a one-line static factory. Logical operators, comparisons, coalesce and conditionals
 * become their own node types. Arithmetic, string and date/time operations wrap a freshly created
 * function object in a FunctionProvider, with their argument providers in the order given.
 * Variables become FastVarBindingProvider nodes keyed by the variable's name, and constants become
 * ConstantValueProvider nodes. The search helpers run a FirstMatchVisitor, driven by an identity
 * or type predicate, over a tree through its accept method. apply puts a Root node on top of a
 * tree before visiting it and reads the result back from that Root.
 */
package com.clarkparsia.stardog.plan.filter;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.filter.expr.And;
import com.clarkparsia.stardog.plan.filter.expr.Bound;
import com.clarkparsia.stardog.plan.filter.expr.Coalesce;
import com.clarkparsia.stardog.plan.filter.expr.Compare;
import com.clarkparsia.stardog.plan.filter.expr.ConstantValueProvider;
import com.clarkparsia.stardog.plan.filter.expr.DefaultCompare;
import com.clarkparsia.stardog.plan.filter.expr.Exists;
import com.clarkparsia.stardog.plan.filter.expr.FastCompare;
import com.clarkparsia.stardog.plan.filter.expr.FastVarBindingProvider;
import com.clarkparsia.stardog.plan.filter.expr.FunctionProvider;
import com.clarkparsia.stardog.plan.filter.expr.If;
import com.clarkparsia.stardog.plan.filter.expr.IsResource;
import com.clarkparsia.stardog.plan.filter.expr.Not;
import com.clarkparsia.stardog.plan.filter.expr.Or;
import com.clarkparsia.stardog.plan.filter.expr.Regex;
import com.clarkparsia.stardog.plan.filter.expr.Root;
import com.clarkparsia.stardog.plan.filter.expr.SameTerm;
import com.clarkparsia.stardog.plan.filter.functions.datetime.AddDayTimeDurationToDate;
import com.clarkparsia.stardog.plan.filter.functions.datetime.AddDayTimeDurationToDateTime;
import com.clarkparsia.stardog.plan.filter.functions.datetime.AddDayTimeDurationToTime;
import com.clarkparsia.stardog.plan.filter.functions.datetime.AddDayTimeDurations;
import com.clarkparsia.stardog.plan.filter.functions.datetime.AddYearMonthDurationToDate;
import com.clarkparsia.stardog.plan.filter.functions.datetime.AddYearMonthDurationToDateTime;
import com.clarkparsia.stardog.plan.filter.functions.datetime.AddYearMonthDurationToTime;
import com.clarkparsia.stardog.plan.filter.functions.datetime.AddYearMonthDurations;
import com.clarkparsia.stardog.plan.filter.functions.datetime.Date;
import com.clarkparsia.stardog.plan.filter.functions.datetime.DateTime;
import com.clarkparsia.stardog.plan.filter.functions.datetime.DayTimeDuration;
import com.clarkparsia.stardog.plan.filter.functions.datetime.DivideDayTimeDurations;
import com.clarkparsia.stardog.plan.filter.functions.datetime.DivideYearMonthDurations;
import com.clarkparsia.stardog.plan.filter.functions.datetime.MultiplyDayTimeDurations;
import com.clarkparsia.stardog.plan.filter.functions.datetime.MultiplyYearMonthDurations;
import com.clarkparsia.stardog.plan.filter.functions.datetime.SubtractDates;
import com.clarkparsia.stardog.plan.filter.functions.datetime.SubtractDayTimeDurationFromDate;
import com.clarkparsia.stardog.plan.filter.functions.datetime.SubtractDayTimeDurationFromDateTime;
import com.clarkparsia.stardog.plan.filter.functions.datetime.SubtractDayTimeDurationFromTime;
import com.clarkparsia.stardog.plan.filter.functions.datetime.SubtractDayTimeDurations;
import com.clarkparsia.stardog.plan.filter.functions.datetime.SubtractTimes;
import com.clarkparsia.stardog.plan.filter.functions.datetime.SubtractYearMonthDurationFromDate;
import com.clarkparsia.stardog.plan.filter.functions.datetime.SubtractYearMonthDurationFromDateTime;
import com.clarkparsia.stardog.plan.filter.functions.datetime.SubtractYearMonthDurationFromTime;
import com.clarkparsia.stardog.plan.filter.functions.datetime.SubtractYearMonthDurations;
import com.clarkparsia.stardog.plan.filter.functions.datetime.Time;
import com.clarkparsia.stardog.plan.filter.functions.datetime.YearMonthDuration;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Abs;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Add;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Ceil;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Cos;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Divide;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Floor;
import com.clarkparsia.stardog.plan.filter.functions.numeric.IntegerDivide;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Mod;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Multiply;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Pow;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Round;
import com.clarkparsia.stardog.plan.filter.functions.numeric.RoundHalfToEven;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Sin;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Subtract;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Tan;
import com.clarkparsia.stardog.plan.filter.functions.numeric.UnaryMinus;
import com.clarkparsia.stardog.plan.filter.functions.numeric.UnaryPlus;
import com.clarkparsia.stardog.plan.filter.functions.string.Concat;
import com.clarkparsia.stardog.plan.filter.functions.string.Contains;
import com.clarkparsia.stardog.plan.filter.functions.string.ContainsIgnoreCase;
import com.clarkparsia.stardog.plan.filter.functions.string.EndsWith;
import com.clarkparsia.stardog.plan.filter.functions.string.EqualsIgnoreCase;
import com.clarkparsia.stardog.plan.filter.functions.string.LowerCase;
import com.clarkparsia.stardog.plan.filter.functions.string.NormalizeSpace;
import com.clarkparsia.stardog.plan.filter.functions.string.Replace;
import com.clarkparsia.stardog.plan.filter.functions.string.StartsWith;
import com.clarkparsia.stardog.plan.filter.functions.string.StrAfter;
import com.clarkparsia.stardog.plan.filter.functions.string.StrBefore;
import com.clarkparsia.stardog.plan.filter.functions.string.StrLen;
import com.clarkparsia.stardog.plan.filter.functions.string.Substring;
import com.clarkparsia.stardog.plan.filter.functions.string.Translate;
import com.clarkparsia.stardog.plan.filter.functions.string.UpperCase;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import org.openrdf.model.Value;

/**
 * <p>Basic static factory for front-end users of the ValueProvider DSL</p>
 */
public final class ValueProviders {
	/**
	 * Null stands for an unbound variable, so comparing an evaluated value with this constant is a
	 * test for a missing binding.
	 */
	public static final Value VALUE_NOT_BOUND = null;

	/**
	 * Answers whether the exact needle object is among the nodes the visitor reaches from
	 * haystack. Matching is by reference, so a separately built but structurally equal subtree is
	 * not found.
	 */
	public static boolean contains(final ValueProvider haystack, final ValueProvider needle) {

		// A new visitor is needed per call because FirstMatchVisitor never clears its result, and
		// a reused one would keep reporting an earlier match.
		FirstMatchVisitor<ValueProvider> visitor = new FirstMatchVisitor<ValueProvider>(new IdentityPredicate(needle));
		// The search runs entirely inside accept; which nodes are reached, and in what order, is
		// decided by the visitor's traversal, not here.
		haystack.accept(visitor);
		// Only presence is reported, since any match is the needle itself and carries nothing
		// more.
		return visitor.getResult().isPresent();
	}


	/**
	 * Returns the first node, in the visitor's traversal order, that the predicate accepts, or
	 * absent when none does. The cast to T is unchecked, so the caller must pick a T that fits
	 * what the predicate admits; for example, find(expr, is(Regex.class)) with T as Regex. A
	 * mismatch surfaces as a ClassCastException where the caller uses the result, not inside this
	 * method.
	 */
	public static <T extends ValueProvider> Optional<T> find(final ValueProvider haystack, final Predicate<ValueProvider> predicate) {
		// Each call gets its own visitor, so concurrent or repeated searches do not see one
		// another's results.
		FirstMatchVisitor<T> visitor = new FirstMatchVisitor<T>(predicate);
		haystack.accept(visitor);
		return visitor.getResult();
	}

	/**
	 * Builds a predicate for find that accepts instances of the given type or any subtype of it.
	 */
	public static Predicate<ValueProvider> is(final Class<? extends ValueProvider> type) {
		return new TypePredicate(type);
	}

	/**
	 * Records the first node its predicate accepts and ignores every later one. It is single-use
	 * because nothing resets result.
	 */
	private static class FirstMatchVisitor<T> extends BaseValueProviderVisitor {
		private final Predicate<ValueProvider> predicate;
		/**
		 * Starts absent, so a tree with no match yields Optional.absent() rather than null.
		 */
		private Optional<T> result = Optional.absent();

		public FirstMatchVisitor(final Predicate<ValueProvider> predicate) {
			this.predicate = predicate;
		}

		/**
		 * Read only after accept has returned; before that it reflects a partial walk.
		 */
		public Optional<T> getResult() {
			return this.result;
		}

		/**
		 * Reached through the base visitor's dispatch; each node that arrives here is tested until
		 * one matches.
		 */
		@Override
		protected void defaultVisit(final ValueProvider e) {
			// The presence check runs first, so once a node is found the predicate is no longer
			// evaluated and later matches cannot overwrite the earlier one.
			if (!result.isPresent() && predicate.apply(e)) {
				// The cast is unchecked and cannot fail here because of erasure, which is why
				// find's type argument must agree with the predicate.
				result = Optional.of((T) e);
			}
		}
	}

	/**
	 * Matches by runtime type through Class.isInstance, so subclasses of type match and a null
	 * input never does.
	 */
	private static class TypePredicate implements Predicate<ValueProvider> {
		private final Class<? extends ValueProvider> type;
		private TypePredicate(final Class<? extends ValueProvider> type) {
			this.type = type;
		}

		@Override
		public boolean apply(final ValueProvider input) {
			// For example, with type set to Compare, both a FastCompare and a DefaultCompare node
			// would match.
			return type.isInstance(input);
		}
	}

	/**
	 * Matches only the one target reference; equals is not consulted, so two distinct but equal
	 * nodes do not match.
	 */
	private static class IdentityPredicate implements Predicate<ValueProvider> {
		private final ValueProvider target;
		private IdentityPredicate(final ValueProvider target) {
			this.target = target;
		}

		@Override
		public boolean apply(final ValueProvider input) {
			// A null target matches only a null input.
			return target == input;
		}
	}

	/**
	 * Conjunction node over two operand providers; or and not below follow the same pattern with
	 * their own node types.
	 */
	public static And and(ValueProvider arg1, ValueProvider arg2) {
		return new And(arg1, arg2);
	}

	public static Or or(ValueProvider arg1, ValueProvider arg2) {
		return new Or(arg1, arg2);
	}

	public static Not not(ValueProvider arg) {
		return new Not(arg);
	}

	/**
	 * Hands the caller's list straight to Coalesce, keeping its order.
	 */
	public static Coalesce coalesce(List<ValueProvider> args) {
		return new Coalesce(args);
	}

	/**
	 * Taking the first argument separately makes at least one argument required at compile time.
	 * The list is rebuilt as arg followed by args, so coalesce(a, b, c) gives [a, b, c] and
	 * coalesce(a) gives [a].
	 */
	public static Coalesce coalesce(ValueProvider arg, ValueProvider... args) {
		List<ValueProvider> lst = Lists.newArrayList();
		lst.add(arg);
		lst.addAll(Arrays.asList(args));
		return new Coalesce(lst);
	}

	/**
	 * Turns the variable into a name-based binding through variable, then delegates to the
	 * ValueProvider overload.
	 */
	public static IsResource isResource(Variable arg) {
		return isResource(variable(arg));
	}

	public static IsResource isResource(ValueProvider arg) {
		return new IsResource(arg);
	}

	/**
	 * Builds a conditional node holding the test, then and else providers in that order.
	 */
	public static ValueProvider If(ValueProvider test, ValueProvider thenArg, ValueProvider elseArg) {
		return new If(test, thenArg, elseArg);
	}

	/**
	 * Each arithmetic factory creates a new function instance per call, so no function object is
	 * shared between trees. Argument order is kept as given, so subtract(x, y) and subtract(y, x)
	 * build different trees; the same holds for divide, integerDivide, mod and power.
	 */
	public static ValueProvider add(ValueProvider arg1, ValueProvider arg2) {
		return new FunctionProvider(new Add(), arg1, arg2);
	}

	public static ValueProvider subtract(ValueProvider arg1, ValueProvider arg2) {
		return new FunctionProvider(new Subtract(), arg1, arg2);
	}

	public static ValueProvider multiply(ValueProvider arg1, ValueProvider arg2) {
		return new FunctionProvider(new Multiply(), arg1, arg2);
	}

	public static ValueProvider divide(ValueProvider arg1, ValueProvider arg2) {
		return new FunctionProvider(new Divide(), arg1, arg2);
	}

	public static ValueProvider integerDivide(ValueProvider arg1, ValueProvider arg2) {
		return new FunctionProvider(new IntegerDivide(), arg1, arg2);
	}

	public static ValueProvider mod(ValueProvider arg1, ValueProvider arg2) {
		return new FunctionProvider(new Mod(), arg1, arg2);
	}

	public static ValueProvider power(ValueProvider arg1, ValueProvider arg2) {
		return new FunctionProvider(new Pow(), arg1, arg2);
	}

	/**
	 * Unary factories pass a single argument to FunctionProvider along with the new function
	 * object.
	 */
	public static ValueProvider unaryPlus(ValueProvider arg) {
		return new FunctionProvider(new UnaryPlus(), arg);
	}

	public static ValueProvider unaryMinus(ValueProvider arg) {
		return new FunctionProvider(new UnaryMinus(), arg);
	}

	public static ValueProvider abs(ValueProvider arg) {
		return new FunctionProvider(new Abs(), arg);
	}

	public static ValueProvider ceiling(ValueProvider arg) {
		return new FunctionProvider(new Ceil(), arg);
	}

	public static ValueProvider floor(ValueProvider arg) {
		return new FunctionProvider(new Floor(), arg);
	}

	public static ValueProvider round(ValueProvider arg) {
		return new FunctionProvider(new Round(), arg);
	}

	/**
	 * One-argument form. The overload below builds the same RoundHalfToEven function but adds the
	 * precision provider as a second argument.
	 */
	public static ValueProvider roundHalfToEven(ValueProvider arg) {
		return new FunctionProvider(new RoundHalfToEven(), arg);
	}

	public static ValueProvider roundHalfToEven(ValueProvider arg, ValueProvider precision) {
		return new FunctionProvider(new RoundHalfToEven(), arg, precision);
	}

	public static ValueProvider sin(ValueProvider arg) {
		return new FunctionProvider(new Sin(), arg);
	}

	public static ValueProvider cos(ValueProvider arg) {
		return new FunctionProvider(new Cos(), arg);
	}

	public static ValueProvider tan(ValueProvider arg) {
		return new FunctionProvider(new Tan(), arg);
	}

	public static ValueProvider lowerCase(ValueProvider arg) {
		return new FunctionProvider(new LowerCase(), arg);
	}

	public static ValueProvider normalizeSpace(ValueProvider arg) {
		return new FunctionProvider(new NormalizeSpace(), arg);
	}

	/**
	 * The three arguments are passed positionally to Replace, which defines what each position
	 * means.
	 */
	public static ValueProvider replace(ValueProvider arg, ValueProvider arg2, ValueProvider arg3) {
		return new FunctionProvider(new Replace(), arg, arg2, arg3);
	}

	/**
	 * Takes a list so any number of parts can be joined; the list is handed to FunctionProvider
	 * directly instead of as separate arguments.
	 */
	public static ValueProvider concat(List<ValueProvider> args) {
		return new FunctionProvider(new Concat(), args);
	}

	public static ValueProvider stringLength(ValueProvider arg) {
		return new FunctionProvider(new StrLen(), arg);
	}

	/**
	 * The two- and three-argument forms build the same Substring function and differ only in how
	 * many arguments FunctionProvider receives.
	 */
	public static ValueProvider substring(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new Substring(), arg, arg2);
	}

	public static ValueProvider substring(ValueProvider arg, ValueProvider arg2, ValueProvider arg3) {
		return new FunctionProvider(new Substring(), arg, arg2, arg3);
	}

	public static ValueProvider substringAfter(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new StrAfter(), arg, arg2);
	}

	public static ValueProvider substringBefore(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new StrBefore(), arg, arg2);
	}

	public static ValueProvider translate(ValueProvider arg, ValueProvider arg2, ValueProvider arg3) {
		return new FunctionProvider(new Translate(), arg, arg2, arg3);
	}

	public static ValueProvider upperCase(ValueProvider arg) {
		return new FunctionProvider(new UpperCase(), arg);
	}

	public static ValueProvider stringContains(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new Contains(), arg, arg2);
	}

	public static ValueProvider containsIgnoreCase(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new ContainsIgnoreCase(), arg, arg2);
	}

	public static ValueProvider endsWith(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new EndsWith(), arg, arg2);
	}

	/**
	 * Unlike its string neighbours, this builds a dedicated Regex node rather than a
	 * FunctionProvider. It passes null as Regex's third argument, so callers who need that
	 * argument must construct Regex directly.
	 */
	public static ValueProvider matches(ValueProvider arg, ValueProvider arg2) {
		return new Regex(arg, arg2, null);
	}

	public static ValueProvider startsWith(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new StartsWith(), arg, arg2);
	}

	public static ValueProvider stringEqualsIgnoreCase(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new EqualsIgnoreCase(), arg, arg2);
	}

	/**
	 * The four- and three-argument overloads both use Date, and the function receives whichever
	 * count was passed. The same pattern holds for dateTime, time, dayTimeDuration and
	 * yearMonthDuration below.
	 */
	public static ValueProvider date(ValueProvider arg, ValueProvider arg2, ValueProvider arg3, ValueProvider arg4) {
		return new FunctionProvider(new Date(), arg, arg2, arg3, arg4);
	}

	public static ValueProvider date(ValueProvider arg, ValueProvider arg2, ValueProvider arg3) {
		return new FunctionProvider(new Date(), arg, arg2, arg3);
	}

	public static ValueProvider dateTime(ValueProvider arg, ValueProvider arg2, ValueProvider arg3, ValueProvider arg4, ValueProvider arg5, ValueProvider arg6) {
		return new FunctionProvider(new DateTime(), arg, arg2, arg3, arg4, arg5, arg6);
	}

	public static ValueProvider dateTime(ValueProvider arg, ValueProvider arg2, ValueProvider arg3, ValueProvider arg4, ValueProvider arg5, ValueProvider arg6, ValueProvider arg7) {
		return new FunctionProvider(new DateTime(), arg, arg2, arg3, arg4, arg5, arg6, arg7);
	}

	public static ValueProvider time(ValueProvider arg, ValueProvider arg2, ValueProvider arg3, ValueProvider arg4) {
		return new FunctionProvider(new Time(), arg, arg2, arg3, arg4);
	}

	public static ValueProvider time(ValueProvider arg, ValueProvider arg2, ValueProvider arg3) {
		return new FunctionProvider(new Time(), arg, arg2, arg3);
	}

	public static ValueProvider dayTimeDuration(ValueProvider arg, ValueProvider arg2, ValueProvider arg3, ValueProvider arg4, ValueProvider arg5) {
		return new FunctionProvider(new DayTimeDuration(), arg, arg2, arg3, arg4, arg5);
	}

	public static ValueProvider dayTimeDuration(ValueProvider arg, ValueProvider arg2, ValueProvider arg3, ValueProvider arg4) {
		return new FunctionProvider(new DayTimeDuration(), arg, arg2, arg3, arg4);
	}

	public static ValueProvider yearMonthDuration(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new YearMonthDuration(), arg, arg2);
	}

	public static ValueProvider yearMonthDuration(ValueProvider arg, ValueProvider arg2, ValueProvider arg3) {
		return new FunctionProvider(new YearMonthDuration(), arg, arg2, arg3);
	}

	/**
	 * The duration and date arithmetic factories below each take two providers and differ only in
	 * the function object they create. Operands reach the function in the order given here.
	 */
	public static ValueProvider addYearMonthDurations(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new AddYearMonthDurations(), arg, arg2);
	}

	public static ValueProvider subtractYearMonthDurations(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new SubtractYearMonthDurations(), arg, arg2);
	}

	public static ValueProvider multiplyYearMonthDurations(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new MultiplyYearMonthDurations(), arg, arg2);
	}

	public static ValueProvider divideYearMonthDurations(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new DivideYearMonthDurations(), arg, arg2);
	}

	public static ValueProvider addDayTimeDurations(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new AddDayTimeDurations(), arg, arg2);
	}

	public static ValueProvider subtractDayTimeDurations(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new SubtractDayTimeDurations(), arg, arg2);
	}

	public static ValueProvider multiplyDayTimeDurations(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new MultiplyDayTimeDurations(), arg, arg2);
	}

	public static ValueProvider divideDayTimeDurations(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new DivideDayTimeDurations(), arg, arg2);
	}

	public static ValueProvider subtractDates(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new SubtractDates(), arg, arg2);
	}

	public static ValueProvider subtractTimes(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new SubtractTimes(), arg, arg2);
	}

	public static ValueProvider addYearMonthDurationToDateTime(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new AddYearMonthDurationToDateTime(), arg, arg2);
	}

	public static ValueProvider addDayTimeDurationToDateTime(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new AddDayTimeDurationToDateTime(), arg, arg2);
	}

	public static ValueProvider subtractYearMonthDurationFromDateTime(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new SubtractYearMonthDurationFromDateTime(), arg, arg2);
	}

	public static ValueProvider subtractDayTimeDurationFromDateTime(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new SubtractDayTimeDurationFromDateTime(), arg, arg2);
	}

	public static ValueProvider addYearMonthDurationToDate(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new AddYearMonthDurationToDate(), arg, arg2);
	}

	public static ValueProvider addDayTimeDurationToDate(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new AddDayTimeDurationToDate(), arg, arg2);
	}

	public static ValueProvider subtractYearMonthDurationFromDate(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new SubtractYearMonthDurationFromDate(), arg, arg2);
	}

	public static ValueProvider subtractDayTimeDurationFromDate(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new SubtractDayTimeDurationFromDate(), arg, arg2);
	}

	public static ValueProvider addYearMonthDurationToTime(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new AddYearMonthDurationToTime(), arg, arg2);
	}

	public static ValueProvider addDayTimeDurationToTime(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new AddDayTimeDurationToTime(), arg, arg2);
	}

	public static ValueProvider subtractYearMonthDurationFromTime(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new SubtractYearMonthDurationFromTime(), arg, arg2);
	}

	public static ValueProvider subtractDayTimeDurationFromTime(ValueProvider arg, ValueProvider arg2) {
		return new FunctionProvider(new SubtractDayTimeDurationFromTime(), arg, arg2);
	}

	/**
	 * Like eq(Variable, Variable) but builds a FastCompare instead of a DefaultCompare; both bind
	 * each variable by its name.
	 */
	public static Compare resEq(Variable left, Variable right) {
		return new FastCompare( Compare.Op.EQ, new FastVarBindingProvider(left.getName()), new FastVarBindingProvider(right.getName()) );
	}

	/**
	 * Builds the bindings from the names directly, the same way variable(Variable) does.
	 */
	public static Compare eq(Variable left, Variable right) {
		return new DefaultCompare( Compare.Op.EQ, new FastVarBindingProvider(left.getName()), new FastVarBindingProvider(right.getName()) );
	}

	/**
	 * Each comparison factory pairs one Compare.Op with the two providers in order, so gt(a, b)
	 * and lt(b, a) are separate trees with different ops.
	 */
	public static Compare eq(ValueProvider left, ValueProvider right) {
		return new DefaultCompare( Compare.Op.EQ, left, right );
	}

	public static Compare ne(ValueProvider left, ValueProvider right) {
		return new DefaultCompare( Compare.Op.NE, left, right );
	}

	public static Compare gt(ValueProvider left, ValueProvider right) {
		return new DefaultCompare( Compare.Op.GT, left, right );
	}

	public static Compare gte(ValueProvider left, ValueProvider right) {
		return new DefaultCompare( Compare.Op.GTE, left, right );
	}

	public static Compare lt(ValueProvider left, ValueProvider right) {
		return new DefaultCompare( Compare.Op.LT, left, right );
	}

	public static Compare lte(ValueProvider left, ValueProvider right) {
		return new DefaultCompare( Compare.Op.LTE, left, right );
	}

	/**
	 * The Variable overloads below wrap each Variable through variable before building the same
	 * SameTerm node.
	 */
	public static SameTerm sameTerm(ValueProvider left, ValueProvider right) { return new SameTerm(left, right); }

	public static SameTerm sameTerm(Variable left, ValueProvider right) { return new SameTerm(variable(left), right); }

	public static SameTerm sameTerm(ValueProvider left, Variable right) { return new SameTerm(left, variable(right)); }

	public static SameTerm sameTerm(Variable left, Variable right) { return new SameTerm(variable(left), variable(right)); }

	/**
	 * The one-argument constructor is used here; the overload below also passes a caller-supplied
	 * id.
	 */
	public static ValueProvider constant(Value arg) {
		return new ConstantValueProvider(arg);
	}

	/**
	 * Passes the caller's id through to ConstantValueProvider alongside the value.
	 */
	public static ValueProvider constant(Value arg, long id) {
		return new ConstantValueProvider(arg, id);
	}

	/**
	 * Converts the Java int, or the String below, into a literal through Values.literal before
	 * wrapping it.
	 */
	public static ValueProvider constant(int arg) {
		return new ConstantValueProvider(Values.literal(arg));
	}

	public static ValueProvider constant(String arg) {
		return new ConstantValueProvider(Values.literal(arg));
	}

	/**
	 * Bindings are keyed by the variable's name, so two Variable objects with the same name
	 * produce identically constructed providers.
	 */
	public static ValueProvider variable(Variable arg) {
		return new FastVarBindingProvider(arg.getName());
	}

	/**
	 * Passes the int straight to FastVarBindingProvider instead of a name.
	 */
	public static ValueProvider variable(int arg) {
		return new FastVarBindingProvider(arg);
	}

	/**
	 * Same construction as variable(Variable); bound below builds on it.
	 */
	public static ValueProvider valueOf(Variable var) {
		return new FastVarBindingProvider(var.getName());
	}

	/**
	 * Wraps a name-based binding of var in a Bound node.
	 */
	public static Bound bound(Variable var) {
		return new Bound(valueOf(var));
	}

	/**
	 * True and False wrap the shared Values.TRUE and Values.FALSE in a new provider on each call.
	 */
	public static ValueProvider True() {
		return constant(Values.TRUE);
	}

	public static ValueProvider False() {
		return constant(Values.FALSE);
	}

	/**
	 * Puts a Root node on top of toRoot before visiting, so the top-level expression also has a
	 * parent that holds it.
	 */
	public static ValueProvider apply(final ValueProvider toRoot, final ValueProviderVisitor visitor) {
		final Root root = new Root(toRoot);
		root.accept(visitor);
		// Returns whatever Root holds after the visit rather than toRoot. If the visitor replaced
		// the top node through Root, callers get the replacement.
		return root.getArg();
	}

	/**
	 * Takes a whole plan node, not a ValueProvider, as the Exists node's argument.
	 */
	public static ValueProvider exists(final PlanNode subquery) {
		return new Exists(subquery);
	}
}
