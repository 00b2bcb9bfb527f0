// Stand-in for the gudusoft.gsqlparser SQL parser library: the kinds of explicit JOIN (plain JOIN is inner).
package gudusoft.gsqlparser;

public enum EJoinType {
    inner, left, leftouter, right, rightouter, full, fullouter, cross, natural, natural_left, natural_right, natural_full
}
