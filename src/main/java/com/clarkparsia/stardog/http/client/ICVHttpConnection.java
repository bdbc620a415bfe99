/*
 * Provides integrity-constraint operations over HTTP by sending requests under the util's base URL
 * plus "icv". Constraints are streamed as Turtle in POST bodies for add and remove, validate,
 * violations and convert. Constraint lists and violation results are parsed back from the
 * response. Every operation gets its util through getOpenHttpConnection, so a closed connection
 * fails before any request. validate and violations put the current transaction id in the URL so
 * transaction data is checked; convert never does.
 */
package com.clarkparsia.stardog.http.client;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.openrdf.OpenRdfIO;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.impl.Change;
import com.clarkparsia.stardog.icv.AbstractConstraintViolation;
import com.clarkparsia.stardog.icv.AbstractICVConnection;
import com.clarkparsia.stardog.icv.Constraint;
import com.clarkparsia.stardog.icv.ConstraintViolation;
import com.clarkparsia.stardog.icv.ICV;
import com.clarkparsia.stardog.icv.api.ICVConnection;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.io.IOBindingSetIteration;
import com.clarkparsia.stardog.rdf.io.StatementIterationInputStream;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.openrdf.model.Graph;
import org.openrdf.query.BindingSet;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParserRegistry;

/**
 * <p>HTTP based implementation of the {@link com.clarkparsia.stardog.icv.api.ICVConnection} API.</p>
 *
 */
final class ICVHttpConnection extends AbstractICVConnection implements ICVConnection {

    /**
     * Creates a new ICVConnection
     * @param conn the actual connection for the HTTP implementation
     */
    ICVHttpConnection(final HttpConnection conn) {
        super(conn);
    }

    /**
     * Has no open check; it backs getConnection, while the request methods use
     * getOpenHttpConnection.
     */
    protected HttpConnection getHttpConnection() {
        return (HttpConnection) super.getConnection();
    }

    protected HttpConnection getOpenHttpConnection() throws StardogException {
        assertOpen("Connection is closed");

        return (HttpConnection) super.getConnection();
    }

    @Override
    protected void handleConstraintChange(final Change<StatementSource<?>> change) throws StardogException {
        final HttpClientAPIUtil util = getOpenHttpConnection().getUtil();

        // Appends "icv/add" or "icv/remove" to the base URL exactly as the util returns it.
        URI uri = URI.create(util.getBaseUrl() + "icv" + "/" + (change.isAdd() ? "add" : "remove"));

        final HttpPost post = new HttpPost(uri);

        final BasicHttpEntity ent = new BasicHttpEntity();

        try {
			// The constraint statements are streamed as Turtle while the request is sent rather
			// than built in memory first.
			ent.setContent(new StatementIterationInputStream(change.getChange().statements(), RDFFormat.TURTLE));
			ent.setContentType(RDFFormat.TURTLE.getDefaultMIMEType());

			post.setEntity(ent);

            final HttpResponse response = util.execute(post, "" + (change.isAdd() ? "add" : "remove") + " of IC's");
            // The response body is not used, but it is consumed so the connection can be reused.
            HttpClientAPIUtil.consumeResponse(response);
		}
        catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
        finally {
            // The request entity is consumed in every case, including when execute throws.
            HttpClientAPIUtil.consumeEntity(ent);
        }
    }

    @Override
    public Set<Constraint> getConstraints() throws StardogException {
        final HttpClientAPIUtil util = getOpenHttpConnection().getUtil();
        final HttpGet get = new HttpGet(URI.create(util.getBaseUrl() + "icv"));

        final HttpResponse response = util.execute(get, "get constraints");

        final HttpEntity entity = response.getEntity();

		if (entity == null) {
			throw new StardogException("Empty response to getting constraints");
		}

		try {
			final Header contentType = entity.getContentType();
	        // A missing Content-Type gives a null MIME type, which parseConstraints treats as
	        // Turtle.
	        final String mime = contentType == null ? null : contentType.getValue();

	        return parseConstraints(mime, entity.getContent());
		}
        catch (final Exception e) {
            // The entity is consumed only on failure; on success parseConstraints has already
            // closed the content stream.
            HttpClientAPIUtil.consumeEntity(entity);
			Throwables.propagateIfPossible(e, StardogException.class);
			throw new StardogException(e);
		}
    }

