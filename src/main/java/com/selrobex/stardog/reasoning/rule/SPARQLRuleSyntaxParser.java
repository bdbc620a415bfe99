/*
 * Turns rule text of the form IF { ... } THEN { ... } into a Pellet Rule whose body comes from the
 * IF clause and whose head comes from the THEN clause. Each parse builds a RuleParser, which
 * builds the syntax tree, runs the escape, base, prefix and blank-node processors over it, and
 * then walks it with a RuleVisitor. The visitor turns each clause into a plan with one shared plan
 * generator. It walks the IF plan into query atoms, collecting results in the shared mAtoms field,
 * which every plan node visit replaces or appends to and which the caller reads right after each
 * accept. Filter and bind expressions are translated by StardogExpressionToPelletExpression, which
 * leaves its result in its own mExpr field.
 */
package com.selrobex.stardog.reasoning.rule;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleFactory;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.clarkparsia.pellet.util.terms.TermCollector;
import com.selrobex.common.rdf.query.parser.sparql.AbstractASTVisitor;
import com.selrobex.common.rdf.query.parser.sparql.BaseDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.BlankNodeVarProcessor;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.StringEscapesProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTThenClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.TokenMgrError;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.stardog.plan.BasePlanNodeVisitor;
import com.selrobex.stardog.plan.BindPlanNode;
import com.selrobex.stardog.plan.FilterPlanNode;
import com.selrobex.stardog.plan.JoinPlanNode;
import com.selrobex.stardog.plan.PlanContext;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.QueryDataset;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.ScopeNode;
import com.selrobex.stardog.plan.SingletonNode;
import com.selrobex.stardog.plan.UnionPlanNode;
import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.expr.And;
import com.selrobex.stardog.plan.filter.expr.Bound;
import com.selrobex.stardog.plan.filter.expr.Coalesce;
import com.selrobex.stardog.plan.filter.expr.Compare;
import com.selrobex.stardog.plan.filter.expr.Constant;
import com.selrobex.stardog.plan.filter.expr.Exists;
import com.selrobex.stardog.plan.filter.expr.If;
import com.selrobex.stardog.plan.filter.expr.In;
import com.selrobex.stardog.plan.filter.expr.Not;
import com.selrobex.stardog.plan.filter.expr.Or;
import com.selrobex.stardog.plan.filter.expr.Root;
import com.selrobex.stardog.plan.filter.expr.SameTerm;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.plan.filter.functions.Function;
import com.selrobex.stardog.plan.filter.functions.UserDefinedFunction;
import com.selrobex.stardog.plan.filter.functions.cast.CastFunction;
import com.selrobex.stardog.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.stardog.plan.filter.functions.hash.HashFunction;
import com.selrobex.stardog.plan.filter.functions.numeric.MathFunction;
import com.selrobex.stardog.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.stardog.plan.filter.functions.string.StringFunction;
import com.selrobex.stardog.plan.optimizer.ScopeCollapse;
import com.selrobex.stardog.plan.parser.QueryParserImpl;
import com.selrobex.stardog.plan.util.QueryTermRenderer;
import com.selrobex.stardog.reasoning.pellet.PelletUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.stardog.stark.IRI;
import com.stardog.stark.Literal;
import com.stardog.stark.Namespace;
import com.stardog.stark.Namespaces;
import com.stardog.stark.Value;
import com.stardog.stark.query.MalformedQuery;
import com.stardog.stark.vocabs.RDF;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A parser for rule expressions represented in the
 * <a href="http://www.w3.org/Submission/SWRL/">SWRL</a> alike Stardog SPARQL syntax.
 * <p/>
 * For example:
 *
 * <code>
 *     IF {
 *         ?x :hasParent ?y
 *     }
 *     THEN {
 *         ?x :hasParent ?y
 *     }
 * </code>
 */
public final class SPARQLRuleSyntaxParser implements RuleSyntaxParser {

	/**
	 * default namespace bindings for parsing. 
	 */
	private final Iterable<Namespace> mNamespaces;

	/**
	 * Null when the parser is built with the no-arg constructor; it is handed unchanged to
	 * PelletUtils.parseScans for every clause.
	 */
	private final KnowledgeBase mKB;

	/**
	 * Uses the default namespaces and a null knowledge base.
	 */
	public SPARQLRuleSyntaxParser() {
		this(null);
	}
	
