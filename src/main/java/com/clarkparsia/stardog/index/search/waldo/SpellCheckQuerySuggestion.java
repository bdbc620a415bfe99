package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.index.search.QuerySuggestion;

import java.io.IOException;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.Directory;

/**
 * <p>This class provides term suggestion using a spellcheck index built with
 * {@link org.apache.lucene.search.spell.SpellChecker}. For each term not known to the spellcheck index the most similar
 * term is suggested. See {@link org.apache.lucene.search.spell.SpellChecker#suggestSimilar} for details.</p>
 * <p>Suggestions are made for {@link org.apache.lucene.search.TermQuery}, {@link org.apache.lucene.search.BooleanQuery}
 * (including nested queries) and {@link org.apache.lucene.search.PhraseQuery}.</p>
 *
 */
final class SpellCheckQuerySuggestion implements QuerySuggestion {
	private SpellChecker spellChecker;

	private SpellCheckQuerySuggestion(final SpellChecker checker) {
		spellChecker = checker;
	}

	/**
	 * Returns a new instance of a spellcheck query suggestion using the specified spellcheck index
	 *
	 * @param checker the spellcheck index to use with the returned query suggestion object
	 * @return the query suggestion class backed by the given spell checker
	 */
	public static SpellCheckQuerySuggestion fromChecker(final SpellChecker checker) {
		return new SpellCheckQuerySuggestion(checker);
	}

	/**
	 * <p> Builds a {@link SpellCheckQuerySuggestion} using the specified index.</p>
	 *
	 * @param index the index to build the suggestion object for
	 * @param sci   the directory to build the spellcheck index in
	 * @param field   the fields to build the suggestions for
	 * @return the query suggestion class backed by the resulting spellcheck index
	 * @throws java.io.IOException in the event of an error from the underlying spell checking functionality
	 */
	public static SpellCheckQuerySuggestion build(final Directory index, final Directory sci, final String...field) throws IOException {
		IndexReader reader = null;

		try {
			reader = DirectoryReader.open(index);

			SpellChecker checker = new SpellChecker(sci);
			boolean built = false;

			try {
				for (String f : field) {
					// Every field's terms go into the same spellcheck index. The last argument
					// requests a full merge after each field.
					checker.indexDictionary(new LuceneDictionary(reader, f), LuceneSearchConnection.createWriterConfig(), true);
				}
				built = true;
			}
			finally {
				if (!built) {
					checker.close();
				}
			}

			return fromChecker(checker);
		}
		finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Query suggest(final Query query) {
		try {
			if (query instanceof TermQuery) {
				return suggestTermQuery((TermQuery) query);
			}

			else if (query instanceof BooleanQuery) {
				return suggestBooleanQuery((BooleanQuery) query);
			}

			else if (query instanceof PhraseQuery) {
				return suggestPhraseQuery((PhraseQuery) query);
			}

			// Other query types get no suggestion. Null means the original query stands, and any
			// exception below also yields null.
			return null;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected Term suggestTerm(final Term term) throws IOException {
		String token = term.text();

		// A token already in the spellcheck index gets no suggestion. Otherwise the single closest
		// word replaces it, or null if there is none.
		if (!spellChecker.exist(token)) {
			String[] known = spellChecker.suggestSimilar(token, 1);

			return known.length == 0 ? null : new Term(term.field(), known[0]);
		}

		return null;
	}

	protected Query suggestTermQuery(final TermQuery query) throws IOException {
		Term suggestion = suggestTerm(query.getTerm());

		if (suggestion != null) {
			TermQuery suggestionQuery = new TermQuery(suggestion);

			suggestionQuery.setBoost(query.getBoost());

			return suggestionQuery;
		}

		return null;
	}

	protected Query suggestBooleanQuery(final BooleanQuery query) throws IOException {
		boolean hasSuggestion = false;
		BooleanClause[] clauses = query.getClauses();

		for (int i = 0; i < clauses.length; i++) {
			BooleanClause clause = clauses[i];

			// Recursing through suggest handles nested boolean queries at any depth. Clauses
			// without a suggestion are kept unchanged.
			Query newQuery = suggest(clause.getQuery());

			if (newQuery != null) {
				hasSuggestion = true;

				clauses[i] = new BooleanClause(newQuery, clause.getOccur());
			}
		}

		if (hasSuggestion) {
			// Copies coord, boost and minimum-should-match, so only the suggested terms differ
			// from the original.
			BooleanQuery suggestionQuery = new BooleanQuery(query.isCoordDisabled());

			suggestionQuery.setBoost(query.getBoost());
			suggestionQuery.setMinimumNumberShouldMatch(query.getMinimumNumberShouldMatch());
			
			for (BooleanClause clause : clauses) {
				suggestionQuery.add(clause);
			}
			
			return suggestionQuery;
		}

		return null;
	}

	protected Query suggestPhraseQuery(final PhraseQuery query) throws IOException {
		boolean hasSuggestion = false;

		Term[] terms = query.getTerms();

		for (int i = 0; i < terms.length; i++) {
			Term newTerm = suggestTerm(terms[i]);

			if (newTerm != null) {
				hasSuggestion = true;
				
				terms[i] = newTerm;
			}
		}

		if (hasSuggestion) {
			PhraseQuery suggestionQuery = new PhraseQuery();
			
			suggestionQuery.setBoost(query.getBoost());
			suggestionQuery.setSlop(query.getSlop());

			// The original positions are reused so gaps and slop keep their meaning.
			int[] positions = query.getPositions();
			
			for (int i = 0; i < terms.length; i++) {
				suggestionQuery.add(terms[i], positions[i]);	
			}
			
			return suggestionQuery;
		}

		return null;
	}
}
