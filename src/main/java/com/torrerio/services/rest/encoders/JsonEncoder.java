/*
 * Encodes Java objects as JSON along two paths. toRepresentation serves Restlet and builds a
 * JsonRepresentation for JSON arrays and objects, or a UTF-8 StringRepresentation for strings and
 * for sources that JsonConverter.isEncapsulation accepts. writeTo serves as a JAX-RS
 * MessageBodyWriter for application/json. Both paths first pass the source through the instance's
 * JsonConverter via toFormatedObject, and both produce nothing when the source or its formatted
 * form is null. writeTo serializes with toFormatedString, which does not indent unless a subclass
 * overrides isindent.
 */
package com.torrerio.services.rest.encoders;

import com.torrerio.services.rest.util.JsonConverter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

@Provider
@Produces("application/json")
public class JsonEncoder extends Encoder implements MessageBodyWriter
{
	private JsonConverter converter = new JsonConverter();

	@Override
	protected List<MediaType> createSupportedMediaTypes()
	{
		List<MediaType> mediaTypeTemp = new ArrayList<MediaType>();
		mediaTypeTemp.add(MediaType.APPLICATION_JSON);
		return mediaTypeTemp;
	}

	@Override
	public Representation toRepresentation(MediaType mediaType, Object source)
	{
		Representation representation = null;

		// A disallowed media type also yields null.
		if (source != null && this.isEncodeAllow(mediaType))
		{
			// 返回对应格式化后的Object
			Object formatedObject = this.toFormatedObject(source);

			if (formatedObject != null)
			{
				// 判断输出结果类型，生成对应的Representation
				Object result = null;

				if (formatedObject instanceof JSONArray)
				{
					JSONArray jsonArray = (JSONArray) formatedObject;
					representation = new JsonRepresentation(jsonArray);
				}
				// Object类型
				else if (formatedObject instanceof JSONObject)
				{
					JSONObject jsonObject = (JSONObject) formatedObject;
					representation = new JsonRepresentation(jsonObject);
				}
				// 原生的基础类型
				else if (formatedObject.getClass().isPrimitive() || formatedObject instanceof String)
				{
					result = formatedObject.toString();
					StringRepresentation stringRepresentation = new StringRepresentation((String) result);
					stringRepresentation.setCharacterSet(CharacterSet.UTF_8);
					representation = stringRepresentation;
				}
				// 封装类型的源对象直接转换为String
				else if (JsonConverter.isEncapsulation(source.getClass()))
				{
					result = source.toString();
					StringRepresentation stringRepresentation = new StringRepresentation((String) result);
					stringRepresentation.setCharacterSet(CharacterSet.UTF_8);
					representation = stringRepresentation;
				}
				if (representation != null)
				{
					// The caller's media type is applied as given, including any parameters it
					// carries.
					representation.setMediaType(mediaType);
				}
			}
		}
		return representation;
	}

	protected Object toFormatedObject(Object source)
	{
		Object formatedObject = null;

		if (this.converter != null)
		{
			Object convertResult = this.converter.toFormatedObject(source);
			if (convertResult != null)
			{
				formatedObject = convertResult;
			}
		}

		return formatedObject;
	}

	@Override
	public void writeTo(Object source, Class type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType,
			MultivaluedMap httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		if (source == null) {
			return;
		}
		Object formatedObject = this.toFormatedObject(source);
		if (formatedObject == null) {
			return;
		}
		// Replaces any existing Content-Type with type/subtype plus charset=UTF-8, and drops any
		// other parameters of the negotiated type.
		httpHeaders.putSingle("Content-Type", mediaType.getType() + "/" + mediaType.getSubtype() + ";charset=UTF-8");
		String strValue = this.toFormatedString(formatedObject);
		Writer writer = new BufferedWriter(new OutputStreamWriter(entityStream, "utf-8"));
		if (strValue != null) {
			writer.write(strValue, 0, strValue.length());
		}
		// Closing the writer flushes its buffer and also closes the container's entityStream.
		writer.close();
	}

	@Override
	public long getSize(Object source, Class clazz, Type type, Annotation[] annos, javax.ws.rs.core.MediaType mediaType)
	{
		// Returning -1 tells JAX-RS that the length is unknown in advance.
		return -1;
	}

	@Override
	public boolean isWriteable(Class aClass, Type type, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType)
	{
		// Type and subtype only, so application/json with a charset parameter is accepted too.
		if (mediaType != null && javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE.equals(
				new javax.ws.rs.core.MediaType(mediaType.getType(), mediaType.getSubtype())))
		{
			return true;
		}
		return false;
	}


	protected String toFormatedString(Object value)
	{
		String strValue;
		if (isindent())
		{
			try {
				if (value instanceof JSONObject) {
					// toString(2) indents each nesting level by two spaces.
					strValue = ((JSONObject) value).toString(2);
				} else if (value instanceof JSONArray) {
					strValue = ((JSONArray) value).toString(2);
				}else {
					strValue = value.toString();
				}

			} catch (JSONException e) {
				// WebApplicationException built from a cause alone gives a 500 server error
				// response.
				throw new WebApplicationException(e);
			}
		} else
		{
			strValue = value.toString();
		}
		return strValue;
	}

	/**
	 * Subclasses can return true here to have toFormatedString pretty-print JSONObject and
	 * JSONArray values.
	 */
	protected boolean isindent()
	{
		return false;
	}
}