	public SPARQLRuleSyntaxParser(final KnowledgeBase theKB) {
		this(Namespaces.DEFAULT, theKB);
	}
	/**
	 * Both arguments are stored as given; the namespaces are iterated again by each RuleParser to
	 * build its prefix map.
	 */
	public SPARQLRuleSyntaxParser(final Iterable<Namespace> theNamespaces, final KnowledgeBase theKB) {
		mNamespaces = theNamespaces;
		mKB = theKB;
	}
	
	/**
	 * Parse and return a {@link Rule} object from the {@code theRule} input
	 * 
	 * @param theRule the input expression to parse.
	 * @return a rule object created from the input expression
	 * @throws MalformedQuery if the expression is malformed (syntax errors, etc)
	 */
	@Override
	public Rule parseRule(final String theRule) throws MalformedQuery {
		// A new RuleParser per call, so no prefix map or visitor state carries over between rules;
		// the base IRI passed to the base declaration processor is the same for every rule.
		return new RuleParser(mNamespaces, mKB).parseRule(theRule, "tag:stardog:api:");
	}


	/**
	 * Internal rule parser
	 */
	public static final class RuleParser {

		private final Iterable<Namespace> mNamespaces;

		private final Map<String, String> mPrefixMap;

		private final KnowledgeBase mKB;

		/**
		 * Builds a prefix-to-IRI map from the namespaces; if two namespaces share a prefix, the
		 * later one wins because HashMap.put overwrites.
		 */
		public RuleParser(final Iterable<Namespace> theNamespaces, final KnowledgeBase theKB) {
			mNamespaces = theNamespaces;
			mPrefixMap = Maps.newHashMap();
			for (Namespace ns : mNamespaces) {
				mPrefixMap.put(ns.prefix(), ns.iri());
			}
			mKB = theKB;
		}

		/**
		 * Syntax and token errors and VisitorException are wrapped in MalformedQuery. A
		 * MalformedQuery thrown during validation passes through unchanged, and
		 * UnsupportedOperationException from the expression translator is not caught here.
		 */
		public Rule parseRule(final String theRule, final String baseURI) throws MalformedQuery {
			try {

				final ASTIfThenQueryContainer qc = SyntaxTreeBuilder.parseIfThenQuery(theRule);

				StringEscapesProcessor.process(qc);
				BaseDeclProcessor.process(qc, baseURI);
				PrefixDeclProcessor.process(qc, mPrefixMap);
				BlankNodeVarProcessor.process(qc);

				// A fresh RuleVisitor is needed for each parse because its plan generator,
				// variable builder and mAtoms all keep state.
				return (Rule) qc.jjtAccept(new RuleVisitor(mKB), null);
			}
			catch (ParseException | TokenMgrError | VisitorException e) {
				throw new MalformedQuery(e.getMessage(), e);
			}
		}
	}

	/**
	 * Joins atoms into one: an empty list throws IllegalArgumentException, a single atom is
	 * returned as is, and two or more become a conjunction, e.g. [a] -> a, [a, b] -> AND(a, b).
	 */
	private static QueryAtom queryAnd(final List<QueryAtom> atoms) {
		switch(atoms.size()) {
			case 0:
				throw new IllegalArgumentException();
			case 1:
				return atoms.get(0);
			default:
				return TermFactory.queryAnd(atoms);
		}
	}

	/**
	 * Flattens one level of disjunction on each side and removes duplicates in an
	 * insertion-ordered set. For example, left OR(a, b) and right b give {a, b}, which becomes
	 * OR(a, b). Left a and right a give {a}, so a is returned alone rather than wrapped.
	 */
	private static QueryAtom queryOr(final QueryAtom left, final QueryAtom right) {
		final Set<QueryAtom> atoms = Sets.newLinkedHashSet();
		if (left instanceof QueryOr) {
			atoms.addAll(((QueryOr)left).getArgs());
		}
		else {
			atoms.add(left);
		}

		if (right instanceof QueryOr) {
			atoms.addAll(((QueryOr)right).getArgs());
		}
		else {
			atoms.add(right);
		}

		switch(atoms.size()) {
			case 0:
				throw new IllegalArgumentException();
			case 1:
				return atoms.iterator().next();
			default:
				return TermFactory.queryOr(atoms);
		}
	}

	public static final class RuleVisitor extends AbstractASTVisitor {

