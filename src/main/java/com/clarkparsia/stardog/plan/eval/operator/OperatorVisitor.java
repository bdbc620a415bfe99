/*
 * Visits each operator kind through its own overload, which is called from that operator's accept
 * method. Adding an operator kind means adding a method here and in BaseOperatorVisitor, which
 * implements this interface.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface OperatorVisitor {

	void visit(MinusOperator op);

	void visit(ScanOperator op);

	void visit(JoinOperator op);

	void visit(UnionOperator op);

	void visit(ProjectionOperator op);

	void visit(FilterOperator op);

	void visit(OrderByOperator op);

	void visit(SliceOperator op);
	
	void visit(EmptyOperator noRes);

	void visit(SingletonOperator op);

	void visit(GroupByOperator op);

	void visit(DistinctOperator op);

	void visit(SortOperator op);

	void visit(ReasoningOperator op);
	
	void visit(PropertyFunctionOperator op);
	
	void visit(BindOperator op);
	
	void visit(ValuesOperator op);
	
	void visit(PropertyPathOperator op);
	
	void visit(MaterialisationOperator op);
	
	void visit(IteratorOperator op);
}
