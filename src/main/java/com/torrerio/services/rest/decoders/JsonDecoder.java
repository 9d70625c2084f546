/*
 * Decodes JSON text into Java values for two kinds of callers. The Decoder methods (toObject,
 * toArray, toMap, toList, toSet) check their arguments and then delegate to one per-instance
 * JsonConverter. readFrom instead serves as a JAX-RS MessageBodyReader for application/json
 * request bodies. Resolvers and type restrictions added through addResolvers and addTypeRestrict
 * go into that per-instance converter, so they apply to the Decoder methods but not to readFrom,
 * which builds its own converter for each call. Null text is handled differently by method:
 * toObject, toArray and toMap return null, while toList and toSet throw IllegalArgumentException.
 */
package com.torrerio.services.rest.decoders;

import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.rest.util.JsonDecoderResolver;
import com.torrerio.services.util.ResourceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.restlet.data.MediaType;
import org.restlet.data.Status;

@Provider
@Consumes("application/json")
public class JsonDecoder extends Decoder implements MessageBodyReader<Object>
{
	private JsonConverter converter;

	/**
	 * Every IllegalArgumentException text and the bad-request message below are looked up by key
	 * through this manager.
	 */
	private ResourceManager resourceManager = new ResourceManager("resource/CommonsUtilsRest");

	public JsonDecoder()
	{
		// This converter is shared by all Decoder-method calls on the instance, and it accumulates
		// whatever resolvers and type restrictions are registered later.
		this.converter = new JsonConverter();
	}

	/**
	 * 重写 toObject 方法实现将 Json 转换成 Object（只支持对象转换）
	 */
	@Override
	public Object toObject(String text, Class targetClass) throws JSONException
	{
		if (text == null)
		{
			return null;
		}
		// Null text is checked first, so toObject(null, null) returns null instead of throwing.
		if (targetClass == null)
		{
			throw new IllegalArgumentException(
					this.resourceManager.getMessage("JsonDecoder.toObject.argument.targetClass.null"));
		}
		return this.converter.toObject(text, targetClass);
	}

	/**
	 * 将 Json 数组转换成 Json Type（只支持数组转换）
	 */
	public Object toArray(JSONArray json, Class componentType) throws JSONException
	{
		// The checks run in the opposite order to toObject, so a null componentType throws even
		// when json is null.
		if (componentType == null)
		{
			throw new IllegalArgumentException(
					this.resourceManager.getMessage("JsonDecoder.argument.arrayElementType.null"));
		}
		if (json == null)
		{
			return null;
		}
		return this.converter.toArray(json, componentType);
	}

	/**
	 * 将 String 转换成 Json Type（只支持数组转换）
	 */
	public Object toArray(String text, Class componentType) throws JSONException
	{
		if (text == null)
		{
			return null;
		}
		JSONArray json = null;
		// Text that is not a JSON array makes the JSONArray constructor throw JSONException, which
		// propagates to the caller.
		json = new JSONArray(text);
		return this.toArray(json, componentType);
	}

	/**
	 * The Decoder constructor calls this before this class's field initializers run, so it must
	 * not use converter or resourceManager.
	 */
	@Override
	protected List<MediaType> createSupportedMediaTypes()
	{
		List<MediaType> mediaTypeTemp = new ArrayList<MediaType>();
		mediaTypeTemp.add(MediaType.APPLICATION_JSON);
		mediaTypeTemp.add(new MediaType("application/jsonp"));
		return mediaTypeTemp;
	}

	@Override
	public Map<String, Object> toMap(String text, Map<String, Class> typeMap)
	{
		if (text == null)
		{
			return null;
		}
		if (typeMap == null)
		{
			throw new IllegalArgumentException(
					this.resourceManager.getMessage("JsonDecoder.argument.nameClassMapping.null"));
		}
		return this.converter.toMap(text, typeMap);
	}

	@Override
	public List toList(String text, Class clazz) throws JSONException
	{
		// Unlike toObject and toMap, null text is rejected here rather than mapped to null.
		if (text == null)
		{
			throw new IllegalArgumentException(this.resourceManager.getMessage("JsonDecoder.argument.text.null"));
		}
		if (clazz == null)
		{
			throw new IllegalArgumentException(
					this.resourceManager.getMessage("JsonDecoder.argument.elementClass.null"));
		}
		return this.converter.toList(text, clazz);
	}

	@Override
	public Set toSet(String text, Class clazz) throws JSONException
	{
		if (text == null)
		{
			throw new IllegalArgumentException(this.resourceManager.getMessage("JsonDecoder.argument.text.null"));
		}
		if (clazz == null)
		{
			throw new IllegalArgumentException(
					this.resourceManager.getMessage("JsonDecoder.argument.elementClass.null"));
		}
		return this.converter.toSet(text, clazz);
	}

	public void addResolvers(List<JsonDecoderResolver> decoderResolvers)
	{
		// A null list is ignored; otherwise each resolver is appended to the shared converter in
		// list order.
		if (decoderResolvers == null)
		{
			return;
		}
		for (JsonDecoderResolver resolver : decoderResolvers)
		{
			this.converter.addDecoderResolver(resolver);
		}
	}

	public void addTypeRestrict(Class clazz, String fieldName, JsonConverter.FieldInfo fieldInfo)
	{
		this.converter.addTypeRestrict(clazz, fieldName, fieldInfo);
	}

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType) {
		// Accepts every Java type; the @Consumes annotation is what limits this reader to JSON
		// request bodies.
		return true;
	}

	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
		// The body is always decoded as UTF-8, whatever charset the request declares. readLine
		// strips line terminators, so the lines are joined with no separator between them.
		BufferedReader br = new BufferedReader(new InputStreamReader(entityStream,"utf-8"));
		StringBuffer buffer = new StringBuffer();
		String line = "";
		while ((line = br.readLine()) != null){
			buffer.append(line);
		}
		// This is a new converter, so resolvers and type restrictions registered on this instance
		// are not applied to request bodies.
		JsonConverter converter = new JsonConverter();
		String content = buffer.toString();
		try {
			return converter.to(content, type);
		} catch (JSONException e) {
			// Malformed JSON becomes an HttpException with 400 Bad Request, while an IOException
			// from reading the stream propagates unchanged.
			throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, resourceManager.getMessage("requestEntity.notValid") );
		}
	}
}
