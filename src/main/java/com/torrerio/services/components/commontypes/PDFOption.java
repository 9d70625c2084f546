/*
 * Serializable PDF output options with no fields, so every instance equals every other and hashes
 * to the class name's hash.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;

/**
 * PDF 输出选项。
 */
public class PDFOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    public PDFOption() {
    }

    public PDFOption(PDFOption obj) {
        // The copy constructor only checks for null, throwing IllegalArgumentException with the
        // localized message; there is no state to copy.
        if (obj == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", PDFOption.class.getName()));
        }
    }

    public boolean equals(Object object) {
        return object instanceof PDFOption;
    }

    public int hashCode() {
        return PDFOption.class.getName().hashCode();
    }
}
