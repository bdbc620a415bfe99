package com.clarkparsia.blackout;

import com.clarkparsia.owl.api.model.expression.Expression;
import com.clarkparsia.owl.api.model.vocabulary.ClassVocabulary;
import com.clarkparsia.owl.api.model.vocabulary.ObjectPropertyVocabulary;
import com.clarkparsia.owl.api.model.vocabulary.DataPropertyVocabulary;

/**
 * The data oracle is responsible for determining if there is any data for a given atomic concepts, or
 * combinations of an atomic concept and a role.
 */
public final class DataOracle {

	/**
	 * The DataSourceOracle of this DataOracle
	 */
	private DataSourceOracle dataSourceOracle;

	/**
	 * Constructor. Uses a default DataSourceOracle, which never reports a single atom as empty
	 */
	public DataOracle() {
		// With the default source, every single-atom check reports non-empty, and the two-atom
		// check throws UnsupportedOperationException.
		dataSourceOracle = new DataSourceOracle();
	}

	/**
	 * Constructor with given data source oracle
	 * 
	 * @param dataSourceOracle source oracle
	 */
	public DataOracle(final DataSourceOracle dataSourceOracle) {
		this.dataSourceOracle = dataSourceOracle;
	}

	/**
	 * Set the DataSourceOracle for this oracle
	 * 
	 * @param dataSourceOracle oracle for the database
	 */
	protected void setDataSourceOracle(final DataSourceOracle dataSourceOracle) {
		this.dataSourceOracle = dataSourceOracle;
	}

	protected DataSourceOracle getDataSourceOracle() {
		return dataSourceOracle;
	}

	/**
	 * Check for emptiness of a unary atom
	 *
	 * @param pAtom an unary atom
	 * @return true if the parameter is statically known to be empty (e.g. because of axioms) or is for sure
	 * empty in the current ABox (e.g., the filler comes from a table that is empty).
	 */

	public boolean isEmpty(final Term pAtom) {
		// This check comes before the name checks, so an auxiliary atom is reported empty even
		// when its name matches one of the exceptions below.
		if (pAtom.getType() == TermType.AUXILIARY_CLASS_ASSERTION)
			return true; // auxiliary symbols must always be considered empty, so
		// clauses are used in unfoldings

		// we do not want any pruning to happen on a TBOX concept
		if (pAtom.getName().equals("TBOX"))
			return false;

		// the following types should be considered non empty (to avoid the semantics of any of the operators to modify the result)
		if (pAtom.getType() == TermType.TYPE_ASSERTION || pAtom.getType() == TermType.DIRECT_TYPE_ASSERTION
				|| pAtom.getType() == TermType.FACT_OP_ASSERTION
				|| pAtom.getType() == TermType.FACT_DP_ASSERTION
				|| pAtom.getType() == TermType.NEGATIVE_DATATYPE_ASSERTION
				|| pAtom.getName().equals(ClassVocabulary.THING.getName())
				|| pAtom.getName().equals(DataPropertyVocabulary.TOP_DATA_PROPERTY.getName())
				|| pAtom.getName().equals(ObjectPropertyVocabulary.TOP_OBJECT_PROPERTY.getName()))
			return false;

		// if we have reached here, then there is nothing easy we can do
		final Expression expression = pAtom.getOrtizObject();
		// The source may throw UnsupportedOperationException, which propagates to the caller.
		if (dataSourceOracle.isEmpty(expression))
			return true;

		return false;
	}

	/**
	 * Check for emptiness of a binary atom
	 *
	 * @param pAtom a class atom
	 * @param pFiller a filler for the class atom
	 * @return true if the parameter is statically known to be empty (e.g. because of axioms) or is for sure
	 * empty in the current ABox (e.g., the filler comes from a table that is empty).
	 */
	protected boolean isEmpty(final Term pAtom, final Term pFiller) {
		// This always consults the source. With the default DataSourceOracle, it throws
		// UnsupportedOperationException instead of returning.
		if (!dataSourceOracle.isEmpty(pAtom.getOrtizObject(), pFiller.getOrtizObject()))
			return false;

		return true;
	}
}
