package com.clarkparsia.stardog.plan.filter;

import com.clarkparsia.common.base.Copyables;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>
 * Base implementation for an n-ary ValueProvider
 * </p>
 *
 *
 */
public abstract class AbstractNaryValueProvider extends AbstractValueProvider implements NaryValueProvider {
	/**
	 * Starts empty rather than null, so the first setArgs call from the constructor has no old
	 * children to detach.
	 */
	private List<ValueProvider> args = Lists.newArrayList();

	/**
	 * The given list is stored as is, not copied. Later changes made directly to that list bypass
	 * the parent links. Subclass setArgs overrides, including their size checks, run from here.
	 */
	public AbstractNaryValueProvider(final List<ValueProvider> args) {
		setArgs(args);
	}
	
	protected AbstractNaryValueProvider(AbstractNaryValueProvider toCopy) {
		super(toCopy);
		// The copy attaches itself as parent of the copied arguments. Its own parent stays null.
		setArgs(Copyables.copy(toCopy.getArgs()));
	}
	
	/**
	 * Set the argument <code>ValueProvider</code>s for this function to the given list of <code>ValueProvider</code>s.
	 * 
	 * @param args
	 */
	@Override
	public void setArgs(final List<ValueProvider> args) {		
		// make sure to clear out all old parent links
		if (this.args != null) {
			// Old children are detached before the new ones are attached. A child present in both
			// lists therefore ends up with this node as parent. Null entries are skipped.
			for (ValueProvider arg : this.args) {
				if (arg != null) {
					arg.setParent(null);
				}
			}
		}
		
		this.args = args; 

		// set parent as this
		if (this.args != null) {
			for (ValueProvider arg : this.args) {
				if (arg != null) {
					arg.setParent(this);
				}
			}
		}
	}
	
	@Override
	public void setArg(ValueProvider arg, int index) {
		// The index must already exist in the list; setArg never grows it. The old child is
		// detached first, so passing the current child again keeps its parent.
		if (args.get(index) != null) {
			args.get(index).setParent(null);
		}
		
		this.args.set(index, arg);
		
		if (args.get(index) != null) {
			args.get(index).setParent(this);
		}
	}

	/**
	 * Returns the argument <code>ValueProvider</code>s
	 * 
	 * @return the arguments
	 */
	@Override
	public List<ValueProvider> getArgs() {
		return args;
	}
	
	public void setSolution(ValueSolution solution) {
		super.setSolution(solution);
		// Pushes the same solution down the whole subtree; null children are skipped.
		for (ValueProvider child : args) {
			if (child != null) {
				child.setSolution(solution);
			}
		}
	}

	@Override
	public boolean canEquals(Object other) {
		return other instanceof AbstractNaryValueProvider;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (obj instanceof AbstractNaryValueProvider) {
			AbstractNaryValueProvider nary = (AbstractNaryValueProvider) obj;
			// List equality is element by element in order, so argument order matters.
			return Objects.equal(args, nary.args) && super.equals(nary);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// Not super.hashCode(), the identity of the object, since equal providers may be distinct objects.
		return AbstractNaryValueProvider.class.hashCode() +
   			   (args == null ? 0 : args.hashCode());
	}
	
	@Override
    public void replaceChildNode(ValueProvider oldChild, ValueProvider newChild) {
        // Children are matched by identity, not equals, and every occurrence is replaced. newChild
        // must be non-null because setParent is called on it directly. set keeps the list size, so
        // the counter stays aligned with the loop.
        int i = 0;
        for (ValueProvider child : this.getArgs()) {
            if (child == oldChild) {
                this.setArg(newChild, i);
                newChild.setParent(this);
            }
            i++;
        }
    }
}
