/*
 * Groups a reference object, an elementRemain flag, and per-class collection field settings.
 */
package com.torrerio.services.rest.util;

import java.util.List;
import java.util.Map;

public class DecoderSetting {

	public Object reference;
	public boolean elementRemain;
	public Map<Class, List<CollectionFieldDecoderSetting>> fieldSettingMap;
}
