// Stand-in for the DdlUtils library: maps JDBC type names to java.sql.Types codes and back.
package org.apache.ddlutils.model;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class TypeMap {

    private static final Map<String, Integer> CODES = new HashMap<String, Integer>();
    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

    static {
        for (Field f : Types.class.getFields()) {
            try {
                CODES.put(f.getName(), f.getInt(null));
                NAMES.put(f.getInt(null), f.getName());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The java.sql.Types code of a type name; a name that is a number (a vendor code) gives that number. */
    public static int getJdbcTypeCode(String typeName) {
        Integer code = CODES.get(typeName.toUpperCase());
        if (code != null) {
            return code;
        }
        try {
            return Integer.parseInt(typeName);
        } catch (NumberFormatException e) {
            return Types.OTHER;
        }
    }

    /** The name of a java.sql.Types code, or the code itself as text for a vendor code. */
    public static String getJdbcTypeName(int typeCode) {
        String name = NAMES.get(typeCode);
        return name != null ? name : Integer.toString(typeCode);
    }
}
