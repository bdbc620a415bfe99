package com.clarkparsia.stardog.security.index;

/**
 * 
 * <p>
 * Encodes the limit on the security data to enforce certain behaviors or limit the size of data stored.
 * </p>
 * 
 */
public interface SecurityLimit {

	/**
	 * No restrictions apply. Users and roles are always editable and both limits are
	 * Integer.MAX_VALUE.
	 */
	public static final SecurityLimit UNLIMITED = new SecurityLimit() {
		@Override
		public boolean isUsersEditable() {
			return true;
		}

		@Override
		public int getUsersLimit() {
			// Integer.MAX_VALUE stands for no practical cap on the count.
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isRolesEditable() {
			return true;
		}

		@Override
		public int getRolesLimit() {
			return Integer.MAX_VALUE;
		}
	};

	/**
	 * Are user accounts editable?
	 * 
	 * @return true if user accounts are editable
	 */
	public boolean isUsersEditable();

	/**
	 * Return the maximum number of user accounts that can exist.
	 * 
	 * @return the maximum number of user accounts that can exist
	 */
	public int getUsersLimit();

	/**
	 * Are roles editable?
	 * 
	 * @return true if roles are editable
	 */
	public boolean isRolesEditable();

	/**
	 * Return the maximum number of roles that can exist.
	 * 
	 * @return the maximum number of roles that can exist
	 */
	public int getRolesLimit();

}
