package com.torrerio.services.rest.encoders;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/**
 * 编码抽象类，主要用于支持编码解析。
 */
public abstract class Encoder {
	private List<MediaType> supportedMediaTypes = null;

	/**
	 * 获取 Encoder 支持的媒体类型，如果不存在则返回 null。
	 * 
	 * @return List<MediaType> 支持的媒体类型集合。
	 */
	public List<MediaType> getSupportedMediaTypes() {

		{
			List<MediaType> supportMediaTypeTemp = null;
			if (this.supportedMediaTypes == null) {
				this.supportedMediaTypes = this.createSupportedMediaTypes();
			}

			// The copy keeps callers from changing the cached list.
			if (this.supportedMediaTypes != null) {
				supportMediaTypeTemp = new ArrayList<MediaType>();
				for (int i = 0; i < this.supportedMediaTypes.size(); i++) {
					supportMediaTypeTemp.add(this.supportedMediaTypes.get(i));
				}
			}
			return supportMediaTypeTemp;
		}
	}

	/**
	 * 默认构造函数。
	 */
	public Encoder() {
		// This runs before subclass field initializers, so implementations must not depend on
		// subclass instance fields.
		this.supportedMediaTypes = createSupportedMediaTypes();
	}

	/**
	 * 判断指定媒体类型的数据是否允许当前编码器进行编码。
	 * 
	 * @param mediaType
	 *            媒体类型。
	 * 
	 * @return boolean 如果允许则返回 True，否则返回 False。
	 */
	public boolean isEncodeAllow(MediaType mediaType) {
		{
			boolean flag = false;
			List<MediaType> encoderSupportedMediaTypes = this
					.getSupportedMediaTypes();

			if (mediaType == null || encoderSupportedMediaTypes == null
					|| encoderSupportedMediaTypes.size() <= 0) {
				return flag;
			}
			MediaType encoderSupportedMediaType = null;
			for (int i = 0; i < encoderSupportedMediaTypes.size(); i++) {
				encoderSupportedMediaType = encoderSupportedMediaTypes.get(i);
				if (matchesWildcard(encoderSupportedMediaType, mediaType)
						|| matchesExactly(encoderSupportedMediaType,
								mediaType)) {
					flag = true;
					return flag;
				}
			}
			return flag;
		}
	}

	/**
	 * 创建 Encoder 支持的媒体类型，子类实现。
	 * 
	 * @return List<MediaType> 支持的媒体类型集合。
	 */
	protected abstract List<MediaType> createSupportedMediaTypes();

	/**
	 * 返回将指定 Java 对象编码为指定类型的 Representation。
	 * 
	 * @param mediaType
	 *            编码目标类型。
	 * @param source
	 *            带解析的 Java 对象。
	 * @return Representation 编码结果。
	 */
	public abstract Representation toRepresentation(MediaType mediaType,
			Object source);

	/**
	 * Parameters such as charset are ignored. Only the main type and subtype are compared, with
	 * case-sensitive equals.
	 */
	private boolean matchesExactly(MediaType candidate, MediaType mediaType) {
		if (!candidate.getMainType().equals(mediaType.getMainType())
				|| !candidate.getSubType().equals(mediaType.getSubType())) {
			return false;
		}
		return true;
	}

	private boolean matchesWildcard(MediaType candidate, MediaType mediaType) {
		boolean match = false;

		match = matchesExactly(candidate, MediaType.ALL) || mediaType == null
				|| matchesExactly(candidate, mediaType);

		if (!match && candidate.getMainType().equals(mediaType.getMainType())) {
			if (candidate.getSubType().equals(mediaType.getSubType())) {
				match = true;
			} else if (candidate.getSubType().equals("*")) {
				match = true;
			} else if (candidate.getSubType().startsWith("*+")) {
				if (mediaType.getSubType().endsWith(
						candidate.getSubType().substring(2))) {
					match = true;
				}
			}
		}
		return match;
	}
}