    @Override
    public void clearConstraints() throws StardogException {
        final HttpClientAPIUtil util = getOpenHttpConnection().getUtil();
        final URI uri = URI.create(util.getBaseUrl() + "icv" + "/" + "clear");
        final HttpPost post = new HttpPost(uri);
        final HttpResponse response = util.execute(post, "clearing of IC's");
        HttpClientAPIUtil.consumeResponse(response);
    }

    @Override
    public Iteration<ConstraintViolation<BindingSet>, StardogException> getViolationBindings(final Collection<org.openrdf.model.URI> contexts, final Constraint... constraints) throws StardogException {
        // The connection's transaction id selects the icv/<xid>/violations path, so uncommitted
        // changes are part of the check.
        final HttpEntity entity = fetchEntity("violations", contexts, constraints, getOpenHttpConnection().getTransactionId());

        try {
			// A zero-length body means there are no violations; an unknown length (-1) still goes
			// through multipart parsing.
			if (entity.getContentLength() == 0) {
				EntityUtils.consume(entity);
				return Iterations.emptyIteration();
			}

            List<ConstraintViolation<BindingSet>> list = Lists.newArrayList();

			// The whole body is read into memory and split as multipart/mixed.
			final DataSource ds = new ByteArrayDataSource(entity.getContent(), "multipart/mixed");
            final MimeMultipart mp = new MimeMultipart(ds);

			// the parts come in pairs: a single constraint followed by its violation bindings
			for (int i = 0, n = mp.getCount(); i < n; i++, i++) {
				final BodyPart part = mp.getBodyPart(i);

				// getOnlyElement requires each constraint part to parse to exactly one constraint;
				// zero or several throw an unchecked exception, which propagates unwrapped.
				final Constraint c = Iterables.getOnlyElement(parseConstraints(part.getContentType(), part.getInputStream()));

				final BodyPart violations = mp.getBodyPart(i + 1);
				final Iteration<BindingSet, StardogException> violationsIteration = parseViolations(violations.getContentType(), violations.getInputStream());

				// getViolations returns the same iteration object on every call, so the parsed
				// bindings are shared by all callers.
				list.add(new AbstractConstraintViolation<BindingSet>(contexts, c) {
					@Override
					public Iteration<BindingSet, StardogException> getViolations() throws StardogException {
						return violationsIteration;
					}
				});
			}

            return Iterations.toIteration(list.iterator());
		}
        catch (Exception e) {
            HttpClientAPIUtil.consumeEntity(entity);
			Throwables.propagateIfPossible(e, StardogException.class);
			throw new StardogException(e);
		}
    }

    private Set<Constraint> parseConstraints(final String contentType, final InputStream content) throws StardogException {
		// The RDF format is taken from the part's MIME type, falling back to Turtle when no parser
		// matches it.
		RDFFormat fmt = RDFParserRegistry.getInstance().getFileFormatForMIMEType(contentType, RDFFormat.TURTLE);

		try {
			final Graph graph = OpenRdfIO.readGraph(content, fmt);
			return ICV.constraintsFromGraph(graph);
		} catch (IOException e) {
			throw new StardogException("Error getting content in response to validate", e);
		}
        catch (RDFParseException e) {
			throw new StardogException(e);
		}
        finally {
			// The stream is closed whether parsing succeeds or fails.
			Closeables.closeQuietly(content);
		}
    }

