/*
 * Message keys for RestMapProvider, bound through CAL10N to the RMPResource bundle, which has
 * English locale data.
 */
package com.torrerio.services.providers.resource;

import ch.qos.cal10n.BaseName;
import ch.qos.cal10n.Locale;
import ch.qos.cal10n.LocaleData;

/**
 * RestMapProvider 的消息键。
 */
@BaseName("com.torrerio.services.providers.RMPResource")
@LocaleData({@Locale("en")})
public enum RMPResource {
    // Each constant's name is its key in the bundle, so renaming a constant requires the same
    // change in the bundle.
    DECODERENTITY_JSONEXCEPTION,
    DECODE_RESULT_EXCEPTION,
    ENCODE_EXCEPTION,
    ERRORMSG_NULL,
    INVALID_CONFIG_TYPE,
    INVALID_SERVICE_URL,
    IO_EXCEPTION,
    LAYERSNULL,
    MAP_NAME_NOT_EXIST,
    MAP_NOTEXIST,
    NOT_INITED,
    NULL_MAPPARAMETER,
    PARAM_NULL,
    REMOTE_SERVICE_UNAVAILABLE,
    REQUEST_NOT_SUCCESS,
    STOP_CLIENT_EXCEPTION
}
