/*
 * User information with no fields, so every UserInfo equals every other and all of them share one
 * hash code.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 用户信息。
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean equals(Object object) {
        return object instanceof UserInfo;
    }

    public int hashCode() {
        return UserInfo.class.getName().hashCode();
    }
}
