// Stand-in for the gudusoft.gsqlparser SQL parser library: the database metadata a caller may attach to a
// parser. The project only stores and reads it back, so it declares nothing and this parser does not consult it.
package gudusoft.gsqlparser;

public interface IMetaDatabase {
}
