/*
 * Walks a query plan tree and writes Java source text that would rebuild it as chained PlanNodes
 * builder calls, with filter and order expressions written as ValueProviders calls. Each visit
 * method appends its node's text to one shared buffer. Nodes with children raise the shared indent
 * by four around each child's accept call, so nested builders are offset in the output.
 * Expressions and values go through renderValue, which picks a form by runtime type and hands
 * expressions to a nested ProviderRenderer. Several node and expression kinds throw a
 * RuntimeException, which aborts the whole render.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.openrdf.query.SesameQueryUtils;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.expr.And;
import com.clarkparsia.stardog.plan.filter.expr.Bound;
import com.clarkparsia.stardog.plan.filter.expr.Compare;
import com.clarkparsia.stardog.plan.filter.expr.ConstantValueProvider;
import com.clarkparsia.stardog.plan.filter.expr.Datatype;
import com.clarkparsia.stardog.plan.filter.expr.FunctionProvider;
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
import com.clarkparsia.stardog.plan.filter.math.MathExpr;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Double dispatch picks the visit overload: render calls accept on the root, and the node calls
 * back the visit method for its own type.
 */
public class QuinePlanNodeRenderer implements PlanNodeVisitor {

	/**
	 * Holds the text of every node visited since construction or the last reset; render returns
	 * all of it, not only the latest tree.
	 */
	StringBuilder out = new StringBuilder();
	/**
	 * Counted in spaces; each composite visit adds 4 before a child and removes 4 after, so it is
	 * back to zero once a render finishes normally.
	 */
	private int indent = 0;

	
	/**
	 * Clears both buffer and indent so the same renderer can render a second tree; without it the
	 * second tree is appended after the first one's ";".
	 */
	public void reset() {
		indent = 0;
		out = new StringBuilder();
	}

	/**
	 * A null root returns "" and leaves the buffer alone; otherwise the tree is appended and a ";"
	 * closes it, so a lone SingletonNode yields "PlanNodes.singleton();".
	 */
	public String render(PlanNode n) {
		if (n == null)
			return "";

		n.accept(this);
		return out.append(";").toString();
	}

	/**
	 * Builder lines add a tab after these spaces, so a child at indent 4 starts its lines with
	 * four spaces and then "\t.".
	 */
	private String indent() {
		return Strings.repeat(" ", indent);
	}

	@Override
	public void visit(ScanNode node) {
		out.append(indent()).append("PlanNodes.scan()\n");
		out.append(indent()).append("\t.subject(").append(renderValue(node.getSubject())).append(")\n");
		out.append(indent()).append("\t.predicate(").append(renderValue(node.getPredicate())).append(")\n");
		out.append(indent()).append("\t.object(").append(renderValue(node.getObject())).append(")\n");
		if (node.getContext() != null) {
			out.append(indent()).append("\t.context(").append(renderValue(node.getContext())).append(")\n");
		}
		out.append(indent()).append("\t.order(IndexOrder.").append(node.getOrder()).append(")\n");
		List activeGraphs = Lists.newArrayList();
		long[] namedGraphs = node.getNamedGraphs();
		for (long graph : namedGraphs) {
			activeGraphs.add(Long.valueOf(graph));
		}
		out.append(indent()).append("\t.activeGraph(new long[] {").append(Joiner.on(',').join(activeGraphs)).append("})\n");
		out.append(indent()).append("\t.build()");
		
	}

	/**
	 * Uses a fresh ProviderRenderer on each call, so no text from an earlier expression is carried
	 * into this one.
	 */
	private String renderProvider(ValueProvider prov) {
		ProviderRenderer r = new ProviderRenderer();
		return r.render(prov);
	}

	/**
	 * Renders one expression tree into its own buffer. Its indent is never changed, so indent()
	 * returns "" and every expression comes out on a single line.
	 */
	private final class ProviderRenderer implements ValueProviderVisitor {

		StringBuilder out = new StringBuilder();
		private int indent = 0;

		/**
		 * Adds a ";" after the expression, just as the outer render does for a plan tree.
		 */
		public String render(ValueProvider p) {
			if (p == null)
				return "";

			p.accept(this);
			return out.append(";").toString();
		}

		private String indent() {
			return Strings.repeat(" ", indent);
		}

		/**
		 * A null argument becomes the literal text null, e.g. a Regex with null flags gives
		 * "ValueProviders.regex(a, b, null)".
		 */
		private String arg(ValueProvider val) {
			if (val == null)
				return "null";

			// Each argument gets a fresh renderer, so it starts from an empty buffer and its text
			// carries no trailing ";".
			ProviderRenderer r = new ProviderRenderer();
			val.accept(r);
			return r.out.toString();
		}

