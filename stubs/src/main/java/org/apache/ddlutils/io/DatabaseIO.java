// Stand-in for the DdlUtils library: writes a model as DdlUtils-shaped XML and reads it back.
package org.apache.ddlutils.io;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.ModelException;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * database > table > column, foreign-key > reference. In XML mode (Database.setXmlMode) tables
 * carry a schema attribute and foreign keys a foreignSchema attribute.
 */
public class DatabaseIO {

    public void write(Database db, String fileName) {
        try (Writer w = Files.newBufferedWriter(Paths.get(fileName), StandardCharsets.UTF_8)) {
            write(db, w);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void write(Database db, Writer w) {
        boolean xml = Database.isXmlMode();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<database");
        attr(sb, "name", db.getName()).append(">\n");
        for (int i = 0; i < db.getTableCount(); i++) {
            Table t = db.getTable(i);
            attr(sb.append("  <table"), "name", t.getName());
            if (xml) {
                attr(sb, "schema", t.getSchema());
            }
            sb.append(">\n");
            for (int c = 0; c < t.getColumnCount(); c++) {
                Column col = t.getColumn(c);
                attr(sb.append("    <column"), "name", col.getName());
                attr(sb, "primaryKey", String.valueOf(col.isPrimaryKey()));
                attr(sb, "required", String.valueOf(col.isRequired()));
                attr(sb, "type", col.getType());
                attr(sb, "size", String.valueOf(col.getSizeAsInt()));
                attr(sb, "scale", String.valueOf(col.getScale())).append("/>\n");
            }
            for (int f = 0; f < t.getForeignKeyCount(); f++) {
                ForeignKey fk = t.getForeignKey(f);
                attr(sb.append("    <foreign-key"), "foreignTable", fk.getForeignTableName());
                if (xml) {
                    attr(sb, "foreignSchema", fk.getForeignSchemaName());
                }
                attr(sb, "name", fk.getName()).append(">\n");
                for (Reference r : fk.getReferences()) {
                    attr(sb.append("      <reference"), "local", r.getLocalColumnName());
                    attr(sb, "foreign", r.getForeignColumnName()).append("/>\n");
                }
                sb.append("    </foreign-key>\n");
            }
            sb.append("  </table>\n");
        }
        sb.append("</database>\n");
        try {
            w.write(sb.toString());
            w.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads a model; each foreign key is linked to its table (in its foreign schema, when given). */
    public Database read(Reader reader) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
        } catch (Exception e) {
            throw new ModelException("Could not parse the model XML: " + e.getMessage(), e);
        }
        Database db = new Database(get(root, "name"));
        NodeList tables = root.getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++) {
            Element te = (Element) tables.item(i);
            Table t = new Table();
            t.setSchema(get(te, "schema"));
            t.setName(get(te, "name"));
            NodeList cols = te.getElementsByTagName("column");
            for (int c = 0; c < cols.getLength(); c++) {
                Element ce = (Element) cols.item(c);
                t.addColumn(new Column(get(ce, "name"), get(ce, "type"), num(ce, "size"), num(ce, "scale"),
                        "true".equals(get(ce, "primaryKey")), "true".equals(get(ce, "required"))));
            }
            db.addTable(t);
        }
        for (int i = 0; i < tables.getLength(); i++) {
            NodeList fks = ((Element) tables.item(i)).getElementsByTagName("foreign-key");
            for (int f = 0; f < fks.getLength(); f++) {
                Element fe = (Element) fks.item(f);
                ForeignKey fk = new ForeignKey(get(fe, "name"), get(fe, "foreignSchema"), get(fe, "foreignTable"));
                fk.setForeignTable(db.findTable(fk.getForeignTableName(), true, fk.getForeignSchemaName()));
                if (fk.getForeignTable() == null) {
                    throw new ModelException("Foreign key " + fk.getName() + " references unknown table " + fk.getForeignTableName());
                }
                NodeList refs = fe.getElementsByTagName("reference");
                for (int r = 0; r < refs.getLength(); r++) {
                    Element re = (Element) refs.item(r);
                    fk.addReference(new Reference(get(re, "local"), get(re, "foreign")));
                }
                db.getTable(i).addForeignKey(fk);
            }
        }
        return db;
    }

    private static String get(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static int num(Element e, String name) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : 0;
    }

    private static StringBuilder attr(StringBuilder sb, String name, String value) {
        if (value == null) {
            return sb;
        }
        sb.append(' ').append(name).append("=\"");
        for (char ch : value.toCharArray()) {
            switch (ch) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(ch);
            }
        }
        return sb.append('"');
    }
}
