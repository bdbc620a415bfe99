/*
 * Walks a value provider expression tree in post-order. For a node with arguments, each visit
 * method first sends this visitor into every argument, in argument order, and then calls
 * defaultVisit on the node itself. Leaves and Exists go straight to defaultVisit, which does
 * nothing here. A subclass can therefore override defaultVisit to see each reached node once, or
 * override a single visit method to change how one node type is handled. Each argument's accept
 * method calls back into the matching visit overload, and that callback is what drives the
 * descent.
 */
package com.clarkparsia.stardog.plan.filter;

import com.clarkparsia.stardog.plan.filter.expr.And;
import com.clarkparsia.stardog.plan.filter.expr.Bound;
import com.clarkparsia.stardog.plan.filter.expr.Coalesce;
import com.clarkparsia.stardog.plan.filter.expr.Compare;
import com.clarkparsia.stardog.plan.filter.expr.ConstantValueProvider;
import com.clarkparsia.stardog.plan.filter.expr.Datatype;
import com.clarkparsia.stardog.plan.filter.expr.Exists;
import com.clarkparsia.stardog.plan.filter.expr.FunctionProvider;
import com.clarkparsia.stardog.plan.filter.expr.If;
import com.clarkparsia.stardog.plan.filter.expr.IsBNode;
import com.clarkparsia.stardog.plan.filter.expr.IsLiteral;
import com.clarkparsia.stardog.plan.filter.expr.IsResource;
import com.clarkparsia.stardog.plan.filter.expr.IsURI;
import com.clarkparsia.stardog.plan.filter.expr.Label;
import com.clarkparsia.stardog.plan.filter.expr.Lang;
import com.clarkparsia.stardog.plan.filter.expr.LangMatches;
import com.clarkparsia.stardog.plan.filter.expr.LocalName;
import com.clarkparsia.stardog.plan.filter.expr.Not;
import com.clarkparsia.stardog.plan.filter.expr.Or;
import com.clarkparsia.stardog.plan.filter.expr.Regex;
import com.clarkparsia.stardog.plan.filter.expr.SameTerm;
import com.clarkparsia.stardog.plan.filter.expr.Str;
import com.clarkparsia.stardog.plan.filter.expr.VarBindingProvider;

/**
 * <p>Basic instantiation of the value provider classes that does nothing.  The visit() methods for the non-leaf value
 * providers call visit on their children, so that subclasses only need to override those methods that work on the leafs.</p>
 *
 *
 */
public class BaseValueProviderVisitor implements ValueProviderVisitor {

	/**
	 * A null argument makes accept throw NullPointerException, so every argument slot must be
	 * filled before the tree is visited.
	 */
	protected void unaryVisit(UnaryValueProvider c) {
		c.getArg().accept(this);
		defaultVisit(c);
	}
	
	/**
	 * The first argument is fully traversed before the second, and the node comes last. For And(a,
	 * Or(b, c)) with constants a, b and c, defaultVisit sees a, b, c, the Or, and then the And.
	 */
	protected void binaryVisit(BinaryValueProvider c) {
		c.getFirstArg().accept(this);
		c.getSecondArg().accept(this);
		defaultVisit(c);
	}
	
	/**
	 * The order is the same as in binaryVisit, with the third argument visited after the second.
	 */
	protected void ternaryVisit(TernaryValueProvider c) {
		c.getFirstArg().accept(this);
		c.getSecondArg().accept(this);
		c.getThirdArg().accept(this);
		defaultVisit(c);
	}
	
	/**
	 * Works for any number of arguments; with an empty list, only the node itself reaches
	 * defaultVisit.
	 */
	protected void naryVisit(NaryValueProvider c) {
		for (ValueProvider arg : c.getArgs()) {
			arg.accept(this);
		}
		defaultVisit(c);
	}
	
	/**
	 * This empty hook is called once for each reached node after its arguments, so it is the
	 * single place to act on every node.
	 */
	protected void defaultVisit(ValueProvider c) {
		
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.Exists)
	 */
	@Override
	public void visit(Exists func) {
		// The visitor does not descend into Exists; only the node itself is passed on.
		defaultVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.Coalesce)
	 */
	@Override
	public void visit(Coalesce func) {
		// Coalesce is walked as a list of any length.
		naryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.If)
	 */
	@Override
	public void visit(If func) {
		// If is walked as three arguments, in positions 0, 1 and 2.
		ternaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.Str)
	 */
	@Override
	public void visit(Str func) {
		unaryVisit(func);
	}

	/**
	 * @param provider
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.VarBindingProvider)
	 */
	@Override
	public void visit(VarBindingProvider provider) {
		// Variable binding providers are leaves, so the descent ends here.
		defaultVisit(provider);
	}

	/**
	 * @param constant
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.ConstantValueProvider)
	 */
	@Override
	public void visit(ConstantValueProvider constant) {
		// Constants are leaves, so the descent ends here.
		defaultVisit(constant);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.Not)
	 */
	@Override
	public void visit(Not func) {
		unaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.LangMatches)
	 */
	@Override
	public void visit(LangMatches func) {
		binaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.LocalName)
	 */
	@Override
	public void visit(LocalName func) {
		unaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.Label)
	 */
	@Override
	public void visit(Label func) {
		unaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.Lang)
	 */
	@Override
	public void visit(Lang func) {
		unaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.SameTerm)
	 */
	@Override
	public void visit(SameTerm func) {
		binaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.Bound)
	 */
	@Override
	public void visit(Bound func) {
		unaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.Datatype)
	 */
	@Override
	public void visit(Datatype func) {
		unaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.FunctionProvider)
	 */
	@Override
	public void visit(FunctionProvider func) {
		// This loops over the arguments directly instead of calling naryVisit, with the same order
		// and the same final defaultVisit call.
		for (ValueProvider arg : func.getArgs()) {
			arg.accept(this);
		}
		defaultVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.IsBNode)
	 */
	@Override
	public void visit(IsBNode func) {
		unaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.IsURI)
	 */
	@Override
	public void visit(IsURI func) {
		unaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.IsResource)
	 */
	@Override
	public void visit(IsResource func) {
		unaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.IsLiteral)
	 */
	@Override
	public void visit(IsLiteral func) {
		unaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.And)
	 */
	@Override
	public void visit(And func) {
		binaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.Or)
	 */
	@Override
	public void visit(Or func) {
		binaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.Compare)
	 */
	@Override
	public void visit(Compare func) {
		binaryVisit(func);
	}

	/**
	 * @param func
	 * @see com.clarkparsia.stardog.plan.filter.ValueProviderVisitor#visit(com.clarkparsia.stardog.plan.filter.expr.Regex)
	 */
	@Override
	public void visit(Regex func) {
		// Regex is walked as a unary provider, so only the single argument returned by getArg is
		// visited.
		unaryVisit(func);
	}

}
