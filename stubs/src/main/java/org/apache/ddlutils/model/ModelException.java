// Stand-in for the DdlUtils library: the unchecked exception for model errors.
package org.apache.ddlutils.model;

public class ModelException extends RuntimeException {

    public ModelException(String message) {
        super(message);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
