/*
 * Turns a query text into an OperationRequest in two passes. ANTLR first lexes and parses the
 * whole stream while one shared QueryErrorListener gathers syntax errors. A QueryParserListener
 * then walks the finished tree and builds the request, loading datasets as it goes.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.operations.OperationRequest;

import java.io.IOException;
import java.io.InputStream;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

public final class QueryLoader {

	private final ServerContext config;

	public QueryLoader(final ServerContext config) {
		this.config = config;
	}

	public final OperationRequest parse(final InputStream input,
			final DatasetDescriptor context, final boolean hasHeader)
			throws IOException {
		final CharStream cs = CharStreams.fromStream(input);
		final QueryErrorListener errorListener = new QueryErrorListener();
		final QueryLexer lexer = new QueryLexer(cs);
		lexer.removeErrorListeners();
		lexer.addErrorListener(errorListener);
		final CommonTokenStream tokens = new CommonTokenStream(lexer);
		final SelectStatementParser parser = new SelectStatementParser(tokens);
		parser.removeErrorListeners();
		parser.addErrorListener(errorListener);
		final SelectStatementParser.StatementContext ctx = parser.statement();

		// Any syntax error stops the work here, before the walk, so no dataset is read for a query
		// that failed to parse. All collected messages go into one QueryException.
		if (errorListener.errors.length() > 0)
			throw new QueryException(errorListener.errors.toString());

		final ParseTreeWalker walker = new ParseTreeWalker();
		final QueryParserListener parserListener = new QueryParserListener(this.config, context, hasHeader);
		walker.walk(parserListener, ctx);
		return parserListener.getRequest();
	}
}
