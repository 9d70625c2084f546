/*
 * Serializable options with no fields. Every instance equals every other and hashes to the class
 * name's hash, so MapParameter copies can share one instance.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 压盖显示选项。
 */
public class OverlapDisplayedOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean equals(Object object) {
        return object instanceof OverlapDisplayedOptions;
    }

    public int hashCode() {
        return OverlapDisplayedOptions.class.getName().hashCode();
    }
}