		public void visit(Str prov) {
			out.append(indent()).append("ValueProviders.str(").append(arg(prov.getArg())).append(")");
		}

		public void visit(VarBindingProvider prov) {
			// The binding name is inserted as it is, without quotes.
			out.append(indent()).append("ValueProviders.variable(").append(prov.getBindingName()).append(")");
		}

		public void visit(ConstantValueProvider prov) {
			// Constants are written as SPARQL term syntax by SesameQueryUtils, not as Values
			// builder calls.
			out.append(indent()).append(SesameQueryUtils.getARQSPARQLQueryString(prov.get()));
		}

		public void visit(Not prov) {
			out.append(indent()).append("ValueProviders.not(").append(arg(prov.getArg())).append(")");
		}

		public void visit(LangMatches prov) {
			out.append(indent()).append("ValueProviders.langMatches(").append(arg(prov.getLeftArg())).append(", ")
				.append(arg(prov.getRightArg())).append(")");
		}

		public void visit(LocalName prov) {
			out.append(indent()).append("ValueProviders.localName(").append(arg(prov.getArg())).append(")");
		}

		public void visit(Label prov) {
			out.append(indent()).append("ValueProviders.label(").append(arg(prov.getArg())).append(")");
		}

		public void visit(Lang prov) {
			out.append(indent()).append("ValueProviders.lang(").append(arg(prov.getArg())).append(")");
		}

		public void visit(SameTerm prov) {
			out.append(indent()).append("ValueProviders.sameTerm(").append(arg(prov.getLeftArg())).append(", ")
				.append(arg(prov.getRightArg())).append(")");
		}

		public void visit(Bound prov) {
			out.append(indent()).append("ValueProviders.bound(").append(arg(prov.getArg())).append(")");
		}

		public void visit(Datatype prov) {
			out.append(indent()).append("ValueProviders.datatype(").append(arg(prov.getArg())).append(")");
		}

		/**
		 * Throwing here aborts the whole render of any filter or order that contains a function
		 * call.
		 */
		public void visit(FunctionProvider prov) {
			throw new RuntimeException("NYI");
		}

		public void visit(IsBNode prov) {
			out.append(indent()).append("ValueProviders.isBNode(").append(arg(prov.getArg())).append(")");
		}

		public void visit(IsURI prov) {
			out.append(indent()).append("ValueProviders.isURI(").append(arg(prov.getArg())).append(")");
		}

		public void visit(IsResource prov) {
			out.append(indent()).append("ValueProviders.isResource(").append(arg(prov.getArg())).append(")");
		}

		public void visit(IsLiteral prov) {
			out.append(indent()).append("ValueProviders.isLiteral(").append(arg(prov.getArg())).append(")");
		}

		public void visit(And prov) {
			out.append(indent()).append("ValueProviders.and(").append(arg(prov.getLeftArg())).append(", ")
				.append(arg(prov.getRightArg())).append(")");
		}

		public void visit(Or prov) {
			out.append(indent()).append("ValueProviders.or(").append(arg(prov.getLeftArg())).append(", ")
				.append(arg(prov.getRightArg())).append(")");
		}

		/**
		 * Maps each of the six comparison operators to the ValueProviders method of the same
		 * meaning, e.g. GTE gives "ValueProviders.gte(l, r)". Any other operator throws.
		 */
		public void visit(Compare prov) {
			switch (prov.getOp()) {
				case EQ:
					out.append(indent()).append("ValueProviders.eq(").append(arg(prov.getLeftArg())).append(", ")
						.append(arg(prov.getRightArg())).append(")");
					break;
				case NE:
					out.append(indent()).append("ValueProviders.ne(").append(arg(prov.getLeftArg())).append(", ")
						.append(arg(prov.getRightArg())).append(")");
					break;
				case GT:
					out.append(indent()).append("ValueProviders.gt(").append(arg(prov.getLeftArg())).append(", ")
						.append(arg(prov.getRightArg())).append(")");
					break;
				case GTE:
					out.append(indent()).append("ValueProviders.gte(").append(arg(prov.getLeftArg())).append(", ")
						.append(arg(prov.getRightArg())).append(")");
					break;
				case LT:
					out.append(indent()).append("ValueProviders.lt(").append(arg(prov.getLeftArg())).append(", ")
						.append(arg(prov.getRightArg())).append(")");
					break;
				case LTE:
					out.append(indent()).append("ValueProviders.lte(").append(arg(prov.getLeftArg())).append(", ")
						.append(arg(prov.getRightArg())).append(")");
					break;
				default:
					throw new RuntimeException("NYI");
			}
		}

