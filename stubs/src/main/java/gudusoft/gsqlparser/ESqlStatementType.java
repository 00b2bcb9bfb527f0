// Stand-in for the gudusoft.gsqlparser SQL parser library: the statement kinds recognised by their leading keywords.
package gudusoft.gsqlparser;

public enum ESqlStatementType {
    sstselect, sstinsert, sstupdate, sstdelete, sstmerge, sstcreatetable, sstcreateview, sstcreateindex,
    sstaltertable, sstdroptable, sstdropview, sstdropindex, ssttruncatetable, sstgrant, sstrevoke, sstcommit, sstrollback
}
