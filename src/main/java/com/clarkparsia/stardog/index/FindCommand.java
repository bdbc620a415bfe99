package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.plan.PlanUtil;

import java.util.Iterator;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>
 * {@link IndexReaderCommand} that searches for quads given their subject, predicate, object, and context.
 * </p>
 * 
 */
public final class FindCommand implements IndexReaderCommand<Iterator<Quad>> {

    /**
     * The {@link URI}, {@link BNode} subject for the quad to search for.
     */
    private Resource subject;

    /**
     * The {@link URI} predicate for the quad to search for.
     */
    private URI predicate;

    /**
     * The {@link URI}, {@link BNode}, {@link Literal} object for the quad to search for.
     */
    private Value object;

    /**
     * The {@link Resource} context for the quad to search for, can be null.
     */
    private Resource context;

    /**
     * Takes all four positions from the statement. A null context there is treated like
     * Contexts.ALL.
     */
    public FindCommand(final Statement statement) {

        this(statement.getSubject(), statement.getPredicate(), statement.getObject(), statement.getContext());
    }

    public FindCommand(final Resource subject, final URI predicate, final Value object, final Resource context) {

        this.subject = subject;
        this.predicate = predicate;
        this.object = object;
        this.context = context;
    }

    /**
     * Maps a position to a Variable that carries an id. Null takes def, Contexts.DEFAULT takes -1
     * (the id IndexAddCommand stores for the default context), Contexts.ALL takes -2, and any
     * other value takes its id from the reader's mappings.
     */
    private Variable createVariable(int key, Value value, IndexReader reader, long def) {
        Variable var;
        if (value == null) {
            var = new Variable(key, null, def);
        }
        else if (value.equals(Contexts.DEFAULT)) {
            var = new Variable(key, value, -1L);
        }
        else if (value.equals(Contexts.ALL)) {
            var = new Variable(key, value, -2L);
        }
        else {
            long id = reader.getMappings().getID(value);
            var = new Variable(key, value, id);
        }
        return var;
    }

    @Override
    public Iterator<Quad> apply(final IndexReader reader) throws IndexException {

        // Keys 1 to 4 stand for subject, predicate, object and context. A null s, p or o gets id
        // 0, and a null context gets -2, the same id as Contexts.ALL.
        Variable s = createVariable(1, subject, reader, 0);
        Variable p = createVariable(2, predicate, reader, 0);
        Variable o = createVariable(3, object, reader, 0);
        Variable c = createVariable(4, context, reader, -2);

        // Only orders the reader holds are candidates. Whatever order is chosen, the builder
        // receives the ids in s, p, o, c order.
        IndexOrder order = PlanUtil.selectOrder(reader.getOrders(), s, p, o, c, PlanUtil.NO_INFO, -1, new long[] { c.getIndex() });

        return IteratorBuilder.create(reader, order)
                              .first(s.getIndex())
                              .second(p.getIndex())
                              .third(o.getIndex())
                              .context(c.getIndex())
                              .iterator();
    }
}