		/**
		 * Argument, pattern and flags are rendered in that order as three arguments.
		 */
		public void visit(Regex prov) {
			out.append(indent()).append("ValueProviders.regex(").append(arg(prov.getArg())).append(", ")
				.append(arg(prov.getPattern())).append(", ").append(arg(prov.getFlags())).append(")");
		}

		/**
		 * Only the four listed operators write output; any other operator value leaves the buffer
		 * unchanged and throws nothing.
		 */
		public void visit(MathExpr prov) {
			switch (prov.getOp()) {
				case Addition:
					out.append(indent()).append("ValueProviders.add(").append(arg(prov.getLeftArg())).append(", ")
						.append(arg(prov.getRightArg())).append(")");
					break;
				case Division:
					out.append(indent()).append("ValueProviders.divide(").append(arg(prov.getLeftArg())).append(", ")
						.append(arg(prov.getRightArg())).append(")");
					break;
				case Multiplication:
					out.append(indent()).append("ValueProviders.multiply(").append(arg(prov.getLeftArg())).append(", ")
						.append(arg(prov.getRightArg())).append(")");
					break;
				case Subtraction:
					out.append(indent()).append("ValueProviders.subtract(").append(arg(prov.getLeftArg())).append(", ")
						.append(arg(prov.getRightArg())).append(")");
					break;
			}
		}
	}

	/**
	 * The condition line appears only when a condition exists. The left child is rendered before
	 * the right, each nested one level deeper.
	 */
	public void visit(JoinPlanNode node) {
		out.append(indent()).append("PlanNodes.join()\n");
		if (node.getCondition() != null) {
			out.append(indent()).append("\t.condition(").append(renderValue(node.getCondition())).append(")\n");
		}
		// Wraps the single join key in a one-element Integer array so that Joiner prints only its
		// value. Any brackets are then stripped, so key 2 gives ".joinKey(2)".
		out.append(indent()).append("\t.joinKey(").append(Joiner.on(',').join(Arrays.asList(new Integer[] { node.getJoinKey() })).replaceAll("\\[", "").replaceAll("]", "")).append(")\n");
		out.append(indent()).append("\t.joinType(JoinType.").append(node.getJoinType()).append(")\n");
		out.append(indent()).append("\t.outer(OuterType.").append(node.getOuterType()).append(")\n");

		out.append(indent()).append("\t.left(\n");
		// The indent is raised just for the child's lines and lowered before the closing ")",
		// which is written with no indent of its own.
		indent += 4;
		node.getLeft().accept(this);
		indent -= 4;
		out.append(")\n");

		out.append(indent()).append("\t.right(\n");
		indent += 4;
		node.getRight().accept(this);
		indent -= 4;
		out.append(")\n");

		out.append(indent()).append("\t.build()");
		
	}

	/**
	 * A sort line is written only when the sort type reports sorted, and only its single sort key
	 * is shown.
	 */
	public void visit(UnionPlanNode node) {
		out.append(indent()).append("PlanNodes.union()\n");
		
		if (node.getSortType().isSorted()) {
			out.append(indent()).append("\t.sort(").append(node.getSortType().getSingleSortKey()).append(")\n");
		}
		
		out.append(indent()).append("\t.left(\n");
		indent += 4;
		node.getLeft().accept(this);
		indent -= 4;
		out.append(")\n");

		out.append(indent()).append("\t.right(\n");
		indent += 4;
		node.getRight().accept(this);
		indent -= 4;
		out.append(")\n");

		out.append(indent()).append("\t.build()");
		
	}

	/**
	 * Tests Variable before the other types. A bound variable gives "Variable.of(value, index)"
	 * and an unbound one gives "PlanNodes.var(name)" with the name unquoted. A nested PlanNode
	 * gets a fresh renderer, so it starts at zero indent and ends with ";". Any other type falls
	 * back to toString.
	 */
	private String renderValue(Object val) {
		if (val == null)
			return "null";

		if (val instanceof Variable) {
			Variable v = (Variable)val;
			if (v.hasValue()) {
				return "Variable.of(" + renderRdfValue(v.getValue()) + ", " + v.getIndex() + ")";
			}
			else {
				return "PlanNodes.var(" + v.getName() + ")";
			}
		}
		else if (val instanceof PlanNode) {
			return new QuinePlanNodeRenderer().render((PlanNode)val);
		}
		else if (val instanceof ValueProvider) {
			return renderProvider((ValueProvider)val);
		}
		else if (val instanceof Value) {
			return SesameQueryUtils.getARQSPARQLQueryString((Value)val);
		}

		return val.toString();
	}