		/**
		 * The same builder is handed to the plan generator and used to map variable ids back to
		 * names, both in the scan conversion and in bind targets.
		 */
		private final PlanVarInfo.Builder mBuilder = PlanVarInfo.builder();
		
		/**
		 * One generator serves both the IF and the THEN clause, so names in both clauses are
		 * resolved through the single builder above.
		 */
		private final QueryParserImpl.GeneratePlan mPlanGen = new QueryParserImpl.GeneratePlan(PlanContext.create(), QueryDataset.ALL, mBuilder);
		
		/**
		 * Output slot of the plan walk: each visited node leaves its atoms here, and a parent must
		 * read it before visiting another child, which overwrites it.
		 */
		private List<QueryAtom> mAtoms;

		private final KnowledgeBase mKB;

		public RuleVisitor(final KnowledgeBase theKB) {
			mKB = theKB;
		}

		@Override
		public List<QueryAtom> visit(final ASTIfClause node, final Object data) throws VisitorException {
			// Only the first child of the IF clause is turned into a plan; scopes are collapsed
			// before the walk below.
			final PlanNode aPlanNode = (PlanNode) node.jjtGetChild(0).jjtAccept(mPlanGen, null);
			ScopeCollapse.collapse(aPlanNode).accept(new BasePlanNodeVisitor() {
				@Override
				public void visit(final ScopeNode theNode) {
					// should we handle empty scope nodes?
					final Iterable<ScanNode> aValidatedScans = Iterables.transform(theNode.getScans(), RuleVisitor.this::validateScan);
					final List<QueryAtom> aAtoms = PelletUtils.parseScans(aValidatedScans, RuleVisitor.this.mBuilder::getName, mKB);
					// Each joined child overwrites mAtoms, so its atoms are copied into the local
					// list straight away; the field is set to the combined list only at the end.
					for (PlanNode aNode : theNode.getJoined()) {
						aNode.accept(this);
						aAtoms.addAll(RuleVisitor.this.mAtoms);
					}
					RuleVisitor.this.mAtoms = aAtoms;
				}

				@Override
				public void visit(final BindPlanNode theNode) {
					// The argument is walked first so mAtoms holds its atoms; the bind atoms are
					// appended after them.
					theNode.getArg().accept(this);
					final StardogExpressionToPelletExpression aVisitor = new StardogExpressionToPelletExpression(mBuilder);
					for (Map.Entry<Integer, com.selrobex.stardog.plan.filter.Expression> aEntry : theNode.getBindings().entrySet()) {
						aEntry.getValue().accept(aVisitor);
						final Expression aExpr = aVisitor.getExpression();
						// we make assumptions about UUID usage here
						final boolean aLiteral = !(aExpr instanceof FunctionEval) ||
						                         (!((FunctionEval) aExpr).getFunction().getName().endsWith("UUID"));
						// A binding whose expression is a function named with the suffix UUID gets
						// an individual variable, and any other gets a literal variable. For
						// example, BIND(UUID() AS ?id) binds ?id as an individual, while
						// BIND(STR(?x) AS ?s) binds ?s as a literal.
						final String aName = RuleVisitor.this.mBuilder.getName(aEntry.getKey());
						RuleVisitor.this.mAtoms.add(TermFactory.bind(aExpr, aLiteral ? TermFactory.literalVariable(aName) : TermFactory.individualVariable(aName)));
					}
				}

				@Override
				public void visit(final FilterPlanNode theNode) {
					final StardogExpressionToPelletExpression aVisitor = new StardogExpressionToPelletExpression(mBuilder);
					theNode.getConstraint().accept(aVisitor);
					theNode.getArg().accept(this);
					// The constraint must translate to a function evaluation; any other expression
					// fails this cast with ClassCastException.
					RuleVisitor.this.mAtoms.add(TermFactory.filter((FunctionEval)aVisitor.getExpression()));
				}

				@Override
				public void visit(final UnionPlanNode theNode) {
					theNode.getLeft().accept(this);
					final QueryAtom aLeft = queryAnd(RuleVisitor.this.mAtoms);
					theNode.getRight().accept(this);
					final QueryAtom aRight = queryAnd(RuleVisitor.this.mAtoms);
					RuleVisitor.this.mAtoms = Lists.newArrayList(queryOr(aLeft, aRight));
				}

				@Override
				public void visitJoin(final JoinPlanNode theNode) {
					// Only outer joins are accepted, otherwise IllegalArgumentException. The
					// result is the left conjunction followed by an optional atom holding the
					// right conjunction.
					Preconditions.checkArgument(theNode.isOuter());
					theNode.getLeft().accept(this);
					final QueryAtom aLeft = queryAnd(RuleVisitor.this.mAtoms);
					theNode.getRight().accept(this);
					final QueryAtom aRight = queryAnd(RuleVisitor.this.mAtoms);
					RuleVisitor.this.mAtoms = Lists.newArrayList(aLeft, TermFactory.queryOptional(aRight));
				}

				@Override
				public void visit(final SingletonNode theNode) {
					// An empty group yields a fresh empty list, so a Bind or Filter above it still
					// has a list to append to.
					RuleVisitor.this.mAtoms = Lists.newArrayList();
				}

				@Override
				public void visit(final ScanNode theNode) {
					// Scans are consumed through ScopeNode.getScans; reaching one directly throws.
					throw new IllegalStateException();
				}

				@Override
				protected void defaultVisit(final PlanNode theNode) {
					// Any other operator is rejected with a VisitorException, which parseRule
					// reports as MalformedQuery.
					throw new VisitorException("Unsupported operator: " + theNode.getType());
				}
			});
			// Holds the atoms left by the outermost plan node.
			return mAtoms;
		}

