/*
 * Adds a REST root URL, a user name and a password to the map provider setting, and defines
 * equality on those three fields alone.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.spi.MapProviderSetting;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;

public class RestMapProviderSetting extends MapProviderSetting implements
        Serializable {

    private static final long serialVersionUID = 1L;
    public String restServiceRootURL;
    public String userName;
    public String password;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // The instanceof check lets subclasses compare equal, and inherited fields such as name
        // and outputPath play no part in the result.
        if (!(obj instanceof RestMapProviderSetting)) {
            return false;
        }

        RestMapProviderSetting mapProviderSettingObj = (RestMapProviderSetting) obj;
        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(this.restServiceRootURL,
                mapProviderSettingObj.restServiceRootURL);
        equalsBuilder.append(this.userName, mapProviderSettingObj.userName);
        equalsBuilder.append(this.password, mapProviderSettingObj.password);
        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the same three fields that equals compares, counting null as 0, so
        // equal settings always hash alike. When all three are null the hash is 0, and swapping
        // the userName and password values leaves the sum unchanged.
        int hashCode = 0;
        if (this.password != null) {
            hashCode += this.password.hashCode();
        }
        if (this.restServiceRootURL != null) {
            hashCode += this.restServiceRootURL.hashCode();
        }
        if (this.userName != null) {
            hashCode += this.userName.hashCode();
        }
        return hashCode;
    }
}
