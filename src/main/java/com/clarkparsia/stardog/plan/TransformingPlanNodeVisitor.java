/*
 * Rebuilds a plan tree bottom-up: each visit method calls the transform overload for its node type
 * and stores the result in the node field, and the static transform starts the walk and returns
 * that field. Unary, binary and property-path nodes are turned into builders, their children are
 * visited and replaced by the transformed results, and the builder is built into a new node;
 * scans, scopes, empty, singleton, property-function and values nodes come back as they are.
 * Subclasses change chosen node kinds by overriding transform overloads, while the final visit
 * methods fix the dispatch. Parent markers from ParentAwarePlanNodeVisitor are set around each
 * child walk.
 */
package com.clarkparsia.stardog.plan;

/**
 * <p>
 * Transforms PlanNodes
 * </p>
 *
 */
public class TransformingPlanNodeVisitor extends ParentAwarePlanNodeVisitor implements PlanNodeVisitor {
    /**
     * The current node, that has been transformed, and will be used as the recursion progresses
     */
    private PlanNode node;

    /**
     * The result travels through the visitor's node field, so the instance holds state between
     * calls, and getNode right after accept reads this walk's root.
     */
    public static PlanNode transform(final PlanNode node, final TransformingPlanNodeVisitor visitor) {
        node.accept(visitor);
        return visitor.getNode();
    }

    public final PlanNode getNode() {
        return node;
    }

    protected PlanNode unaryTransform(final UnaryPlanNode node) {
        final UnaryPlanNodeBuilder<?> builder = node.toBuilder();
        unaryVisit(node, builder);
        return builder.build();
    }

    protected PlanNode binaryTransform(final BinaryPlanNode node) {
        final BinaryPlanNodeBuilder<?> builder = node.toBuilder();
        binaryVisit(node, builder);
        return builder.build();
    }

    /**
     * Leaf and pass-through kinds land here and are returned unchanged, so nothing beneath them is
     * walked.
     */
    protected PlanNode defaultTransform(final PlanNode node) {
        return node;
    }



    /*****************
     Concrete Overrides
     *****************/

    protected PlanNode transform(final FilterPlanNode node) {
        return unaryTransform(node);
    }

    protected PlanNode transform(final UnionPlanNode node) {
        return binaryTransform(node);
    }

    protected PlanNode transform(final BindPlanNode node) {
        return unaryTransform(node);
    }



    protected PlanNode transform(final JoinPlanNode node) {
        return binaryTransform(node);
    }

    protected PlanNode transform(final MinusPlanNode node) {
        return binaryTransform(node);
    }

    protected PlanNode transform(final OrderPlanNode node) {
        return unaryTransform(node);
    }

    protected PlanNode transform(final ReasoningPlanNode node) {
        return unaryTransform(node);
    }

    protected PlanNode transform(final SortPlanNode node) {
        return unaryTransform(node);
    }

    protected PlanNode transform(final MaterialisationPlanNode node) {
        return unaryTransform(node);
    }

    /**
     * Scopes are not descended into, so their scans and joined nodes pass through untransformed
     * unless a subclass overrides this.
     */
    protected PlanNode transform(final ScopeNode node) {
        return defaultTransform(node);
    }

    protected PlanNode transform(final EmptyNode node) {
        return defaultTransform(node);
    }

    protected PlanNode transform(final SingletonNode node) {
        return defaultTransform(node);
    }




    protected PlanNode transform(final PropertyFunctionPlanNode node) {
        return defaultTransform(node);
    }

    protected PlanNode transform(final ScanNode node) {
        return defaultTransform(node);
    }


    protected PlanNode transform(final DistinctPlanNode node) {
        return unaryTransform(node);
    }
    /**
     * A property path keeps its inner plan as a path, not an arg, so it gets its own builder walk
     * through pathVisit.
     */
    protected PlanNode transform(final PropertyPathPlanNode node) {
        final PropertyPathPlanNode.PropertyPathPlanNodeBuilder builder = node.toBuilder();
        pathVisit(node, builder);
        return builder.build();
    }