		@Override
		public Rule visit(final ASTIfThenQuery node, final Object data) throws VisitorException {
			final Map<String, Value> bindings = Maps.newHashMap(); // FIXME what to do with this

			final List<QueryAtom> aBody = visit(node.getIfClause(), bindings);
			final List<QueryAtom> aHead = visit(node.getThenClause(), bindings);

			// Every variable the body uses as a literal, for example a bind target whose function
			// name does not end in UUID.
			final Set<LiteralVariable> literalVars = TermCollector.collect(aBody, LiteralVariable.class);
			for (QueryAtom aQueryAtom : aHead) {
				aQueryAtom.accept(new BaseTermVisitorVoid() {
					private void assertIndividual(final Individual ind) {
						// Only variables are checked; constants in subject position pass. For
						// example, body BIND(STR(?x) AS ?s) with head ?s a :C is rejected because
						// ?s is a literal variable in the body.
						if (ind.isVariable()) {
							if (literalVars.contains(TermFactory.literalVariable(ind.getName()))) {
								throw new MalformedQuery(String.format("Invalid rule, ?%s is bound to a literal value in the subject position of a BGP.", ind.getName()));
							}
						}
					}

					@Override
					public void visit(final TypeAssertion atom) {
						assertIndividual(atom.getIndividual());
					}

					@Override
					public void visit(final DataPropertyAssertion atom) {
						assertIndividual(atom.getSubject());
					}

					@Override
					public void visit(final ObjectPropertyAssertion atom) {
						assertIndividual(atom.getSubject());
					}
				});
			}
			
			return RuleFactory.head(aHead).body(aBody);
		}

		@Override
		public Rule visit(final ASTIfThenQueryContainer node, final Object data) throws VisitorException {
			return (Rule) node.jjtGetChild(ASTIfThenQuery.class).jjtAccept(this, data);
		}

		@Override
		public List<QueryAtom> visit(ASTThenClause node, Object data) throws VisitorException {
			mPlanGen.openScope();
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				node.jjtGetChild(i).jjtAccept(mPlanGen, null);
			}
			final PlanNode aScope = mPlanGen.closeScope(null);
			// TODO: need to handle scope nodes that are empty, such as an empty group graph pattern.
			final Iterable<ScanNode> aScans = PlanNodes.scopeOrNodeWrapped(aScope).getScans();
			// All head scans are validated eagerly, so an invalid pattern fails before any
			// conversion.
			aScans.forEach(this::validateScan);
			return PelletUtils.parseScans(aScans, mBuilder::getName, mKB);
		}
		
