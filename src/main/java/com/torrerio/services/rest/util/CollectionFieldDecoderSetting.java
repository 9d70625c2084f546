/*
 * Pairs a field name with an elementRemain flag; DecoderSetting groups these per class.
 */
package com.torrerio.services.rest.util;

public class CollectionFieldDecoderSetting {

	public String fieldName;
	public boolean elementRemain;

}