	/**
	 * URIs and blank nodes both become Values.uri calls, the latter with the node ID. Any other
	 * value is cast to Literal. A language tag wins over a datatype, and the datatype is rendered
	 * by recursing on it. Labels pass through escapeJava, so a label a"b is written as "a\"b".
	 */
	private String renderRdfValue(Value val) {
		if (val instanceof URI) {
			return "Values.uri(\"" + ((URI)val).stringValue() + "\")";
		}
		else if (val instanceof BNode) {
			return "Values.uri(\"" + ((BNode)val).getID() + "\")";
		}
		else {
			Literal l = (Literal)val;
			if (l.getLanguage() != null) {
				return "Values.literal(\"" + StringEscapeUtils.escapeJava(l.getLabel()) + "\", \"" + l.getLanguage() + "\")";
			}
			else if (l.getDatatype() != null) {
				return "Values.literal(\"" + StringEscapeUtils.escapeJava(l.getLabel()) + "\", " + renderRdfValue(l.getDatatype()) + ")";
			}

			return "Values.literal(\"" + StringEscapeUtils.escapeJava(l.getLabel()) + "\")";
		}
	}

	/**
	 * Writes one ".map" line per mapping entry, in the map's iteration order. The key is printed
	 * with toString and the value through renderValue.
	 */
	public void visit(DemuxPlanNode node) {
		out.append(indent()).append("PlanNodes.demuxer()\n");

		for (Map.Entry e : node.getMapping().entrySet()) {
			out.append(indent()).append("\t.map(").append(e.getKey()).append(", ").append(renderValue(e.getValue())).append(")\n");
		}

		out.append(indent()).append("\t.arg(\n");
		indent += 4;
		node.getArg().accept(this);
		indent -= 4;
		out.append(")\n");

		out.append(indent()).append("\t.build()");
		
	}

	/**
	 * The condition is always written, and a missing condition appears as "null".
	 */
	public void visit(FilterPlanNode node) {
		out.append(indent()).append("PlanNodes.filter()\n");

		out.append(indent()).append("\t.condition(").append(renderValue(node.getCondition())).append(")\n");

		out.append(indent()).append("\t.arg(\n");
		indent += 4;
		node.getArg().accept(this);
		indent -= 4;
		out.append(")\n");

		out.append(indent()).append("\t.build()");
		
	}

	public void visit(SingletonNode node) {
		out.append(indent()).append("PlanNodes.singleton()");
		
	}

	public void visit(EmptyNode node) {
		out.append(indent()).append("PlanNodes.empty()");
		
	}

	/**
	 * Like the other "NYI" visits, this throws, so any tree that contains such a node cannot be
	 * rendered.
	 */
	public void visit(ScopeNode node) {
		throw new RuntimeException("NYI");
	}

	public void visit(PropertyFunctionPlanNode node) {
		throw new RuntimeException("NYI");
	}

	/**
	 * Each entry becomes OrderBy.asc or OrderBy.desc around its rendered expression, and the
	 * entries are joined with ", ". Stripping brackets also removes any "[" or "]" inside the
	 * expression text.
	 */
	private String renderOrder(List<OrderBy> by) {
		List orderBy = Lists.newArrayList();
		for (OrderBy b : by) {
			orderBy.add(b.isAscending() 
					? "OrderBy.asc(" + renderProvider(b.getProvider()) + ")"
					: "OrderBy.desc(" + renderProvider(b.getProvider()) + ")");
		}
		return Joiner.on(", ").join(orderBy).replaceAll("\\[", "").replaceAll("]", "");
	}
	
	public void visit(OrderPlanNode node) {
		out.append(indent()).append("PlanNodes.order()\n");
		out.append(indent()).append("\t.orderBy(").append(renderOrder(node.getOrder())).append(")\n");
		out.append(indent()).append("\t.arg(\n");
		indent += 4;
		node.getArg().accept(this);
		indent -= 4;
		out.append(")\n");
		out.append(indent()).append("\t.build()");
		
	}

	/**
	 * Unlike union, this calls getSingleSortKey without first checking isSorted.
	 */
	public void visit(SortPlanNode node) {
		out.append(indent()).append("PlanNodes.sort()\n");
		out.append(indent()).append("\t.sort(").append(node.getSortType().getSingleSortKey()).append(")\n");
		out.append(indent()).append("\t.arg(\n");
		indent += 4;
		node.getArg().accept(this);
		indent -= 4;
		out.append(")\n");
		out.append(indent()).append("\t.build()");
		
	}

	public void visit(ReasoningPlanNode node) {
		throw new RuntimeException("NYI");
	}

	public void visit(MaterialisationPlanNode node) {
		throw new RuntimeException("NYI");
	}

	public static void main(String arg[]) {
	}

}
