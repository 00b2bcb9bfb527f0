// Stand-in for the gudusoft.gsqlparser SQL parser library: the SQL dialects; this parser reads Oracle only.
package gudusoft.gsqlparser;

public enum EDbVendor {
    dbvoracle
}