    protected PlanNode transform(final ReducedPlanNode node) {
        return unaryTransform(node);
    }
    protected PlanNode transform(final ProjectionPlanNode node) {
        return unaryTransform(node);
    }
    protected PlanNode transform(final SlicePlanNode node) {
        return unaryTransform(node);
    }
    protected PlanNode transform(final GroupPlanNode node) {
        return unaryTransform(node);
    }
    protected PlanNode transform(final ValuesPlanNode node) {
        return defaultTransform(node);
    }




    protected void unaryVisit(final UnaryPlanNode node, final UnaryPlanNodeBuilder<?> builder) {

        currentParent(node);

        // A unary builder may have no child; then nothing is visited and the builder keeps its
        // null arg.
        if (builder.getArg() != null) {
            // The child's visit overwrites this.node with the transformed child, so it is read
            // straight after accept.
            builder.getArg().accept(this);
            builder.setArg(this.node);
        }

        resetParent();
    }

    /**
     * Example: for Slice over Join(Scan a, Scan b), the slice builder visits the join, whose
     * builder visits a (node = a, saved as left), then b (node = b), builds Join(a, b) into node,
     * and the slice builder then takes that as its new arg.
     */
    protected void binaryVisit(final BinaryPlanNode node, final BinaryPlanNodeBuilder<?> builder) {

        currentParent(node);

        // The left result is saved in a local before the right child is visited, because that
        // visit overwrites this.node.
        builder.getLeft().accept(this);
        final PlanNode left = this.node;

        builder.getRight().accept(this);
        builder.setLeft(left)
               .setRight(this.node);

        resetParent();
    }

    protected void pathVisit(final PropertyPathPlanNode node, final PropertyPathPlanNode.PropertyPathPlanNodeBuilder builder) {
        currentParent(node);

        builder.getPath().accept(this);
        builder.path(this.node);

        resetParent();
    }



    /*****
     Transform all the nodes
     *****/

    public final void visit(final EmptyNode node) {
        // Every visit is final and only routes to the transform overload for its static type, so
        // behaviour changes through transform, not visit.
        this.node = transform(node);
    }

    public final void visit(final FilterPlanNode node) {
        this.node = transform(node);
    }

    public final void visit(final JoinPlanNode node) {
        this.node = transform(node);
    }

    public final void visit(final OrderPlanNode node) {
        this.node = transform(node);
    }

    public final void visit(final PropertyFunctionPlanNode node) {
        this.node = transform(node);
    }

    public final void visit(final ReasoningPlanNode node) {
        this.node = transform(node);
    }

    public final void visit(final ScanNode node) {
        this.node = transform(node);
    }

    public final void visit(final ScopeNode node) {
        this.node = transform(node);
    }

    public final void visit(final SingletonNode node) {
        this.node = transform(node);
    }

    public final void visit(final SortPlanNode node) {
        this.node = transform(node);
    }

    public final void visit(final UnionPlanNode node) {
        this.node = transform(node);
    }

    public final void visit(final DistinctPlanNode node) {
        this.node = transform(node);
    }

    public final void visit(final ReducedPlanNode node) {
        this.node = transform(node);
    }

    public final void visit(final SlicePlanNode node) {
        this.node = transform(node);
    }

    public final void visit(final ProjectionPlanNode node) {
        this.node = transform(node);
    }
    public final void visit(final BindPlanNode node)
    {
    	this.node=transform(node);    	
    }
    public final void visit(final GroupPlanNode node)
    {
    	this.node=transform(node);    	
    }
    public final void visit(final ValuesPlanNode node)
    {
    	this.node=transform(node);    	
    }    
    public final void visit(final MinusPlanNode node)
    {
    	this.node=transform(node);    	
    }
    
    public final void visit(final PropertyPathPlanNode node)
    {
    	this.node=transform(node); 
    }
    
    public final void visit(final MaterialisationPlanNode node)
    {
    	this.node=transform(node); 
    }
}