	private Iteration<BindingSet, StardogException> parseViolations(final String contentType, final InputStream content) throws StardogException {
        // Unrecognised MIME types fall back to the SPARQL results format.
        TupleQueryResultFormat fmt = TupleQueryResultFormat.forMIMEType(contentType, TupleQueryResultFormat.SPARQL);

		try {
			// the returned wrapper closes this underlying iteration when it is closed
			final  IOBindingSetIteration iteration = new IOBindingSetIteration(content, fmt);

			// Calling hasNext() once makes the start of the results get read now, so an
			// IOException there is reported by this method.
			iteration.hasNext();

			// Each wrapper method turns the IOException thrown by the underlying iteration into a
			// StardogException.
			return new Iteration<BindingSet, StardogException>() {
				@Override
                public void close() throws StardogException {
					try {
						iteration.close();
					}
                    catch (IOException e) {
						throw new StardogException(e);
					}
				}

				@Override
                public boolean hasNext() throws StardogException {
					try {
						return iteration.hasNext();
					}
                    catch (IOException e) {
						throw new StardogException(e);
					}
				}

				@Override
                public BindingSet next() throws StardogException {
					try {
						return iteration.next();
					}
                    catch (IOException e) {
						throw new StardogException(e);
					}
				}
			};
		} catch (IOException e) {
			throw new StardogException("Error getting content in response to validate", e);
		}
	}

    @Override
    public boolean isValid(final Collection<org.openrdf.model.URI> contexts, final Constraint... constraints) throws StardogException {
        HttpEntity entity = fetchEntity("validate", contexts, constraints, getOpenHttpConnection().getTransactionId());

		try {
			// Boolean.valueOf is true only for the text "true" in any case; any other body, such
			// as "false" or an error page, gives false.
			return Boolean.valueOf(EntityUtils.toString(entity, "UTF-8"));
		}
		catch (Exception e) {
			throw new StardogException(e);
		}
    }

    @Override
    public String convertConstraint(final Collection<org.openrdf.model.URI> contexts, final Constraint constraint) throws StardogException {
        // The null transaction id leaves the path as icv/convert, so conversion is independent of
        // any open transaction.
        HttpEntity entity = fetchEntity("convert", contexts, new Constraint[] {constraint}, null);

		try {
			return EntityUtils.toString(entity, "UTF-8");
		}
		catch (Exception e) {
			throw new StardogException(e);
		}
    }

    protected HttpEntity fetchEntity(final String op, final Collection<org.openrdf.model.URI> contexts, final Constraint[] constraints, final UUID xid) throws StardogException {
        // Null contexts or constraints raise IllegalArgumentException; an empty context collection
        // is allowed and just adds no graph-uri parameters.
        Preconditions.checkArgument(contexts != null, "Cannot get the violations of null contexts");
        Preconditions.checkArgument(constraints != null, "Cannot get the violations of null constraints");

        final HttpClientAPIUtil util = getOpenHttpConnection().getUtil();

        // For example, with transaction id X the URL is base + "icv/X/validate", and two contexts
        // add two repeated graph-uri query parameters.
        StringBuilder sb = new StringBuilder().append(util.getBaseUrl()).append("icv")
                           .append('/');
        if (xid != null) {
            sb.append(xid).append('/');
        }
        sb.append(op);

        String url = sb.toString();

        List<NameValuePair> params = Lists.newArrayList();
        for (org.openrdf.model.URI graph : contexts) {
            params.add(new BasicNameValuePair("graph-uri", graph.toString()));
        }

        URI uri = HttpClientAPIUtil.buildUri(url, params);
        final HttpPost post = new HttpPost(uri);

        final BasicHttpEntity ent = new BasicHttpEntity();

        try {
			// All the given constraints are sent together as one Turtle document.
			final StatementSource<?> src = ICV.constraintsToSource(Arrays.asList(constraints));

			ent.setContent(new StatementIterationInputStream(src.statements(), RDFFormat.TURTLE));
			ent.setContentType(RDFFormat.TURTLE.getDefaultMIMEType());

			post.setEntity(ent);

            final HttpResponse response = util.execute(post, "ICV validation");

            final HttpEntity entity = response.getEntity();

			if (entity == null) {
				throw new StardogException("Empty response to getting constraints");
			}

            // The response entity is returned unread; the caller must consume it.
            return entity;
		}
        catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
        finally {
            // Only the request entity is consumed here; the response entity being returned is left
            // open.
            HttpClientAPIUtil.consumeEntity(ent);
        }
    }

    @Override
    protected Connection getConnection() {
        return getHttpConnection();
    }
}
