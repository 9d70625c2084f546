package com.torrerio.services.rest.decoders;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.data.MediaType;

/**
 * 解码抽象类,主要用于支持解码解析。
 */
public abstract class Decoder {
	/**
	 * Filled by the constructor and refilled lazily if still null; callers only ever see copies
	 * from getSupportedMediaTypes.
	 */
	private List<MediaType> supportedMediaTypes = null;

	/**
	 * 获取 Decoder 支持的媒体类型。
	 * 
	 * @return List<MediaType> 返回 Decoder 支持的媒体类型集合。
	 */
	public List<MediaType> getSupportedMediaTypes() {
		{
			// Stays null when the subclass returns null, so callers must handle a null result as
			// well as an empty list.
			List<MediaType> supportMediaTypesTemp = null;
			if (this.supportedMediaTypes == null) {
				this.supportedMediaTypes = this.createSupportedMediaTypes();
			}

			if (this.supportedMediaTypes != null) {
				// A fresh list is returned so callers cannot change the decoder's own list; the
				// MediaType elements are shared.
				supportMediaTypesTemp = new ArrayList<MediaType>();
				for (int i = 0; i < this.supportedMediaTypes.size(); i++) {
					supportMediaTypesTemp.add(this.supportedMediaTypes.get(i));
				}
			}
			return supportMediaTypesTemp;
		}
	}

	/**
	 * 设置 Decoder 支持的媒体类型。
	 */
	public Decoder() {
		// Calls an overridable method from the constructor, so subclass fields are not yet
		// initialised when createSupportedMediaTypes runs.
		this.supportedMediaTypes = createSupportedMediaTypes();
	}

	/**
	 * 判断指定媒体类型的数据是否允许当前解码器进行解码。
	 * 
	 * @param mediaType
	 *            -MediaType 媒体类型。
	 * 
	 * @return boolean 如果允许则返回 True，否则返回 False。
	 */
	public boolean isDecoderAllow(MediaType mediaType) {
		{
			// A null type, a null list or an empty list all mean nothing can be decoded.
			if (mediaType == null || this.getSupportedMediaTypes() == null
					|| this.getSupportedMediaTypes().size() <= 0) {
				return false;
			}

			boolean isDecoderAllowTemp = false;
			// Exact equals only, no wildcards, and each call to getSupportedMediaTypes builds a
			// new copy.
			for (int i = 0; i < this.getSupportedMediaTypes().size(); i++) {
				if (mediaType.equals(this.getSupportedMediaTypes().get(i))) {
					isDecoderAllowTemp = true;
				}
			}
			return isDecoderAllowTemp;
		}
	}

	/**
	 * 创建 Decoder 支持的媒体类型。
	 * 
	 * @return List<MediaType> 返回 Decoder 支持的媒体类型集合。
	 */
	protected abstract List<MediaType> createSupportedMediaTypes();

	/**
	 * 把指定 text 反序列化为指定的 Object 类型的值。
	 * 
	 * @param text
	 *            -String 需要反序列化的文本。
	 * @param type
	 *            Class 待转化的类型。
	 * @return Object 返回反序列化生成的 Object。
	 * @throws Exception
	 *             抛出异常。
	 */
	public abstract Object toObject(String text, Class type) throws Exception;

	/**
	 * 把指定 text 反序列化为 Map<String, Object> 类型的值。
	 * 
	 * @param text
	 *            -String 需要反序列化的文本。
	 * @param typeMap
	 *            - Map<String, Class> 一个字段名和其对应字段的类型的 Map 对象。
	 * @return Map<String, Object> 返回反序列化生成的 Object。
	 */
	public abstract Map<String, Object> toMap(String text,
			Map<String, Class> typeMap);

	/**
	 * 把指定 text 反序列化为 List 类型的值。
	 * 
	 * @param text
	 *            -String 需要反序列化的文本。
	 * @param clazz
	 *            - Class 集合元素类型。
	 * @return List 返回反序列化生成的 List。
	 * @throws Exception
	 *             抛出异常。
	 */
	public abstract List toList(String text, Class clazz) throws Exception;

	/**
	 * 把指定 text 反序列化为 Set 类型的值。
	 * 
	 * @param text
	 *            -String 需要反序列化的文本。
	 * @param clazz
	 *            - Class 集合元素类型。
	 * @return Set 返回反序列化生成的 Set。
	 * @throws Exception
	 *             抛出异常。
	 */
	public abstract Set toSet(String text, Class clazz) throws Exception;
}
