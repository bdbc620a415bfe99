/*
 * Turns a query plan tree into Java source text that rebuilds it through PlanNodes builder calls.
 * Plan nodes are walked as a visitor: each visit method appends a builder chain to the shared out
 * buffer and recurses into its children, raising indentLevel by four around each nested child.
 * Filter, order, bind and comparison expressions are written by the inner ValueProviderRenderer,
 * and RDF values and variables by renderValue and renderObject. Nested plans and expressions
 * rendered as arguments go through fresh instances, because render returns the whole buffer of the
 * instance it is called on.
 */
package com.clarkparsia.stardog.plan.util;

import com.carrotsearch.hppc.cursors.IntIntCursor;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.BindPlanNode;
import com.clarkparsia.stardog.plan.DistinctPlanNode;
import com.clarkparsia.stardog.plan.EmptyNode;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.GroupPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.MaterialisationPlanNode;
import com.clarkparsia.stardog.plan.MinusPlanNode;
import com.clarkparsia.stardog.plan.OrderBy;
import com.clarkparsia.stardog.plan.OrderPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodeVisitor;
import com.clarkparsia.stardog.plan.ProjectionPlanNode;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.PropertyPathPlanNode;
import com.clarkparsia.stardog.plan.ReasoningPlanNode;
import com.clarkparsia.stardog.plan.ReducedPlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.ScopeNode;
import com.clarkparsia.stardog.plan.SingletonNode;
import com.clarkparsia.stardog.plan.SlicePlanNode;
import com.clarkparsia.stardog.plan.SortPlanNode;
import com.clarkparsia.stardog.plan.UnionPlanNode;
import com.clarkparsia.stardog.plan.ValuesPlanNode;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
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
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

public class QuinePlanNodeRenderer implements PlanNodeVisitor {

    /**
     * Output buffer shared by every visit method. render appends to it and returns all of it, so a
     * second render on the same instance without reset returns both renderings joined together.
     */
    StringBuilder out = new StringBuilder();
    /**
     * Number of spaces written before each line. It changes only in matched += 4 and -= 4 pairs
     * around child visits, so it is back at its starting value after each visit returns.
     */
    private int indentLevel = 0;

    /**
     * Replaces the buffer and zeroes the indentation so the instance can render another plan from
     * scratch.
     */
    public void reset() {
        indentLevel = 0;
        out = new StringBuilder();
    }

    /**
     * A null plan yields an empty string and leaves the buffer alone. Otherwise the result is
     * everything in the buffer after this node's visit, not just its own text.
     */
    public String render(PlanNode n) {
        if (n == null) {
            return "";
        }
        n.accept(this);
        return out.toString();
    }

    private String indentString() {
        return Strings.repeat(" ", indentLevel);
    }

    @Override
    public void visit(ScanNode node) {
        // Each node writes its factory call, then one indented, tab-prefixed builder call per
        // line, and ends with .build() and no newline. When the node is a child, its parent
        // appends the closing parenthesis.
        out.append(indentString()).append("PlanNodes.scan()").append("\n");
        out.append(indentString()).append("\t").append(".subject(").append(renderObject(node.getSubject())).append(")").append("\n");
        out.append(indentString()).append("\t").append(".predicate(").append(renderObject(node.getPredicate())).append(")").append("\n");
        out.append(indentString()).append("\t").append(".object(").append(renderObject(node.getObject())).append(")").append("\n");
        // Context is written only when present, so a null context drops the call entirely rather
        // than emitting null.
        if (node.getContext() != null) {
            out.append(indentString()).append("\t").append(".context(").append(renderObject(node.getContext())).append(")").append("\n");
        }
        out.append(indentString()).append("\t").append(".order(").append("IndexOrder.").append(node.getOrder()).append(")").append("\n");
        // Named graphs are boxed into a list so Joiner can join them. Graphs 3 and 7 render as
        // .activeGraph(new long[] {3,7}), and no graphs render as empty braces.
        List<Long> activeGraphs = Lists.newArrayList();
        for (long g: node.getNamedGraphs()) {
            activeGraphs.add(g);
        }
        out.append(indentString()).append("\t").append(".activeGraph(").append("new long[] {").append(Joiner.on(',').join(activeGraphs)).append("})").append("\n");
        out.append(indentString()).append("\t").append(".build()");
    }

