/*
 * Evaluates SPARQL REGEX, testing whether a pattern, optionally shaped by a flags string, is found
 * in the string literal given by the main argument, and returns a boolean literal. Besides the
 * inherited argument it holds pattern and flags providers, which accept, setSolution, the copy
 * constructor, equals and hashCode all extend to cover. The pattern is compiled anew on every get
 * call.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.AbstractUnaryValueProvider;
import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueSolution;

import java.util.regex.Pattern;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class Regex extends AbstractUnaryValueProvider {
	
	private final ValueProvider pattern;
	
	/**
	 * Optional; when null, get matches with no flags.
	 */
	private final ValueProvider flags;
	
	public Regex(ValueProvider provider, ValueProvider pattern, ValueProvider flags) {
		super(provider);
		this.pattern = pattern;
		this.flags = flags;
	}
	
	/**
	 * Pattern and flags are copied through their own copy methods, and a null field stays null.
	 */
	public Regex(Regex p) {
		super(p);
		
		if (p.pattern != null) {
			this.pattern = p.pattern.copy();
		}
		else {
			this.pattern = null;
		}
		
		if (p.flags != null) {
			this.flags = p.flags.copy();
		}
		else {
			this.flags = null;
		}
	}
	
	@Override
	public String toString() {
		return "Regex(" + getArg() + ")";
	}
	
	@Override
	public void accept(ValueProviderVisitor visitor) {
		visitor.visit(this);
		
		if (pattern != null) {
			pattern.accept(visitor);
		}
		if (flags != null) {
			flags.accept(visitor);
		}
	}
	
	@Override
	public void setSolution(ValueSolution solution) {
		super.setSolution(solution);
		
		if (pattern != null) {
			pattern.setSolution(solution);
		}
		
		if (flags != null) {
			flags.setSolution(solution);
		}
	}
	
	public ValueProvider getFlags() {
		return flags;
	}
	
	public ValueProvider getPattern() {
		return pattern;
	}

	@Override
	public Value get() throws ValueProviderException {
		Value str = getArg().get();
		
		// A value that fails this test, including an unbound null, ends at the bare exception
		// below.
		if (str instanceof Literal && EvalUtil.isStringLiteral((Literal) str)) {
			Literal strLit = (Literal) str;
			String pattern = this.pattern.get().stringValue();
			String flags = (this.flags != null) ? this.flags.get().stringValue() : "";
			
			// Each flag character ORs one java.util.regex bit into f, so "im" gives
			// CASE_INSENSITIVE | MULTILINE; repeats are harmless, and any other character, even a
			// space, fails the whole call.
			int f = 0;
			for (char c : flags.toCharArray()) {
				switch (c) {
					case 's':
						// Dot should match line terminators
						f = f | Pattern.DOTALL;
						break;
					case 'm':
						// Multi-line mode
						f = f | Pattern.MULTILINE;
						break;
					case 'i':
						// Case insensitive matching
						f = f | Pattern.CASE_INSENSITIVE;
						break;
					case 'x':
						// Allow space and comments
						f = f | Pattern.COMMENTS;
						break;
					case 'd':
						// Unix line end
						f = f | Pattern.UNIX_LINES;
						break;
					case 'u':
						// Unicode case folding
						f = f | Pattern.UNICODE_CASE;
						break;
					default:
						throw new ValueProviderException("Invalid Regex flags: " + flags);
				}
			}
			
			// find succeeds on a match anywhere in the label, so pattern "b" matches "abc" without
			// anchors.
			return Values.literal(Pattern.compile(pattern, f).matcher(strLit.getLabel()).find());
		}
		throw new ValueProviderException();
	}

	@Override
	public ValueProvider copy() {
		return new Regex(this);
	}

	@Override
	public boolean canEquals(Object other) {
		return other instanceof Regex;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		else if (o == null) {
			return false;
		}
		
		if (super.equals(o)) {
			Regex other = (Regex) o;
			return (pattern == null && other.pattern == null || pattern != null && pattern.equals(other.pattern)) &&
			       (flags == null && other.flags == null || flags != null && flags.equals(other.flags));
		}
		else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// Adds the pattern and flags hashes to the inherited hash, in line with equals, which
		// compares both fields null-aware.
		int hash = super.hashCode();

		hash += (pattern == null) ? 0 : pattern.hashCode();
		hash += (flags == null) ? 0 : flags.hashCode();
		
		return hash;
	}
}
