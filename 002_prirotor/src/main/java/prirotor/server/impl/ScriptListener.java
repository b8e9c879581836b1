/*
 * Callback interface for a walker over SelectStatementParser trees. Beyond ParseTreeListener's
 * generic events it declares start hooks that receive a parser context and end hooks that take no
 * arguments. The context type passed to a hook does not follow from its name, so implementations
 * should rely on the parameter type.
 */
package prirotor.server.impl;

import org.antlr.v4.runtime.tree.ParseTreeListener;

public interface ScriptListener
    extends ParseTreeListener
{

    public abstract void onExpressionEnd ();

    public abstract void onAnd (SelectStatementParser.ColumnDefContext columndefcontext);

    public abstract void onExpression(SelectStatementParser.DatasourceContext ctx);

    public abstract void onSelectEnd();

    public abstract void onQuery(SelectStatementParser.SseFromPartContext ctx);

    public abstract void onProjection(SelectStatementParser.SelectStatementContext ctx);

    /**
     * Receives a FromPartContext, not a grouping context.
     */
    public abstract void onGroup(SelectStatementParser.FromPartContext ctx);

    public abstract void onLimit(SelectStatementParser.ParameterContext columnContext);

	public abstract void onStart();
	
	public abstract void onEnd();
	
	public abstract void onProjectionEnd();

	public abstract void onLimitEnd();

	public abstract void onIdentifier(SelectStatementParser.InlineContext ctx);

	public abstract void onGroupEnd();

	/**
	 * Receives the sub-select context; onProjection receives the top-level SelectStatementContext.
	 */
	public abstract void onSelect(SelectStatementParser.SubSelectStatementContext ctx);

	public abstract void onFilterEnd();
}