    private String renderValueProvider(ValueProvider vp) {
        // Uses a fresh expression renderer for each call, because its render returns that
        // renderer's whole buffer.
        return new ValueProviderRenderer().render(vp);
    }

    @Override
    public void visit(JoinPlanNode node) {
        out.append(indentString()).append("PlanNodes.join()").append("\n");
        // The condition is written only when present; a non-null one goes through renderObject.
        if (node.getCondition() != null) {
            out.append(indentString()).append("\t").append(".condition(").append(renderObject(node.getCondition())).append(")").append("\n");
        }
        // The key array is wrapped with Arrays.asList and joined with commas, then all square
        // brackets are removed. An element whose string form is a bracketed list therefore
        // contributes only its items.
        out.append(indentString()).append("\t").append(".joinKey(").append(Joiner.on(',').join(Arrays.asList(node.getJoinKey())).replaceAll("\\[", "").replaceAll("]", "")).append(")").append("\n");
        out.append(indentString()).append("\t").append(".joinType(").append("JoinType.").append(node.getJoinType()).append(")").append("\n");
        out.append(indentString()).append("\t").append(".outer(").append("OuterType.").append(node.getOuterType()).append(")").append("\n");

        out.append(indentString()).append("\t").append(".left(").append("\n");
        // The child is indented four more spaces and its text ends with .build(). The closing
        // parenthesis and newline are appended straight after, without indentation, before the
        // level is restored for the next line.
        indentLevel += 4;
        node.getLeft().accept(this);
        indentLevel -= 4;
        out.append(")\n");

        out.append(indentString()).append("\t").append(".right(").append("\n");
        indentLevel += 4;
        node.getRight().accept(this);
        indentLevel -= 4;
        out.append(")\n");
        out.append(indentString()).append("\t").append(".build()");
    }

    @Override
    public void visit(GroupPlanNode node) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(UnionPlanNode node) {
        out.append(indentString()).append("PlanNodes.union()").append("\n");
        // A sort key is written only for a sorted union, and getSingleSortKey supplies the one key
        // emitted.
        if (node.getSortType().isSorted()) {
            out.append(indentString()).append("\t").append(".sort(").append(node.getSortType().getSingleSortKey()).append(")").append("\n");
        }
        out.append(indentString()).append("\t").append(".left(").append("\n");
        indentLevel += 4;
        node.getLeft().accept(this);
        indentLevel -= 4;
        out.append(")\n");

        out.append(indentString()).append("\t").append(".right(").append("\n");
        indentLevel += 4;
        node.getRight().accept(this);
        indentLevel -= 4;
        out.append(")\n");
        out.append(indentString()).append("\t").append(".build()");
    }

    @Override
    public void visit(MinusPlanNode node) {
        out.append(indentString()).append("PlanNodes.minus()").append("\n");
        out.append(indentString()).append("\t").append(".left(").append("\n");
        indentLevel += 4;
        node.getLeft().accept(this);
        indentLevel -= 4;
        out.append(")\n");

        out.append(indentString()).append("\t").append(".right(").append("\n");
        indentLevel += 4;
        node.getRight().accept(this);
        indentLevel -= 4;
        out.append(")\n");
        out.append(indentString()).append("\t").append(".build()");
    }

