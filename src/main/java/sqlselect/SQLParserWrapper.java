/*
 * Wraps an existing TGSqlParser so it can be passed around as a TGSqlParser while also carrying
 * ddlutils table and column context. Each overridden parser method forwards to the wrapped
 * instance, so parsing, tokenizing, errors and settings all live there. Alongside, the wrapper
 * keeps one current table and column. It also keeps ordered lists of child tables and columns,
 * filled by the add methods and read back through the getters.
 */
package sqlselect;

import gudusoft.gsqlparser.EDbVendor;
import gudusoft.gsqlparser.IMetaDatabase;
import gudusoft.gsqlparser.ITokenHandle;
import gudusoft.gsqlparser.TCustomLexer;
import gudusoft.gsqlparser.TGSqlParser;
import gudusoft.gsqlparser.TSourceTokenList;
import gudusoft.gsqlparser.TStatementList;
import gudusoft.gsqlparser.TSyntaxError;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

public class SQLParserWrapper extends TGSqlParser {

	/**
	 * Wrapped parser that receives every overridden call; it is assigned once in the constructor.
	 */
	protected TGSqlParser trueParser;

	public TGSqlParser getTrueParser() {
		return trueParser;
	}

	/**
	 * Current table and column context, null until the setters are called.
	 */
	protected Table table = null;

	protected Column column = null;

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	public Column getColumn() {
		return column;
	}

	public void setColumn(Column column) {
		this.column = column;
	}

	/**
	 * Child lists keep insertion order and accept duplicates. The getters return these same lists,
	 * so changes made by callers alter this wrapper's state.
	 */
	ArrayList<Table> childTables = new ArrayList<Table>();
	ArrayList<Column> childColumns = new ArrayList<Column>();

	/**
	 * sourcetokenlist, sqlfilename and sqlstatements are copied from the wrapped parser at
	 * construction. The getters and setters below go to the wrapped parser instead, so a later
	 * setSqlfilename, for example, leaves sqlfilename here unchanged.
	 */
	public TSourceTokenList sourcetokenlist;

	public String sqlfilename;
	public TStatementList sqlstatements;

	public String sqltext;

	public void addChildTable(Table t) {
		this.childTables.add(t);
	}

	public void addChildColumn(Column c) {
		this.childColumns.add(c);
	}

	public ArrayList<Table> getChildTables() {
		return this.childTables;
	}

	public ArrayList<Column> getChildColumns() {
		return this.childColumns;
	}

	public SQLParserWrapper(TGSqlParser p) {
		// The superclass constructor needs a vendor, so it gets the wrapped parser's vendor. The
		// overridden methods read the wrapped parser rather than inherited state.
		super(p.getDbVendor());
		this.trueParser = p;
		this.sourcetokenlist = p.sourcetokenlist;
		
		this.sqlfilename = p.sqlfilename;
		this.sqlstatements = p.sqlstatements;
	}

	@Override
	public int checkSyntax() {
		return this.trueParser.checkSyntax();
	}

	@Override
	public boolean equals(Object obj) {
		// A wrapper equals itself and anything its wrapped parser equals, including that parser.
		// hashCode below also delegates, so equal objects hash alike.
		return this == obj || this.trueParser.equals(obj);
	}

	@Override
	public EDbVendor getDbVendor() {
		return this.trueParser.getDbVendor();
	}

	@Override
	public int getErrorCount() {
		return this.trueParser.getErrorCount();
	}

	@Override
	public String getErrormessage() {
		return this.trueParser.getErrormessage();
	}

	@Override
	public TCustomLexer getFlexer() {
		return this.trueParser.getFlexer();
	}

	@Override
	public IMetaDatabase getMetaDatabase() {
		return this.trueParser.getMetaDatabase();
	}

	@Override
	public TSourceTokenList getSourcetokenlist() {
		return this.trueParser.getSourcetokenlist();
	}

	@Override
	public InputStream getSqlInputStream() {
		return this.trueParser.getSqlInputStream();
	}

	@Override
	public String getSqlfilename() {
		return this.trueParser.getSqlfilename();
	}

	@Override
	public TStatementList getSqlstatements() {
		return this.trueParser.getSqlstatements();
	}

	@Override
	public String getSqltext() {
		return this.trueParser.getSqltext();
	}

	@Override
	public ArrayList<TSyntaxError> getSyntaxErrors() {
		return this.trueParser.getSyntaxErrors();
	}

	@Override
	public int getrawsqlstatements() {
		return this.trueParser.getrawsqlstatements();
	}

	@Override
	public int hashCode() {
		return this.trueParser.hashCode();
	}

	@Override
	public int parse() {
		// Parsing runs on the wrapped parser; its results are read through getSqlstatements or
		// getSyntaxErrors, which also delegate.
		return this.trueParser.parse();
	}

	@Override
	public void setEnablePartialParsing(boolean enable) {
		this.trueParser.setEnablePartialParsing(enable);
	}

	@Override
	public void setMetaDatabase(IMetaDatabase dbobj) {
		this.trueParser.setMetaDatabase(dbobj);
	}

	@Override
	public void setSqlInputStream(InputStream sqlPlusInputStream) {
		this.trueParser.setSqlInputStream(sqlPlusInputStream);
	}

	@Override
	public void setSqlfilename(String sqlfilename) {
		this.trueParser.setSqlfilename(sqlfilename);
	}

	@Override
	public void setSqltext(String sqltext) {
		this.trueParser.setSqltext(sqltext);
	}

	@Override
	public void setTokenHandle(ITokenHandle tk) {
		this.trueParser.setTokenHandle(tk);
	}

	@Override
	public String toString() {
		return this.trueParser.toString();
	}

	@Override
	public void tokenizeSqltext() {
		this.trueParser.tokenizeSqltext();
	}

}
