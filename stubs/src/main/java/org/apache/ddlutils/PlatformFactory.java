// Stand-in for the DdlUtils library: creates the Platform for a DataSource.
package org.apache.ddlutils;

import javax.sql.DataSource;

public class PlatformFactory {

    public static Platform createNewPlatformInstance(DataSource dataSource) {
        return new Platform(dataSource);
    }
}