    /**
     * Dispatches on runtime type. Null becomes the text null. A bound variable becomes
     * Variable.of(value, index), and an unbound one becomes PlanNodes.var(name) with the name
     * written unquoted. Plan nodes and expressions go through fresh renderers, RDF values through
     * renderValue, and anything else falls back to toString.
     */
    private String renderObject(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof Variable) {
            Variable variable = (Variable) o;
            if (variable.hasValue()) {
                return "Variable.of(" + renderValue(variable.getValue()) + ", " + variable.getIndex() + ")";
            } else {
                return "PlanNodes.var(" + variable.getName() + ")";
            }
        }
        if (o instanceof  PlanNode) {
            // A fresh renderer starts with an empty buffer at indent zero, so only this node's
            // text comes back and this instance's indentation is untouched.
            return new QuinePlanNodeRenderer().render((PlanNode) o);
        }
        if (o instanceof ValueProvider) {
            return renderValueProvider((ValueProvider) o);
        }
        if (o instanceof Value) {
            return renderValue((Value) o);
        }
        return o.toString();
    }

    /**
     * URIs and blank nodes both become a Values.uri call, carrying the URI string or the blank
     * node ID. Any other value must be a Literal, or the cast below throws ClassCastException.
     */
    private String renderValue(Value v) {
        if (v instanceof URI) {
            return "Values.uri(\"" + v.stringValue() + "\")";
        }
        if (v instanceof BNode) {
            return "Values.uri(\"" + ((BNode) v).getID() + "\")";
        }
        else {
            Literal l = (Literal) v;
            // Language is checked before datatype, so a tagged literal renders with its tag and no
            // datatype. Labels are Java-escaped, so a double quote or newline inside a label is
            // written with a backslash.
            if (l.getLanguage() != null) {
                return "Values.literal(\"" + StringEscapeUtils.escapeJava(l.getLabel()) + "\", \"" + l.getLanguage() + "\")";
            }
            if (l.getDatatype() != null) {
                // The datatype is itself a URI, so the recursive call renders it as a nested
                // Values.uri argument.
                return "Values.literal(\"" + StringEscapeUtils.escapeJava(l.getLabel()) + "\", " + renderValue(l.getDatatype()) + ")";
            }
            return "Values.literal(\"" + StringEscapeUtils.escapeJava(l.getLabel()) + "\")";

        }
    }

    @Override
    public void visit(FilterPlanNode node) {
        out.append(indentString()).append("PlanNodes.filter()").append("\n");
        // Unlike join, the condition is always written; a null condition comes out as the text
        // null.
        out.append(indentString()).append("\t").append(".condition(").append(renderObject(node.getCondition())).append(")").append("\n");
        out.append(indentString()).append("\t").append(".arg(").append("\n");
        // The single argument plan is nested four spaces deeper, as in the binary nodes.
        indentLevel += 4;
        node.getArg().accept(this);
        indentLevel -= 4;
        out.append(")\n");
        out.append(indentString()).append("\t").append(".build()");
    }

    @Override
    public void visit(SingletonNode node) {
        out.append(indentString()).append("PlanNodes.singleton()");
    }

    @Override
    public void visit(EmptyNode node) {
        out.append(indentString()).append("PlanNodes.empty()");
    }

    private String renderOrderBys(List<OrderBy> orderBys) {
        List<String> os = Lists.newArrayList();
        for (OrderBy o: orderBys) {
            // Each sort key becomes OrderBy.asc or OrderBy.desc around its rendered expression,
            // depending on isAscending.
            os.add(o.isAscending() ? "OrderBy.asc(" + renderValueProvider(o.getProvider()) + ")" : "OrderBy.desc(" + renderValueProvider(o.getProvider()) + ")");
        }
        // Entries are joined with a comma and space, then every square bracket in the combined
        // text is removed, including any inside rendered expressions.
        return Joiner.on(", ").join(os).replaceAll("\\[", "").replaceAll("]", "");
    }

    @Override
    public void visit(OrderPlanNode node) {
        out.append(indentString()).append("PlanNodes.order()").append("\n");
        out.append(indentString()).append("\t").append(".orderBy(").append(renderOrderBys(node.getOrder())).append(")").append("\n");
        out.append(indentString()).append("\t").append(".arg(").append("\n");
        indentLevel += 4;
        node.getArg().accept(this);
        indentLevel -= 4;
        out.append(")\n");
        out.append(indentString()).append("\t").append(".build()");
    }

    @Override
    public void visit(SortPlanNode node) {
        out.append(indentString()).append("PlanNodes.sort()").append("\n");
        // Unlike union, the sort key is written with no isSorted check.
        out.append(indentString()).append("\t").append(".sort(").append(node.getSortType().getSingleSortKey()).append(")").append("\n");
        out.append(indentString()).append("\t").append(".arg(").append("\n");
        indentLevel += 4;
        node.getArg().accept(this);
        indentLevel -= 4;
        out.append(")\n");
        out.append(indentString()).append("\t").append(".build()");
    }

    @Override
    public void visit(DistinctPlanNode node) {
        // Written as a single call that wraps the rendered argument directly, with no builder
        // lines or trailing build call.
        out.append(indentString()).append("PlanNodes.distinct(").append("\n");
        indentLevel += 4;
        node.getArg().accept(this);
        indentLevel -= 4;
        out.append(")\n");
    }

    @Override
    public void visit(ReducedPlanNode node) {
        // Same wrapping form as distinct, followed by a tab-indented .build() line.
        out.append(indentString()).append("PlanNodes.reduced(").append("\n");
        indentLevel += 4;
        node.getArg().accept(this);
        indentLevel -= 4;
        out.append(")\n");
        out.append(indentString()).append("\t").append(".build()");
    }

    @Override
    public void visit(SlicePlanNode node) {
        out.append(indentString()).append("PlanNodes.slice()").append("\n");
        // Offset and limit are appended as their plain numeric values.
        out.append(indentString()).append("\t").append(".offset(").append(node.getOffset()).append(")").append("\n");
        out.append(indentString()).append("\t").append(".limit(").append(node.getLimit()).append(")").append("\n");
        out.append(indentString()).append("\t").append(".arg(").append("\n");
        indentLevel += 4;
        node.getArg().accept(this);
        indentLevel -= 4;
        out.append(")\n");
        out.append(indentString()).append("\t").append(".build()");
    }

    @Override
    public void visit(BindPlanNode node) {

        out.append(indentString()).append("PlanNodes.bind()").append("\n");
        // One .bindTo line per entry, in the map's iteration order. Each line pairs the integer
        // key with its rendered expression.
        for (Map.Entry<Integer, ValueProvider> e: node.getBindings().entrySet()) {
            out.append(indentString()).append("\t").append(".bindTo(").append(e.getKey()).append(", ").append(renderValueProvider(e.getValue())).append(")").append("\n");
        }
        out.append(indentString()).append("\t").append(".arg(").append("\n");
        indentLevel += 4;
        node.getArg().accept(this);
        indentLevel -= 4;
        out.append(")\n");
        out.append(indentString()).append("\t").append(".build()");
    }

    @Override
    public void visit(PropertyPathPlanNode node) {

        out.append(indentString()).append("PlanNodes.propertyPath()").append("\n");
        // Minimum length, start and end come first. The path is a nested plan written between
        // .path( and its closing parenthesis. Context and sort key follow, each only when present.
        out.append(indentString()).append("\t").append(".minLength(").append(node.getMinLength()).append(")").append("\n");
        out.append(indentString()).append("\t").append(".pathStart(").append(renderObject(node.getPathStart())).append(")").append("\n");
        out.append(indentString()).append("\t").append(".pathEnd(").append(renderObject(node.getPathEnd())).append(")").append("\n");
        out.append(indentString()).append("\t").append(".path(").append("\n");
        indentLevel += 4;
        node.getPath().accept(this);
        indentLevel -= 4;
        out.append(")\n");
        if (node.getContext() != null) {
            out.append(indentString()).append("\t").append(".context(").append(renderObject(node.getContext())).append(")").append("\n");
        }
        // Longs.asList views the long[] as a List so Joiner can join it.
        out.append(indentString()).append("\t").append(".activeGraph(").append("new long[] {").append(Joiner.on(',').join(Longs.asList(node.getActiveGraph()))).append("})").append("\n");
        if (node.getSortType().isSorted()) {
            out.append(indentString()).append("\t").append(".sort(").append(node.getSortType().getSingleSortKey()).append(")").append("\n");
       }
        out.append(indentString()).append("\t").append(".build()");
    }

    @Override
    public void visit(ProjectionPlanNode node) {

        // Only the non-multiplexed case is written, as a single-map MultiplexingProjection built
        // inline in its own buffer.
        if (node.getProjection().isMultiplexed()) {
            throw new RuntimeException("NYI");
        }
        else {
            StringBuilder raw = new StringBuilder();
            raw.append("MultiplexingProjection.builder().add(");
            raw.append("ImmutableMap.<Integer, Integer>builder()");
            // Only the first entry of projections() is read, and each key/value pair becomes a put
            // call. A projection mapping 0 to 2 and 1 to 3 gives
            // MultiplexingProjection.builder().add(ImmutableMap.<Integer,
            // Integer>builder().put(0,2).put(1,3).build()).build(), with pairs in cursor order.
            for (IntIntCursor c: node.getProjection().projections()[0]) {
                raw.append(".put(").append(c.key).append(",").append(c.value).append(")");
            }
            raw.append(".build()");
            raw.append(").build()");
            // The whole projection expression is passed as the single argument of
            // PlanNodes.projection, and the arg and build lines follow as for other unary nodes.
            out.append(indentString()).append("PlanNodes.projection(").append(raw.toString()).append(")").append("\n");
        }
        out.append(indentString()).append("\t").append(".arg(").append("\n");
        indentLevel += 4;
        node.getArg().accept(this);
        indentLevel -= 4;
        out.append(")\n");
        out.append(indentString()).append("\t").append(".build()");
    }

    @Override
    public void visit(ScopeNode node) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(ValuesPlanNode node) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(PropertyFunctionPlanNode node) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(ReasoningPlanNode node) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(MaterialisationPlanNode node) {
        throw new RuntimeException("NYI");
    }

    /**
     * Expression renderer with its own buffer. Each visit appends one factory call whose arguments
     * are produced by separate instances through arg, so the finished text is a single nested
     * expression.
     */
    private final class ValueProviderRenderer implements ValueProviderVisitor {
        StringBuilder out = new StringBuilder();
        /**
         * Never changed within this class, so indentString adds no spaces and each expression
         * stays on one line.
         */
        private int indentLevel = 0;

        public String render(ValueProvider vp) {
            if (vp == null) {
                return "";
            }
            vp.accept(this);
            // The whole buffer is returned, so it can be used directly as an argument.
            return out.toString();
        }

        private String indentString() {
            return Strings.repeat(" ", indentLevel);
        }

        /**
         * A null argument becomes the text null. Otherwise a new instance renders it, because
         * calling render here would return this buffer, which already holds the prefix appended
         * before arg was evaluated.
         */
        private String arg(ValueProvider vp) {
            if (vp == null) {
                return "null";
            }
            return new ValueProviderRenderer().render(vp);
        }

        @Override
        public void visit(Str str) {
            out.append(indentString()).append("ValueProviders.str(").append(arg(str.getArg())).append(")");
        }

        @Override
        public void visit(VarBindingProvider varBindingProvider) {
            // The binding name is appended as is, with no quotes.
            out.append(indentString()).append("ValueProviders.variable(").append(varBindingProvider.getBindingName()).append(")");
        }

        @Override
        public void visit(ConstantValueProvider constantValueProvider) {
            // Constants are written as Values calls.
            out.append(indentString()).append(renderValue(constantValueProvider.getValue()));
        }

        @Override
        public void visit(Not not) {
            out.append(indentString()).append("ValueProviders.not(").append(arg(not.getArg())).append(")");
        }

        @Override
        public void visit(LangMatches langMatches) {
            // Two-argument calls render each argument separately and join them with a comma and
            // space.
            out.append(indentString()).append("ValueProviders.langMatches(").append(arg(langMatches.getFirstArg())).append(", ").append(arg(langMatches.getSecondArg())).append(")");
        }

        @Override
        public void visit(LocalName localName) {
            out.append(indentString()).append("ValueProviders.localName(").append(arg(localName.getArg())).append(")");
        }

        @Override
        public void visit(Label label) {
            out.append(indentString()).append("ValueProviders.label(").append(arg(label.getArg())).append(")");
        }

        @Override
        public void visit(Lang lang) {
            out.append(indentString()).append("ValueProviders.lang(").append(arg(lang.getArg())).append(")");
        }

        @Override
        public void visit(SameTerm sameTerm) {
            out.append(indentString()).append("ValueProviders.sameTerm(").append(arg(sameTerm.getFirstArg())).append(", ").append(arg(sameTerm.getSecondArg())).append(")");
        }

        @Override
        public void visit(Bound bound) {
            out.append(indentString()).append("ValueProviders.bound(").append(arg(bound.getArg())).append(")");
        }

        @Override
        public void visit(Datatype datatype) {
            out.append(indentString()).append("ValueProviders.datatype(").append(arg(datatype.getArg())).append(")");
        }

        @Override
        public void visit(FunctionProvider functionProvider) {
            throw new RuntimeException("NYI");
        }

        @Override
        public void visit(Exists exists) {
            // The nested plan goes through a fresh plan renderer with its own buffer and indent
            // level.
            out.append(indentString()).append("ValueProviders.exists(").append(new QuinePlanNodeRenderer().render(exists.getNode())).append(")");
        }

        @Override
        public void visit(IsBNode isBNode) {
            out.append(indentString()).append("ValueProviders.isBNode(").append(arg(isBNode.getArg())).append(")");
        }

        @Override
        public void visit(IsURI isURI) {
            out.append(indentString()).append("ValueProviders.isURI(").append(arg(isURI.getArg())).append(")");
        }

        @Override
        public void visit(IsResource isResource) {
            out.append(indentString()).append("ValueProviders.isResource(").append(arg(isResource.getArg())).append(")");
        }

        @Override
        public void visit(IsLiteral isLiteral) {
            out.append(indentString()).append("ValueProviders.isLiteral(").append(arg(isLiteral.getArg())).append(")");
        }

        @Override
        public void visit(And and) {
            out.append(indentString()).append("ValueProviders.and(").append(arg(and.getFirstArg())).append(", ").append(arg(and.getSecondArg())).append(")");
        }

        @Override
        public void visit(Or or) {
            out.append(indentString()).append("ValueProviders.or(").append(arg(or.getFirstArg())).append(", ").append(arg(or.getSecondArg())).append(")");
        }

        @Override
        public void visit(If anIf) {
            // Condition, then branch and else branch, rendered in getter order.
            out.append(indentString()).append("ValueProviders.If(").append(arg(anIf.getFirstArg())).append(", ").append(arg(anIf.getSecondArg())).append(", ").append(arg(anIf.getThirdArg())).append(")");
        }

        @Override
        public void visit(Coalesce coalesce) {
            List<String> args = Lists.newArrayList();
            // Each argument is rendered on its own and joined with a comma and space. With no
            // arguments the call is left empty.
            for (ValueProvider vp: coalesce.getArgs()) {
                args.add(arg(vp));
            }
            out.append(indentString()).append("ValueProviders.coalesce(").append(Joiner.on(", ").join(args)).append(")");
        }

        @Override
        public void visit(Compare compare) {
            // Each supported operator maps to the factory of the same lowercase name. A GT
            // comparing providers rendered as A and B gives ValueProviders.gt(A, B).
            switch (compare.getOp()) {
                case EQ: {
                    out.append(indentString()).append("ValueProviders.eq(").append(arg(compare.getFirstArg())).append(", ").append(arg(compare.getSecondArg())).append(")");
                    break;
                }
                case NE: {
                    out.append(indentString()).append("ValueProviders.ne(").append(arg(compare.getFirstArg())).append(", ").append(arg(compare.getSecondArg())).append(")");
                    break;
                }
                case GT: {
                    out.append(indentString()).append("ValueProviders.gt(").append(arg(compare.getFirstArg())).append(", ").append(arg(compare.getSecondArg())).append(")");
                    break;
                }
                case GTE: {
                    out.append(indentString()).append("ValueProviders.gte(").append(arg(compare.getFirstArg())).append(", ").append(arg(compare.getSecondArg())).append(")");
                    break;
                }
                case LT: {
                    out.append(indentString()).append("ValueProviders.lt(").append(arg(compare.getFirstArg())).append(", ").append(arg(compare.getSecondArg())).append(")");
                    break;
                }
                case LTE: {
                    out.append(indentString()).append("ValueProviders.lte(").append(arg(compare.getFirstArg())).append(", ").append(arg(compare.getSecondArg())).append(")");
                    break;
                }
                default:
                    throw new RuntimeException("NYI");
            }
        }

        @Override
        public void visit(Regex regex) {
            // Pattern and flags are expressions too, rendered through arg, so a null flags
            // provider is written as the text null.
            out.append(indentString()).append("ValueProviders.regex(").append(arg(regex.getArg())).append(", ").append(arg(regex.getPattern())).append(", ").append(arg(regex.getFlags())).append(")");
        }
    }


    public static void main(String[] args) {
    }


}
