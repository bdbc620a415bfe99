/*
 * Starts an embedded server and builds an in-memory database in which the schema, manufacturer and
 * product triples each sit in their own named graph. It then adds two integrity constraints and
 * prints explanations for every inferred ForeignProduct and for every constraint violation. Each
 * explanation is reduced to plain statements, and addProvenance turns each one into a quad naming
 * the graph that asserts it. prettyPrint sorts these quads and writes them as TriG. main fixes the
 * order: load data, add constraints, then explain, all on one connection.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.common.base.Pair;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.util.AlphaNumericComparator;
import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.stardog.api.Adder;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.api.reasoning.ReasoningConnection;
import com.clarkparsia.stardog.icv.Constraint;
import com.clarkparsia.stardog.icv.ConstraintFactory;
import com.clarkparsia.stardog.icv.ConstraintViolation;
import com.clarkparsia.stardog.icv.ICV;
import com.clarkparsia.stardog.icv.api.ICVConnection;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;

import static com.clarkparsia.openrdf.util.ExpressionFactory.and;
import static com.clarkparsia.openrdf.util.ExpressionFactory.equivalentClasses;
import static com.clarkparsia.openrdf.util.ExpressionFactory.max;
import static com.clarkparsia.openrdf.util.ExpressionFactory.namedClass;
import static com.clarkparsia.openrdf.util.ExpressionFactory.some;
import static com.clarkparsia.openrdf.util.ExpressionFactory.subClassOf;

public class ReasoningProvenanceExample {
  /**
   * Shared factory, used both for the constant URIs and for rebuilding statements with a context
   * in addProvenance.
   */
  private static final ValueFactory FACTORY = ValueFactoryImpl.getInstance();

  /**
   * Named graphs for the three groups of data; schemaContext is also the fallback graph in
   * addProvenance.
   */
  private static final URI schemaContext =  FACTORY.createURI("urn:Schema");
  private static final URI productContext =  FACTORY.createURI("urn:Product");
  private static final URI manufacturerContext =  FACTORY.createURI("urn:Manufacturer");

  /**
   * Classes and the one property that make up the small ontology.
   */
  private static final URI Engine =  FACTORY.createURI("urn:Engine");
  private static final URI Product =  FACTORY.createURI("urn:Product");
  private static final URI ForeignProduct =  FACTORY.createURI("urn:ForeignProduct");
  private static final URI Manufacturer =  FACTORY.createURI("urn:Manufacturer");
  private static final URI ForeignManufacturer =  FACTORY.createURI("urn:ForeignManufacturer");
  private static final URI manufacturedBy =  FACTORY.createURI("urn:manufacturedBy");

  /**
   * Product individuals; their types and manufacturers are set in createDatabaseWithContexts.
   */
  private static final URI e1 =  FACTORY.createURI("urn:e1");
  private static final URI e2 =  FACTORY.createURI("urn:e2");
  private static final URI e3 =  FACTORY.createURI("urn:e3");
  private static final URI e4 =  FACTORY.createURI("urn:e4");
  private static final URI e5 =  FACTORY.createURI("urn:e5");

  /**
   * Manufacturer individuals: m1 is a plain Manufacturer, while m2 and m3 are
   * ForeignManufacturers.
   */
  private static final URI m1 =  FACTORY.createURI("urn:m1");
  private static final URI m2 =  FACTORY.createURI("urn:m2");
  private static final URI m3 =  FACTORY.createURI("urn:m3");

  public static void main(String[] args) throws Exception {
    // The embedded server must be running before toEmbeddedServer can log in.
    StardogDBMS.startEmbeddedServer();

    // enable querying all contexts, this enables access to provenance information contained in named graphs
    StardogConfiguration.get().QUERY_ALL_CONTEXTS=true;

    // This admin session only creates the database and is logged out right after; queries go
    // through the separate connection below.
    StardogDBMS dbms = StardogDBMS.toEmbeddedServer()
                             .credentials("admin","admin".toCharArray())
                             .login();

    // create a database with named graph support and connect as an ICVConnection
    ConnectionConfiguration aConnConfig = dbms.memory("test")
      .set(DatabaseOptions.SCHEMA_GRAPHS, ContextSets.ALL)
      .set(DatabaseOptions.ICV_ACTIVE_GRAPHS, ContextSets.ALL)
      .create();

    dbms.logout();

    // The connection uses EL reasoning and is viewed as an ICVConnection; later it is also viewed
    // as a ReasoningConnection.
    ICVConnection aConn = aConnConfig.credentials("admin","admin")
      .reasoning(ReasoningType.EL)
      .connect()
      .as(ICVConnection.class);

    // Data goes in before the constraints, and both must exist before the explanation steps run.
    createDatabaseWithContexts(aConn);
    addConstraints(aConn);
    explainForeignProducts(aConn.as(ReasoningConnection.class));
    explainViolations(aConn);
    aConn.close();
  }

  /**
   * Writes three transactions, one per named graph; one Adder is taken before the first begin and
   * reused for all three.
   */
  private static void createDatabaseWithContexts(Connection aConn) throws Exception {
    Adder aConnAdd = aConn.add();

    // create the ontology in the schema context
    aConn.begin();
    aConnAdd.graph(subClassOf(Engine, Product).graph(), schemaContext);

    aConnAdd.graph(subClassOf(ForeignManufacturer, Manufacturer).graph(), schemaContext);

    // Defines ForeignProduct as Product and some manufacturedBy ForeignManufacturer. For example,
    // e3 is an Engine, so a Product, made by the foreign m3, so it is inferred to be a
    // ForeignProduct, while e1, made by m1, is not.
    aConnAdd.graph(equivalentClasses(namedClass(ForeignProduct),
                                  and(namedClass(Product), some(manufacturedBy, ForeignManufacturer))).graph(),
                   schemaContext);
    aConn.commit();

    aConn.begin();
    aConnAdd.statement(m1, RDF.TYPE, Manufacturer, manufacturerContext);

    aConnAdd.statement(m2, RDF.TYPE, ForeignManufacturer, manufacturerContext);

    aConnAdd.statement(m3, RDF.TYPE, ForeignManufacturer, manufacturerContext);
    aConn.commit();

    aConn.begin();
    aConnAdd.statement(e1, RDF.TYPE, Product, productContext);
    aConnAdd.statement(e1, manufacturedBy, m1, productContext);

    aConnAdd.statement(e2, RDF.TYPE, Product, productContext);
    aConnAdd.statement(e2, manufacturedBy, m2, productContext);

    aConnAdd.statement(e3, RDF.TYPE, Engine, productContext);
    aConnAdd.statement(e3, manufacturedBy, m3, productContext);

    // e4 has no manufacturedBy, so it breaks the first constraint added in addConstraints.
    aConnAdd.statement(e4, RDF.TYPE, Product, productContext);

    aConnAdd.statement(e5, RDF.TYPE, Engine, productContext);
    // Through its m2 link below, e5 is also inferred to be a ForeignProduct.
    aConnAdd.statement(e5, manufacturedBy, m1, productContext);

    // a second manufacturer for e5 violates the at-most-one-manufacturer constraint
    aConnAdd.statement(e5, manufacturedBy, m2, productContext);
    aConn.commit();
  }

  private static void explainForeignProducts(ReasoningConnection aReasoningConn) throws Exception {
    // No statement typing anything as ForeignProduct is ever asserted, so every statement this
    // loop sees comes from reasoning (e2, e3 and e5 by the schema above).
    Iteration<Statement, StardogException> aForeignProducts = aReasoningConn.get()
                                                                         .predicate(RDF.TYPE)
                                                                         .object(ForeignProduct)
                                                                         .iterator();

    while (aForeignProducts.hasNext()) {
      Statement aForeignProduct = aForeignProducts.next();

      System.out.println("Foreign product: " + aForeignProduct.getSubject());

      // The explanation comes as expressions; they are flattened to triples and then given the
      // graph that asserts each one.
      Set<Expression> aExplanation = aReasoningConn.explain(aForeignProduct);
      Set<Statement> aExplanationWithProvanance = addProvenance(toStatements(aExplanation), aReasoningConn);

      System.out.println("Explanation: ");
      prettyPrint(aExplanationWithProvanance);
    }

    aForeignProducts.close();
  }

  /**
   * Merges the triples of every expression into one set, so a triple shared by two expressions
   * appears once.
   */
  private static Set<Statement> toStatements(Set<Expression> theExpressions) {
    Set<Statement> aSet = Sets.newHashSet();
    for (Expression aExpr : theExpressions) {
      aSet.addAll(aExpr.graph());
    }

    return aSet;
  }

  /**
   * Both constraints are subclass axioms on Product; since Engine is a subclass of Product, they
   * also apply to e3 and e5.
   */
  private static void addConstraints(ICVConnection aConn) throws Exception {
    // make sure that all products have a manufacturer
    Constraint aConstraint1 = ConstraintFactory.constraint(subClassOf(Product, some(manufacturedBy, Manufacturer)));
    // make sure that all products have at most 1 manufacturer
    Constraint aConstraint2 = ConstraintFactory.constraint(subClassOf(Product, max(manufacturedBy, 1)));

    aConn.begin();
    aConn.addConstraint(aConstraint1);
    aConn.addConstraint(aConstraint2);
    aConn.commit();
  }

  private static void explainViolations(ICVConnection aValidator) throws Exception {
    System.out.println();
    // Checks all contexts; with the data above this prints "is NOT".
    System.out.println("The data " + (aValidator.isValid(ContextSets.ALL) ? "is" : "is NOT") + " valid!");
    System.out.println(Strings.repeat("-", 20));

    // The outer iteration yields one entry per violated constraint; each entry's inner iteration
    // yields one binding set per violating case.
    Iteration<ConstraintViolation<BindingSet>, StardogException> aViolationIter = aValidator.getViolationBindings(ContextSets.ALL);

    while (aViolationIter.hasNext()) {
      ConstraintViolation<BindingSet> aViolation = aViolationIter.next();

      Iteration<BindingSet, StardogException> aViolations = aViolation.getViolations();

      while(aViolations.hasNext()) {
        BindingSet aBindingSet = aViolations.next();

        // first holds statements present in the data that cause the violation; second holds
        // statements whose absence causes it.
        Pair<Set<Statement>, Set<Statement>> aExplanation = ICV.getExplanation(aViolation.getConstraint(), aBindingSet);
        System.out.println("Violated constraint: " + aViolation.getConstraint());
        System.out.println("The constraint was violated because the database contained these statements:\n");

        Set<Statement> aExistingStatements = Sets.newHashSet();

        // for existing statements we need to give the actual asserting context so we need to
        // do a little more work before printing them.
        Set<Statement> aExistingInferences = aExplanation.first;
        // A present statement may be inferred, so it is explained down to asserted statements
        // before the graph is looked up.
        for (Statement aExistingInference : aExistingInferences) {
          Set<Statement> aStmts = statements(aValidator.as(ReasoningConnection.class).explain(aExistingInference));
          aStmts = addProvenance(aStmts, aValidator);

          aExistingStatements.addAll(aStmts);
        }

        prettyPrint(aExistingStatements);

        Set<Statement> aMissingStatements = aExplanation.second;
        // The missing part is printed only when there is one, such as the manufacturedBy link that
        // e4 lacks.
        if (!aMissingStatements.isEmpty()) {
          System.out.println("\nbut it did not contain these axioms:\n");
          prettyPrint(aMissingStatements);
        }

        System.out.println(Strings.repeat("-", 20));
      }

      aViolations.close();
    }

    aViolationIter.close();
  }

  /**
   * Works the same way as toStatements: it joins every expression's triples into one set.
   */
  private static Set<Statement> statements(Set<Expression> theExpr) {
    Set<Statement> aSet = Sets.newHashSet();
    for (Expression aExpr : theExpr) {
      aSet.addAll(aExpr.graph());
    }

    return aSet;
  }

  /**
   * For each triple, runs a SPARQL query with s, p and o bound to find a graph containing it. When
   * no graph contains it, as for axioms built by explain, the triple is put into schemaContext.
   * Example: e2 manufacturedBy m2 gets urn:Product as its context.
   */
  private static Set<Statement> addProvenance(Set<Statement> aStmts, Connection aConn) throws Exception {
    // Keyed by context; a triple found twice in the same graph collapses into one entry.
    HashMultimap<Resource, Statement> aStmtsWithProvenance = HashMultimap.create();

    // for each statement, find the named graph that asserts the statement, if there
    // isn't one, then add the statement to the schema graph
    for (Statement aStmt : aStmts){
      TupleQueryResult aContextResult = aConn.query("SELECT ?g {GRAPH ?g {?s ?p ?o}}")
                                            .parameter("s", aStmt.getSubject())
                                            .parameter("p", aStmt.getPredicate())
                                            .parameter("o",aStmt.getObject())
                                            .executeSelect();
      URI aContext = null;

      if (aContextResult.hasNext()) {
        // Only the first graph row is used, even if the triple is asserted in several graphs.
        aContext = (URI) aContextResult.next().getValue("g");
      }
      else {
        aContext = schemaContext;
      }

      // Closed before the next triple's query is run.
      aContextResult.close();

      aStmtsWithProvenance.put(aContext,
                              FACTORY.createStatement(aStmt.getSubject(),
                                           aStmt.getPredicate(),
                                           aStmt.getObject(),
                                           aContext));
    }

    // The LinkedHashSet keeps the multimap's value order, which puts statements of the same
    // context next to each other.
    return Sets.newLinkedHashSet(aStmtsWithProvenance.values());
  }

  private static void prettyPrint(Set<Statement> aStmts) throws Exception {
    Statement [] aSortedStmts = aStmts.toArray(new Statement[0]);
    // Sorting makes the output order independent of hash order; an empty set yields an empty TriG
    // document.
    Arrays.sort(aSortedStmts, new AlphaNumericComparator());

    RDFWriter aWriter = Rio.createWriter(RDFFormat.TRIG, System.out);
    // Prefixes are declared so that rdf and owl terms print in short form.
    aWriter.handleNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    aWriter.handleNamespace("owl", "http://www.w3.org/2002/07/owl#");

    aWriter.startRDF();

    for (Statement aStmt : aSortedStmts) {
      aWriter.handleStatement(aStmt);
    }

    aWriter.endRDF();
  }
}