		/**
		 * Rejects a triple pattern whose subject is a literal constant, whose predicate is a
		 * variable, or that uses rdf:type with a variable object. Otherwise it returns the scan
		 * unchanged so it can serve as a transform function.
		 */
		private ScanNode validateScan(final ScanNode theScan) {
			if (theScan.getSubject().isConstant() && theScan.getSubject().getValue().value() instanceof Literal) {
				throw new MalformedQuery("Invalid rule, a literal value is used as the subject of a triple pattern: " + formatScan(theScan));
			}
			if (theScan.getPredicate().isVariable()) {
				throw new MalformedQuery("Invalid rule, a variable is used as the predicate of a triple pattern: " + formatScan(theScan));
			}
			if (theScan.getPredicate().getValue().value().equals(RDF.TYPE) && theScan.getObject().isVariable()) {
				throw new MalformedQuery("Invalid rule, a variable is used as the predicate of a triple pattern: " + formatScan(theScan));
			}
			return theScan;
		}
		
		/**
		 * Renders the pattern as (subject predicate object) using the generator's variable info,
		 * for error messages.
		 */
		private String formatScan(final ScanNode theScan) {
			final QueryTermRenderer renderer = new QueryTermRenderer(mPlanGen.getVarInfo());
			return "(" + renderer.render(theScan.getSubject()) + " " + renderer.render(theScan.getPredicate()) + " " + renderer.render(theScan.getObject()) + ")" ;
		}
	}

	private static final class StardogExpressionToPelletExpression extends BaseExpressionVisitor {

		private Expression mExpr;
		
		private final PlanVarInfo.Builder mVarInfoBuilder;
		
		StardogExpressionToPelletExpression(final PlanVarInfo.Builder theVarInfoBuilder) {
			mVarInfoBuilder = theVarInfoBuilder;
		}

		public Expression getExpression() {
			return mExpr;
		}

		private Expression translate(final com.selrobex.stardog.plan.filter.Expression theExpression) {
			// Visits the expression and returns the result it left in mExpr.
			theExpression.accept(this);
			return mExpr;
		}

		@Override
		public void visit(final And theExpr) {
			mExpr = Functions.AND.eval(args(theExpr));
		}

		@Override
		public void visit(final Bound theExpr) {
			mExpr = Functions.BOUND.eval(args(theExpr));
		}

		@Override
		public void visit(final CastFunction theExpr) {
			visitFunction(theExpr);
		}

		@Override
		public void visit(final Coalesce theExpr) {
			// COALESCE is not translated; the UnsupportedOperationException is not converted to
			// MalformedQuery by parseRule.
			throw new UnsupportedOperationException();
		}

		@Override
		public void visit(final DateTimeFunction theExpr) {
			visitFunction(theExpr);
		}

		@Override
		public void visit(final Exists theExpr) {
			// EXISTS is not translated either, with the same exception.
			throw new UnsupportedOperationException();
		}

		@Override
		public void visit(final HashFunction theExpr) {
			visitFunction(theExpr);
		}

		@Override
		public void visit(final If theExpr) {
			mExpr = Functions.IF.eval(args(theExpr));
		}

		@Override
		public void visit(final In theExpr) {
			// The left operand is translated once and reused in every comparison.
			final Expression aLeft = translate(theExpr.getExpr());
			Expression aRoot = null;
			// Builds a left-nested chain of disjoined equalities, e.g. ?x IN (1, 2) becomes
			// OR(EQUAL(?x, 1), EQUAL(?x, 2)); an empty list leaves mExpr null.
			for (com.selrobex.stardog.plan.filter.Expression aExpr : theExpr.getExprList()) {
				final Expression aArg = translate(aExpr);
				if (aRoot == null) {
					aRoot = Functions.EQUAL.eval(aLeft, aArg);
				}
				else {
					aRoot = Functions.OR.eval(aRoot, Functions.EQUAL.eval(aLeft, aArg));
				}
			}
			mExpr = aRoot;
		}

		@Override
		public void visit(final MathFunction theExpr) {
			visitFunction(theExpr);
		}

		@Override
		public void visit(final Not theExpr) {
			mExpr = Functions.NOT.eval(args(theExpr));
		}

		@Override
		public void visit(final Or theExpr) {
			mExpr = Functions.OR.eval(args(theExpr));
		}

		@Override
		public void visit(final RDFTermFunction theExpr) {
			visitFunction(theExpr);
		}

		@Override
		public void visit(final Root theExpr) {
			// Handled by the base visitor's behaviour.
			super.visit(theExpr);
		}

		@Override
		public void visit(final SameTerm theExpr) {
			mExpr = Functions.SAME_TERM.eval(args(theExpr));
		}

		@Override
		public void visit(final StringFunction theExpr) {
			visitFunction(theExpr);
		}

		@Override
		public void visit(final UserDefinedFunction theFunction) {
			visitFunction(theFunction);
		}

		private void visitFunction(final Function theFunction) {
			// A name without a colon is placed in the SPARQL function namespace, e.g. STRLEN
			// becomes that namespace followed by STRLEN, while a name containing a colon is used
			// as is. The Pellet function is looked up with the argument count as its arity.
			final String aName = theFunction.getName();
			final String aFuncURI = !aName.contains(":") ? Functions.NS.SPARQL.toString() + aName : aName;
			final com.clarkparsia.pellet.api.term.function.Function aFunction = TermFactory.function(aFuncURI, theFunction.getArgs().size());
			// A zero-arity function is evaluated with no argument list at all.
			mExpr = aFunction.getArity() == 0 ? aFunction.eval() : aFunction.eval(args(theFunction));
		}

		@Override
		public void visit(final Variable theProvider) {
			// Every variable in an expression becomes an individual variable, named through the
			// shared builder.
			mExpr = TermFactory.individualVariable(mVarInfoBuilder.getName(theProvider.getName()));
		}

		@Override
		public void visit(final Constant theExpr) {
			// Constants are converted by createEntity, which rejects values that are neither IRIs
			// nor literals.
			mExpr = createEntity(theExpr.getValue().value());
		}

		@Override
		public void visit(final Compare theExpr) {
			mExpr = compareOp(theExpr.getOp()).eval(args(theExpr));
		}

		/**
		 * Translates the arguments in order; each child visit overwrites mExpr, so it is copied
		 * into the list before the next one.
		 */
		private List<Expression> args(final com.selrobex.stardog.plan.filter.Expression theExpression) {
			final List<Expression> aArgs = Lists.newArrayListWithCapacity(theExpression.getArgs().size());
			for (com.selrobex.stardog.plan.filter.Expression aArg : theExpression.getArgs()) {
				aArg.accept(this);
				aArgs.add(mExpr);
			}
			return aArgs;
		}

		/**
		 * Maps the six comparison operators to their Pellet functions; any other operator raises
		 * AssertionError.
		 */
		private com.clarkparsia.pellet.api.term.function.Function compareOp(Compare.Op op) {
			switch(op) {
				case EQ:
					return Functions.EQUAL;
				case NE:
					return Functions.NOT_EQUAL;
				case LT:
					return Functions.LESS_THAN;
				case LTE:
					return Functions.LESS_THAN_OR_EQUAL;
				case GT:
					return Functions.GREATER_THAN;
				case GTE:
					return Functions.GREATER_THAN_OR_EQUAL;
				default:
					throw new AssertionError();
			}
		}

		/**
		 * IRIs become named individuals and literals become Pellet literals; any other value kind
		 * throws UnsupportedOperationException.
		 */
		private Entity createEntity(final Value value) {
			final Entity result;

			if (value instanceof IRI) {
				result = TermFactory.namedIndividual(value.toString());
			}
			else if (value instanceof Literal){
				final Literal lit = (Literal) value;
				String lexicalForm = lit.label();
				final IRI datatypeURI = lit.datatypeIRI();

				// Language-tagged literals keep their tag and their lexical form untouched.
				if (Literal.isLanguageLiteral(lit)) {
					result = TermFactory.literal(lexicalForm, lit.lang().get());
				}
				else {
					// An unknown datatype is created by IRI and its lexical form is kept. For
					// normalizedString, tabs, newlines and carriage returns become spaces; string
					// is left alone; any other known type is trimmed, e.g. " 42 " typed as integer
					// becomes "42".
					NamedDatatype datatype = Datatypes.get(datatypeURI.toString());

					if (datatype == null)
						datatype = TermFactory.namedDatatype(datatypeURI.toString());
					// chop off whitespace, but not for string types
					else if (datatype.equals(Datatypes.NORMALIZED_STRING))
						lexicalForm = lexicalForm.replaceAll("\\t|\\n|\\r", " ");
					else if (!datatype.equals(Datatypes.STRING))
						lexicalForm = lexicalForm.trim();

					result = TermFactory.literal(lexicalForm, datatype);
				}
			}
			else {
				throw new UnsupportedOperationException();
			}

			return result;
		}
	}
}
