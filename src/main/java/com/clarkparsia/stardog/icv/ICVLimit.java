package com.clarkparsia.stardog.icv;

/**
 * Configuration object that is used to determine when resource limits should
 * prohibit certain operations in ICV.
 */
public interface ICVLimit {

	/**
	 * An instance of the limit that will never kick in. Meant to be used for cases where
	 * the limits should not be in effect.
	 */
	ICVLimit UNLIMITED = new ICVLimit() {
		// Allows external constraints and caps the size at Integer.MAX_VALUE, so no int count
		// exceeds it.
		@Override
		public boolean getAllowExternalConstraints() {
			return true;
		}

		@Override
		public int getConstraintSizeLimit() {
			return Integer.MAX_VALUE;
		}
	};

	/**
	 * Returns the number of constraints that are allowed to exist in the
	 * constraints database.
	 * 
	 * @return the number of allowed constraints in the database.
	 */
	public int getConstraintSizeLimit();

	/**
	 * Returns whether or not external constraints should be allowed.
	 * 
	 * @return whether or not external constraints should be allowed.
	 */
	public boolean getAllowExternalConstraints();
}
