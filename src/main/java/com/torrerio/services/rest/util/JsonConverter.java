/*
 * Converts between Java objects and org.json values in both directions through one shared set of
 * encoder and decoder resolvers. Encoding enters at toFormatedObject or the static toJson. A
 * matching encoder resolver wins; otherwise toJsonValue handles maps, arrays, iterators, iterables
 * and wrapper values, and beanToJsonObject walks public fields and read/write properties, with
 * putJsonValue recursing back into toFormatedObject for nested values. Decoding enters at to,
 * toObject, toList, toSet or toMap: simple types go to getEncapsulation, a matching decoder
 * resolver comes next, arrays go to toArray, and other classes are built by commonObjectDecoder,
 * which sets public fields or setters key by key. The resolver lists are static and shared by
 * every instance, while element types for List, Set and Map fields live per instance and must be
 * registered with addTypeRestrict before decoding.
 */
package com.torrerio.services.rest.util;

import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.cal10n.LocLogger;

/**
 * 封装了 JSON 与 JAVA 对象相互转换的方法。 JAVA 中使用 JavaBean 封装数据，因此 JsonConverter
 * 与之对应，目的是将 JavaBean 中的数据转换成 JSON 格式或将 JSON 结构转换成 JavaBean 对象。
 * JsonConverter 通过反射来获取对象中数据， JsonConverter 会将 JavaBean 属性值（变量名称）作为 Json
 * 结构元素名称。如果不为某个属性提供访问方法（get、set），则属性需要显式的声明为 public 类型。
 * <p>
 * JsonConverter 中封装了 Json 的编码和解码（解析）方法。大多数通过内部维护的 JsonEncoderResolver、JsonDecoderResolver
 * 列表来实现，通过添加符合接口要求的 Resolver ， 可以实现对指定类型参数自定义 Json 格式的编码。
 * </p>
 */
public class JsonConverter {
    /**
     * Shared by every instance, including the one behind toJson. It is searched in insertion order
     * and the first resolver whose canEncoder accepts the class is used, so a resolver added later
     * never overrides one already present that accepts the same class.
     */
    private static List<JsonEncoderResolver> encoderResolvers = new ArrayList<JsonEncoderResolver>();
    /**
     * Follows the same first-match rule through canDecoder; toObject consults it before any
     * built-in decoding except the simple types handled by getEncapsulation.
     */
    private static List<JsonDecoderResolver> decoderResolvers = new ArrayList<JsonDecoderResolver>();
    /**
     * Maps a bean class to its field names and the element types registered for them. Lookups in
     * getFieldInfo match the exact class, so a restriction registered for a superclass is not
     * found when decoding a subclass. Unlike the resolver lists, it belongs to one instance.
     */
    private Map<Class, Map<String, FieldInfo>> typeRestricts = new ConcurrentHashMap<Class, Map<String, FieldInfo>>();
    /**
     * Supplies the localized log messages looked up by key in this class; it must be initialized
     * before logger, which takes it as an argument, and the textual order of these static
     * initializers ensures that.
     */
    private static ResourceManager resourceManager = new ResourceManager("com.torrerio.services.commons");
    private static LocLogger logger = LogUtil.getLocLogger(JsonConverter.class, resourceManager);
    /**
     * Message key for null-argument errors, formatted with the argument name through the
     * commontypes resource rather than through resourceManager.
     */
    private static final String NULL_ARG_MESSAGE_KEY = "CommonUtil.checkArgument.null";
    /**
     * Property that getJsonObjectByName compares against the requested name when picking an
     * element out of a JSON array.
     */
    public static final String elementSignFieldName = "name";
    /**
     * Literal text treated as a null value by getEncapsulation and decodeMap.
     */
    private static final String NULL_STRING = "null";

    /**
     * Backs the static toJson method; it is assigned in the static block only after the resolvers
     * are loaded, so its first use already sees them.
     */
    private static JsonConverter instance;

    static {
        // 加载范型 Resolver
        new LoadResolversHelper().loadResolvers(encoderResolvers, decoderResolvers);
        // Created after the loader has filled the shared lists; the block relies on the list,
        // logger and resource fields above being initialized first, which holds only while it
        // stays below them in the source, since static initializers run in textual order.
        instance = new JsonConverter();
    }

    /**
     * 根据 resolver 集合返回 Json 字符串或 JSONObject
     */
    public Object toFormatedObject(Object object) {
        // The result is JSONObject.NULL for null, the resolver's value when an encoder accepts the
        // class, and otherwise toJsonValue's JSONObject, JSONArray or plain value; for example, a
        // String comes back unchanged and a List of two Integers becomes a JSONArray of two
        // numbers.
        Object result = null;
        if (object == null) {
            result = JSONObject.NULL;
        } else {
            // 通过对应自定义编码 resolver 获取 Json 字符串
            result = encodeByResolver(object);
            // A resolver that returns null is treated the same as no resolver, so the built-in
            // encoding runs instead.
            if (result == null) {
                result = toJsonValue(object);
            }
        }
        return result;
    }

    /**
     * Appends to the static list, so the resolver takes effect for every instance and for toJson,
     * and it is consulted only after the resolvers already present.
     */
    public void addEncoderResolver(JsonEncoderResolver resolver) {
        if (resolver == null) {
            //针对空参数的异常提示
            String message = ResourceManager.getCommontypesResource().getMessage(NULL_ARG_MESSAGE_KEY, "resolver");
            throw new IllegalArgumentException(message);
        }
        encoderResolvers.add(resolver);
    }

    /**
     * Appends to the static decoder list under the same rules as addEncoderResolver.
     */
    public void addDecoderResolver(JsonDecoderResolver resolver) {
        if (resolver == null) {
            //针对空参数的异常提示
            String message = ResourceManager.getCommontypesResource().getMessage(NULL_ARG_MESSAGE_KEY, "resolver");
            throw new IllegalArgumentException(message);
        }
        decoderResolvers.add(resolver);
    }

    /**
     * 将 JSON 字符串转换成指定的 Java 对象
     *
     * @param jsonStr     : json 字符串
     * @param targetClass :需要转换成的目标类型
     * @return java : 对象
     * @throws JSONException
     */
    public <T> T to(String jsonStr, Class<T> targetClass) throws JSONException {
        // The cast is unchecked, so a value of another type, for example one returned by a decoder
        // resolver, fails only when the caller assigns it.
        return (T) toObject(jsonStr, targetClass);
    }

    public Object toObject(String jsonStr, Class targetClass) throws JSONException {
        // Decodes without a reference object, so no existing object is updated;
        // commonObjectDecoder starts from the no-argument constructor.
        return toObject(jsonStr, targetClass, null);
    }

    /**
     * 将 JSON 形式的字符串解码并转换成指定对象类型的 List 对象集合。解码时，会根据 elementClass 类型，使用 JavaBean 的
     * get,set 方法构建子元素对象。
     *
     * @param jsonStr
     * @param elementClass
     * @return
     * @throws JSONException
     */
    public List toList(String jsonStr, Class elementClass) throws JSONException {
        // Each array element is turned back into text and decoded on its own. For example,
        // "[1,null,3]" with Integer.class gives 1, null and 3, and a string element "abc" arrives
        // without its quotes, which is the form the String case of getEncapsulation expects.
        List list = new ArrayList();
        if (jsonStr == null) {
            throw new IllegalArgumentException(ResourceManager.getCommontypesResource().getMessage(NULL_ARG_MESSAGE_KEY, "jsonStr"));
        }
        if (elementClass== null) {
            throw new IllegalArgumentException(ResourceManager.getCommontypesResource().getMessage(NULL_ARG_MESSAGE_KEY, "elementClass"));
        }
        // Text that is not a JSON array makes the JSONArray constructor throw JSONException, which
        // propagates to the caller.
        JSONArray array = new JSONArray(jsonStr);
        for (int i = 0; i < array.length(); i++) {
            // A JSON null keeps its position as a null element instead of being decoded from the
            // text null.
            if (JSONObject.NULL.equals(array.get(i))) {
                list.add(null);
            } else {
                list.add(this.toObject(array.get(i).toString(), elementClass));
            }
        }
        return list;
    }

    /**
     * 将 JSON 形式的字符串解码并转换成指定对象类型的 Set 对象集合。解码时，会根据 elementClass 类型，使用 JavaBean 的
     * get,set 方法构建子元素对象。
     *
     * @param jsonStr
     * @param elementClass
     * @return
     * @throws JSONException
     * @throws IllegalArgumentException
     */
    public Set toSet(String jsonStr, Class elementClass) throws IllegalArgumentException, JSONException {
        // Elements keep the JSON order and need not be Comparable; a JSON null stays a null
        // element, and duplicates by equals collapse into one.
        Set set = new LinkedHashSet();
        if (jsonStr == null) {
            throw new IllegalArgumentException(ResourceManager.getCommontypesResource().getMessage(NULL_ARG_MESSAGE_KEY, "jsonStr"));
        }
        if (elementClass == null) {
            throw new IllegalArgumentException(ResourceManager.getCommontypesResource().getMessage(NULL_ARG_MESSAGE_KEY, "elementClass"));
        }
        // Elements are decoded exactly as in toList, one at a time through toObject.
        JSONArray array = new JSONArray(jsonStr);
        for (int i = 0; i < array.length(); i++) {
            if (JSONObject.NULL.equals(array.get(i))) {
                set.add(null);
            } else {
                set.add(toObject(array.get(i).toString(), elementClass));
            }
        }
        return set;
    }

    /**
     * 用于 Map 集合解码转换。
     *
     * @param jsonStr         :json 字符串
     * @param responseClasses ：Map 容器的键名称和对应的要转换的类型。
     * @return : 对象的哈希集合。
     */
    public Map<String, Object> toMap(String jsonStr, Map<String, Class> responseClasses) {
        // Only keys named in responseClasses are decoded. A key missing from the JSON is left out
        // of the result, a key with a null class is skipped, and a JSON null value becomes a null
        // entry; for example, {"a":1,"b":2} with only a mapped to Integer.class yields {a=1}.
        Map<String, Object> objMap = new HashMap<String, Object>();
        try {
            // Parsing happens before the responseClasses check, so malformed text is caught below
            // and still yields an empty map.
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (responseClasses == null || responseClasses.size() <= 0) {
                return objMap;
            }
            Iterator<Entry<String, Class>> it = responseClasses.entrySet().iterator();
            if (it == null || !it.hasNext()) {
                return objMap;
            }
            while (it.hasNext()) {
                Entry<String, Class> entry = it.next();
                String key = entry.getKey();
                Class type = entry.getValue();
                if (type == null) {
                    continue;
                }
                if (jsonObj.has(key)) {
                    Object keyValue = jsonObj.get(key);
                    if (JSONObject.NULL.equals(keyValue)) {
                        objMap.put(key, null);
                        continue;
                    }
                    objMap.put(key, toObject(keyValue.toString(), type));
                }
            }
        } catch (Exception e) {
            // Any failure, including a decoding error in one entry, is logged and ends the loop;
            // entries decoded before it are returned and later ones are missing.
            logger.warn(e.getMessage(), e.getCause());
        }
        return objMap;
    }

    /**
     * 通过找到与之匹配的解码器将字符串进行转换
     *
     * @param jsonStr
     * @param targetClass
     * @return
     * @throws JSONException
     */
    private Object decodeByResolver(String jsonStr, Class targetClass) throws JSONException {
        // Returns null both when no resolver accepts the class and when the resolver itself
        // returns null; toObject reads null as the cue to fall back to commonObjectDecoder.
        Object object = null;
        JsonDecoderResolver resolver = findDecoderResolver(targetClass);
        if (resolver == null) {
            return object;
        }
        object = resolver.toObject(jsonStr, targetClass);
        return object;
    }

    /**
     * @param jsonArray
     * @param componentType
     * @return
     * @throws JSONException
     */
    public Object toArray(JSONArray jsonArray, Class componentType) throws JSONException {
        // Returns null when either argument is null and a zero-length array for an empty JSON
        // array, so callers can tell a missing array from an empty one.
        Object object = null;
        try {
            if (jsonArray != null && componentType != null) {
                if (jsonArray.length() > 0) {
                    object = Array.newInstance(componentType, jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A JSON null leaves the slot at the array default: 0, false, the null
                        // char, or null for reference types.
                        if (JSONObject.NULL.equals(jsonArray.get(i))) {
                            continue;
                        }
                        if (componentType.equals(Integer.TYPE)) {
                            // The typed getters throw JSONException when an element cannot be read
                            // as that type; the handler below logs it and rethrows it.
                            Array.setInt(object, i, jsonArray.getInt(i));
                        } else if (componentType.equals(Short.TYPE)) {
                            // The cast keeps only the low 16 bits, so 70000 is stored as 4464.
                            Array.setShort(object, i, (short) jsonArray.getInt(i));
                        } else if (componentType.equals(Byte.TYPE)) {
                            // The cast keeps only the low 8 bits, so 300 is stored as 44.
                            Array.setByte(object, i, (byte) jsonArray.getInt(i));
                        } else if (componentType.equals(Character.TYPE)) {
                            // Only the first character after trimming is stored, so " xy" gives
                            // 'x'; an empty string leaves the default.
                            String temp = jsonArray.getString(i);
                            if (temp != null && !temp.equals("")) {
                                // TODO 未考虑其他特殊字符
                                Array.setChar(object, i, temp.trim().charAt(0));
                            }
                        } else if (componentType.equals(Boolean.TYPE)) {
                            Array.setBoolean(object, i, jsonArray.getBoolean(i));
                        } else if (componentType.equals(Long.TYPE)) {
                            Array.setLong(object, i, jsonArray.getLong(i));
                        } else if (componentType.equals(Float.TYPE)) {
                            Array.setFloat(object, i, (float) jsonArray.getDouble(i));
                        } else if (componentType.equals(Double.TYPE)) {
                            Array.setDouble(object, i, jsonArray.getDouble(i));
                        } else if (componentType.equals(String.class)) {
                            String value = "";
                            if (jsonArray.isNull(i)) {
                                value = null;
                            } else {
                                value = jsonArray.getString(i);
                            }
                            Array.set(object, i, value);
                        } else if (componentType.isEnum()) { // 枚举类类型支持
                            // Constants are matched by exact name; an unknown name makes valueOf
                            // throw IllegalArgumentException, which the JSONException handler
                            // below does not catch.
                            Array.set(object, i, Enum.valueOf(componentType, jsonArray.getString(i)));
                        } else {
                            String elementString = jsonArray.get(i).toString();
                            // Other component types, nested arrays and beans included, go back
                            // through toObject with the element's JSON text, so a two-dimensional
                            // int array recurses into toArray once per row.
                            Array.set(object, i, this.toObject(elementString, componentType));
                        }
                    }
                } else {
                    object = Array.newInstance(componentType, 0);
                }
            }
        } catch (JSONException e) {
            // The error is logged and rethrown, so callers still receive the JSONException.
            logger.warn(e.getMessage(), e.getCause());
            throw e;
        }
        return object;
    }

    /**
     * 将 java 任意对象（目前只支持 JavaBean 类型，除去组合形式）为 JSONObject.
     *
     * @param object
     * @return
     */
    private JSONObject beanToJsonObject(Object object) {
        // Public fields are written first and read/write properties after them; when a property
        // shares a name with a public field, the later put replaces the field's value.
        JSONObject jsonObject = new JSONObject();
        // 通过反射获取类的公共字段
        Field[] pubFields = object.getClass().getFields();
        for (int i = 0; i < pubFields.length; i++) {
            Field pubField = pubFields[i];
            String fieldName = pubField.getName();
            try {
                Object objFieldValue = pubField.get(object);
                // Null field values are written as JSON null, except for the MethodResult class,
                // whose null members are left out.
                if (objFieldValue != null || (!isMethodResult(object))) {
                    putJsonValue(jsonObject, fieldName, objFieldValue);
                }
            } catch (IllegalAccessException e) {
                logger.warn(resourceManager.getMessage("JsonConverter.bean.IllegalAccessException", e.getMessage()), e.getCause());
            }
        }
        try {
            // Introspection includes inherited properties, so a superclass's getter and setter
            // pair is written too.
            PropertyDescriptor[] propertyDescriptors =
                    Introspector.getBeanInfo(object.getClass()).getPropertyDescriptors();
            for (int i = 0; i < propertyDescriptors.length; i++) {
                PropertyDescriptor objPropertyDescriptor = propertyDescriptors[i];
                String fieldname = objPropertyDescriptor.getName();
                if ("com.torrerio.services.components.commontypes.Geometry".equals(
                        object.getClass().getCanonicalName()) && fieldname.equals("bounds")) {
                    // 跳过 Geometry 的 bounds 属性
                    continue;
                }
                Method objGetMethod = objPropertyDescriptor.getReadMethod();
                Method objSetMethod = objPropertyDescriptor.getWriteMethod();
                // Properties without a setter are left out, as is the class property from
                // getClass, so only properties that findJsonField could set again on decoding are
                // written.
                if ("class".equals(fieldname) || objGetMethod == null || objSetMethod == null) {
                    continue;
                }
                Object objPro = null;
                try {
                    objPro = objGetMethod.invoke(object, (Object[]) null);
                } catch (Exception e) {
                    // A failing getter leaves out only its own property.
                    logger.warn(resourceManager
                            .getMessage("JsonConverter.bean.SerializeException", e.getMessage()), e.getCause());
                    continue;
                }
                // A null property follows the same MethodResult rule as a null public field.
                if (objPro == null) {
                    if (isMethodResult(object)) {
                        continue;
                    }
                    putJsonValue(jsonObject, fieldname, null);
                    continue;
                }
                // A property value equal to the bean itself is skipped, so a getter returning this
                // does not recurse without end; the check is bypassed when the bean's own class is
                // primitive or one of the simple types.
                if (object.getClass().isPrimitive() || isEncapsulation(object.getClass())) {
                    putJsonValue(jsonObject, fieldname, objPro);
                } else if (!objPro.equals(object)) {
                    putJsonValue(jsonObject, fieldname, objPro);
                }
            }
        } catch (Exception e) {
            // A failure outside the getters, such as in introspection, stops the loop, so the
            // properties after it are missing from the returned object.
            logger.warn(resourceManager
                    .getMessage("JsonConverter.bean.SerializeException", e.getMessage()), e.getCause());
        }
        return jsonObject;
    }

    /**
     * 将字符串转换成对应的封装类型
     *
     * @param jsonStr
     * @param targetClass
     * @return
     */
    public static Object getEncapsulation(String jsonStr, Class targetClass) {
        // Parses with the wrapper valueOf methods, so "12" for Integer.TYPE gives 12, "TRUE" for
        // Boolean gives true and any other text gives false, while a malformed number throws
        // NumberFormatException. The result is null for null, for the text null, for an all-blank
        // character string and for a class outside the types accepted by isEncapsulation.
        Object obj = null;
        // 特殊情况，以 ‘null’ 字符串赋值给其他类型，采用空指针赋值
        if (jsonStr == null || jsonStr.equals(NULL_STRING)) {
            return null;
        }
        if (targetClass.equals(Integer.class) || targetClass.equals(Integer.TYPE)) {
            obj = Integer.valueOf(jsonStr);
        } else if (targetClass.equals(Boolean.class) || targetClass.equals(Boolean.TYPE)) {
            obj = Boolean.valueOf(jsonStr);
        } else if (targetClass.equals(Short.class) || targetClass.equals(Short.TYPE)) {
            obj = Short.valueOf(jsonStr);
        } else if (targetClass.equals(Byte.class) || targetClass.equals(Byte.TYPE)) {
            obj = Byte.valueOf(jsonStr);
        } else if (targetClass.equals(Long.class) || targetClass.equals(Long.TYPE)) {
            obj = Long.valueOf(jsonStr);
        } else if (targetClass.equals(Float.class) || targetClass.equals(Float.TYPE)) {
            obj = Float.valueOf(jsonStr);
        } else if (targetClass.equals(Double.class) || targetClass.equals(Double.TYPE)) {
            obj = Double.valueOf(jsonStr);
        } else if (targetClass.equals(Character.class) || targetClass.equals(Character.TYPE)) {
            String temp = jsonStr.trim();
            if (!temp.equals("")) {
                // TODO 未考虑其他特殊字符
                obj = temp.charAt(0);
            }
        } else if (targetClass.equals(String.class)) {
            // Strings are returned as given, untrimmed and with any quotes kept, so
            // toObject("\"a\"", String.class) yields the three characters "a" in quotes.
            obj = jsonStr;
        } else if (targetClass.equals(BigDecimal.class)) {
            // BigDecimal keeps the decimal text exactly, so "0.10" keeps its scale of 2.
            obj = new BigDecimal(jsonStr);
        }
        return obj;
    }

    /**
     * True for the eight primitive types, their wrappers, String and BigDecimal; toObject uses it
     * to route these to getEncapsulation before any decoder resolver is looked up.
     */
    public static boolean isEncapsulation(Class targetClass) {
        boolean result = false;
        if (targetClass.equals(Integer.class) || targetClass.equals(Integer.TYPE)) {
            result = true;
        } else if (targetClass.equals(Boolean.class) || targetClass.equals(Boolean.TYPE)) {
            result = true;
        } else if (targetClass.equals(Short.class) || targetClass.equals(Short.TYPE)) {
            result = true;
        } else if (targetClass.equals(Byte.class) || targetClass.equals(Byte.TYPE)) {
            result = true;
        } else if (targetClass.equals(Long.class) || targetClass.equals(Long.TYPE)) {
            result = true;
        } else if (targetClass.equals(Float.class) || targetClass.equals(Float.TYPE)) {
            result = true;
        } else if (targetClass.equals(Double.class) || targetClass.equals(Double.TYPE)) {
            result = true;
        } else if (targetClass.equals(Character.class) || targetClass.equals(Character.TYPE)) {
            result = true;
        } else if (targetClass.equals(String.class)) {
            result = true;
        } else if (targetClass.equals(BigDecimal.class)) {
            result = true;
        }
        return result;
    }

    /**
     * 针对基本数据类型,把基本数据类型封装类型,Map类型,List类型,Set类型,数组类型,迭代类型,Iteratable类
     * 型转换为对应的json类型，自定义的JavaBean类型转化为json字符串 主要用于自定义类型对象转换为json类型.
     *
     * @param object
     * @return
     */
    private Object toJsonValue(Object object) {
        // Maps become a JSONObject named by each key's toString, while arrays, iterators and
        // iterables become a JSONArray; every value or element passes through toFormatedObject, so
        // resolvers and nesting apply at each level.
        Object result = null;
        if (object == null) {
            return null;
        }
        try {
            if (object instanceof java.util.Map) {
                Map map = (Map) object;
                JSONObject jsonObject = new JSONObject();
                Iterator entryIterator = map.entrySet().iterator();
                if (entryIterator != null) {
                    while (entryIterator.hasNext()) {
                        Map.Entry entry = (Entry) entryIterator.next();
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        Object fieldValue = toFormatedObject(value);
                        jsonObject.put(key.toString(), fieldValue);
                    }
                }
                result = jsonObject;
            } else if (object.getClass().isArray()) {
                int len = Array.getLength(object);
                JSONArray jsonArr = new JSONArray();
                for (int i = 0; i < len; i++) {
                    Object eleObj = Array.get(object, i);
                    jsonArr.put(toFormatedObject(eleObj));
                }
                result = jsonArr;
            } else if (object instanceof Iterator) {
                Iterator iterator = (Iterator) object;
                JSONArray jsonArr = new JSONArray();
                while (iterator.hasNext()) {
                    Object eleObj = iterator.next();
                    jsonArr.put(toFormatedObject(eleObj));
                }
                result = jsonArr;
            } else if (object instanceof Iterable) {
                Iterable iterable = (Iterable) object;
                Iterator iterator = iterable.iterator();
                JSONArray jsonArr = new JSONArray();
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        Object eleObj = iterator.next();
                        jsonArr.put(toFormatedObject(eleObj));
                    }
                }
                result = jsonArr;
            } else if (object instanceof Boolean || object instanceof Byte || object instanceof Short
                    || object instanceof Integer || object instanceof Long || object instanceof Float
                    || object instanceof Double || object instanceof String) {
                // Wrapper numbers, Boolean and String are returned unchanged for org.json to
                // write; Character and BigDecimal are not tested here and reach the branch below.
                result = object;
            } else {
                /** 当对象的属性中包含有自己类型的 static final 的属性时，会导致死循环，此处将结果设置为对象的字符串值 */
                /** eg：getWarn 时，返回 ResultType 枚举类型对象，枚举类型在内部用 static final属性表示 */
                if (hasSelfTypedStaticFinalField(object)) {
                    // For a plain enum constant, the enum's own public constants make this check
                    // succeed, so the result is toString rather than name; a constant with a body
                    // is an instance of a subclass, fails the exact type check and reaches the
                    // Enum branch.
                    result = object.toString();
                } else if (object instanceof Enum) {
                    result = ((Enum) object).name();
                } else if (object instanceof Method) {
                    result = ((Method) object).getName();
                } else {
                    // Anything not matched above is walked as a bean.
                    result = beanToJsonObject(object);
                }
            }
        } catch (JSONException e) {
            // A JSONException is logged and the method returns null, which toFormatedObject passes
            // on as the encoded value.
            logger.warn(e.getMessage(), e.getCause());
        }
        return result;
    }

    /**
     * Returns null when no encoder accepts the object's class, which toFormatedObject takes as the
     * signal for built-in encoding.
     */
    private Object encodeByResolver(Object object) {
        Object jsonValue = null;
        JsonEncoderResolver resolver = findEncoderResolver(object);
        if (resolver == null) {
            return jsonValue;
        } else {
            jsonValue = resolver.toFormatedObject(object);
        }
        return jsonValue;
    }

    /**
     * Puts the encoded value under name. Resolvers are reached only through toFormatedObject, so
     * wrapper, Character, array, iterator, iterable, Map and Enum values use the built-in encoding
     * here even when a resolver accepts their class, while their elements and map values do pass
     * through the resolvers.
     */
    private void putJsonValue(JSONObject jsonObject, String name, Object object) {
        try {
            if (object == null) {
                // A null becomes JSONObject.NULL, so the key is still present in the output.
                jsonObject.put(name, JSONObject.NULL);
            } else if (object.getClass().isPrimitive()) {
                jsonObject.put(name, object);
            } else if (object instanceof Boolean || object instanceof Integer || object instanceof Byte
                    || object instanceof Short || object instanceof Long || object instanceof Float
                    && !((Float) object).isNaN() || object instanceof Double && !((Double) object).isNaN()
                    || object instanceof Character || object instanceof String) {
                jsonObject.put(name, object);
            } else if (object instanceof Double && ((Double) object).isNaN() || object instanceof Float
                    && ((Float) object).isNaN()) {
                // org.json rejects NaN as a number, so it is written as the string NaN; the Float
                // and Double tests above exclude NaN so that it lands here.
                jsonObject.put(name, "NaN");
            } else if (object.getClass().isArray()) {
                int length = Array.getLength(object);
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < length; i++) {
                    Object elementObject = Array.get(object, i);
                    jsonArray.put(toFormatedObject(elementObject));
                }
                jsonObject.put(name, jsonArray);
            } else if (object instanceof Iterator) {
                Iterator iterator = (Iterator) object;
                JSONArray jsonArray = new JSONArray();
                while (iterator.hasNext()) {
                    Object elementObject = iterator.next();
                    jsonArray.put(toFormatedObject(elementObject));
                }
                jsonObject.put(name, jsonArray);
            } else if (object instanceof Iterable) {
                Iterable iterable = (Iterable) object;
                Iterator iterator = iterable.iterator();
                JSONArray jsonArray = new JSONArray();
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        Object elementObject = iterator.next();
                        jsonArray.put(toFormatedObject(elementObject));
                    }
                }
                jsonObject.put(name, jsonArray);
            } else if (object instanceof Map) {
                JSONObject mapObj = new JSONObject();
                Map map = (Map) object;
                Iterator entryIterator = map.entrySet().iterator();
                if (entryIterator != null) {
                    while (entryIterator.hasNext()) {
                        Map.Entry entry = (Entry) entryIterator.next();
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        Object fieldValue = toFormatedObject(value);
                        mapObj.put(key.toString(), fieldValue);
                    }
                }
                jsonObject.put(name, mapObj);
            } else if (object instanceof Enum) {
                // A bean property holding an enum is written by name() here, whereas an enum
                // constant encoded through toJsonValue may use toString.
                jsonObject.put(name, ((Enum) object).name());
            } else {
                jsonObject.put(name, toFormatedObject(object));
            }
        } catch (JSONException e) {
            // A failed put is logged and the key is absent from jsonObject.
            logger.warn(e.getMessage(), e.getCause());
        }
    }

    /**
     * Matches only the exact canonical name, so subclasses of MethodResult do not count.
     */
    private boolean isMethodResult(Object object) {
        boolean result = false;
        if ("com.torrerio.services.rest.MethodResult".equals(object.getClass().getCanonicalName())) {
            result = true;
        }
        return result;
    }

    /**
     * Looks at public fields, inherited ones included, and reports true when any of them is
     * static, final and declared with exactly the object's runtime class.
     */
    private boolean hasSelfTypedStaticFinalField(Object object) {
        boolean result = false;
        if (object != null) {
            Field[] pubFields = object.getClass().getFields();
            if (pubFields != null && pubFields.length > 0) {
                for (Field pubField : pubFields) {
                    Class fieldClazz = pubField.getType();
                    int modifiers = pubField.getModifiers();
                    if (object.getClass().equals(fieldClazz) && Modifier.isStatic(modifiers)
                            && Modifier.isFinal(modifiers)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds an instance of targetClass and fills it key by key from a JSON object; keys that
     * match neither a public field nor a setter are ignored. Returns null for empty text and for
     * abstract classes, and interfaces count as abstract because they report that modifier.
     */
    public Object commonObjectDecoder(String jsonStr, Class targetClass, DecoderSetting decoderSetting) throws JSONException {
        Object obj = null;
        if (jsonStr == null) {
            return obj;
        } else if (targetClass == null) {
            throw new IllegalArgumentException(ResourceManager.getCommontypesResource().getMessage(NULL_ARG_MESSAGE_KEY, "targetClass"));
        }
        // 抽象类型不能实例化，直接返回 null
        if (Modifier.isAbstract(targetClass.getModifiers())) {
            return obj;
        }
        if (!jsonStr.equals("")) {
            String jsonStrTemp = jsonStr.trim();
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(jsonStrTemp);
                // With a reference object, a constructor taking an instance of targetClass is
                // called with it first; without a reference, or when that constructor is missing,
                // the no-argument constructor is used.
                Object objReference = decoderSetting == null ? null : decoderSetting.reference;
                if (objReference != null) {
                    try {
                        obj = targetClass.getConstructor(targetClass).newInstance(objReference);
                    } catch (SecurityException | NoSuchMethodException e) {
                        // 没有以引用对象为参数的构造函数时，使用默认构造函数
                        logger.warn(resourceManager.getMessage("JsonConverter.commonObjectDecoder.targetClass.unsopported", targetClass.getName()));
                        // A class without a no-argument constructor makes newInstance throw
                        // InstantiationException, which is logged below and leaves the result
                        // null.
                        obj = targetClass.newInstance();
                    }
                } else {
                    obj = targetClass.newInstance();
                }
                Iterator keyIterator = jsonObj.keys();
                while (keyIterator.hasNext()) {
                    String key = (String) keyIterator.next();
                    JsonField jsonField;
                    try {
                        // Public fields, inherited ones included, take precedence over setters of
                        // the same name; findJsonField is tried only when getField fails.
                        jsonField = new JsonField(targetClass.getField(key), obj);
                    } catch (NoSuchFieldException e) {
                        jsonField = findJsonField(targetClass, key, obj);
                        if (jsonField == null) {
                            continue;
                        }
                    }
                    Class fieldType = jsonField.getType();
                    // A JSON null clears reference-typed fields and leaves primitive fields at
                    // their current value.
                    if (JSONObject.NULL.equals(jsonObj.get(key))) {
                        if (fieldType.equals(String.class) || !fieldType.isPrimitive()) {
                            jsonField.set(obj, null);
                        }
                        continue;
                    }
                    if (fieldType.equals(Integer.TYPE)) {
                        jsonField.setInt(obj, jsonObj.getInt(key));
                    } else if (fieldType.equals(Short.TYPE)) {
                        // Narrowed by cast, so 70000 becomes 4464 in a short field.
                        jsonField.setShort(obj, (short) jsonObj.getInt(key));
                    } else if (fieldType.equals(Byte.TYPE)) {
                        // Narrowed by cast, so 300 becomes 44 in a byte field.
                        jsonField.setByte(obj, (byte) jsonObj.getInt(key));
                    } else if (fieldType.equals(Character.TYPE)) {
                        String temp = jsonObj.getString(key);
                        if (temp != null && !temp.equals("")) {
                            // TODO 未考虑其他特殊字符
                            jsonField.setChar(obj, temp.trim().charAt(0));
                        }
                    } else if (fieldType.equals(Boolean.TYPE)) {
                        jsonField.setBoolean(obj, jsonObj.getBoolean(key));
                    } else if (fieldType.equals(Long.TYPE)) {
                        jsonField.setLong(obj, jsonObj.getLong(key));
                    } else if (fieldType.equals(Float.TYPE)) {
                        jsonField.setFloat(obj, (float) jsonObj.getDouble(key));
                    } else if (fieldType.equals(Double.TYPE)) {
                        jsonField.setDouble(obj, jsonObj.getDouble(key));
                    } else if (fieldType.equals(String.class)) {
                        jsonField.set(obj, jsonObj.getString(key));
                    } else if (Enum.class.isAssignableFrom(fieldType)) {
                        // 枚举类类型支持
                        jsonField.set(obj, Enum.valueOf(fieldType, jsonObj.get(key).toString()));
                    } else if (fieldType.isArray()) {
                        // 数组类型字段的值需为 json 数组
                        Class componentType = fieldType.getComponentType();
                        // Any value other than a JSON array under an array-typed field raises a
                        // JSONException, which leaves this method through the rethrow below.
                        Object jsonValue = jsonObj.get(key);
                        if (jsonValue instanceof JSONArray) {
                            jsonField.set(obj, toArray((JSONArray) jsonValue, componentType));
                        } else {
                            throw new JSONException(resourceManager.getMessage("JsonConverter.commonObjectDecoder.field.notArray", key));
                        }
                    } else if (List.class.isAssignableFrom(fieldType)) {
                        // Generic element types are erased at runtime, so List and Set fields need
                        // element types registered through addTypeRestrict for this exact class
                        // and key; without them the key is skipped and the field keeps the value
                        // it had after construction.
                        FieldInfo info = getFieldInfo(targetClass, key);
                        if (info == null) {
                            // 未约束集合类泛型的情况
                            logger.debug(resourceManager.getMessage("JsonConverter.commonObjectDecoder.decodeList.unsupported", targetClass.getClass().toString()));
                            continue;
                        }
                        // The raw JSON text of the value is passed to toList, so a value that is
                        // not a JSON array makes toList throw JSONException.
                        jsonField.set(obj, toList(jsonObj.get(key).toString(), info.elementTypes[0]));
                    } else if (Set.class.isAssignableFrom(fieldType)) {
                        FieldInfo info = getFieldInfo(targetClass, key);
                        if (info == null) {
                            // 未约束集合类泛型的情况
                            logger.info(resourceManager.getMessage("JsonConverter.commonObjectDecoder.decodeSet.unsupported", targetClass.getClass().toString()));
                            continue;
                        }
                        jsonField.set(obj, toSet(jsonObj.get(key).toString(), info.elementTypes[0]));
                    } else if (Map.class.isAssignableFrom(fieldType)) {
                        FieldInfo info = getFieldInfo(targetClass, key);// 获取利用约束获取泛型
                        // Map fields need two element types, key first and value second; with
                        // fewer, the field is left untouched and the key is only logged.
                        if (info == null || info.elementTypes.length < 2) {
                            // 未约束集合类泛型的情况
                            logger.info(resourceManager.getMessage("JsonConverter.commonObjectDecoder.decodeMap.unsupported", targetClass.getClass().toString()));
                        } else {
                            Object value2Decode = jsonObj.get(key);
                            Class keyType = info.elementTypes[0];
                            Class valueType = info.elementTypes[1];
                            // decodeMap returns null for an empty JSON object, so {} under a Map
                            // field sets the field to null rather than to an empty map.
                            jsonField.set(obj, decodeMap(value2Decode.toString(), keyType, valueType));
                        }
                    } else {     // 其他自定义的 Json 类型
                        Object fieldJson = jsonObj.get(key);
                        //如果存在引用对象，以字段原有的值作为引用对象，解码时直接在该对象上进行更新
                        DecoderSetting setting = null;
                        // objReference is non-null only when decoderSetting is, so
                        // decoderSetting.fieldSettingMap below can be read without a null check.
                        if (objReference != null) {
                            // Only a non-null current value is passed on as the reference; a null
                            // field is decoded without one, as a new object.
                            Object fieldValue = jsonField.getValue();
                            if (fieldValue != null) {
                                setting = new DecoderSetting();
                                setting.reference = fieldValue;
                                setting.elementRemain = isElementRemain(targetClass, key, decoderSetting.fieldSettingMap);//设置 remain
                            }
                        }
                        jsonField.set(obj, toObject(fieldJson.toString(), fieldType, setting));
                    }
                }
            } catch (JSONException e) {
                // A JSONException goes to the caller; reflection failures are only logged, so the
                // method may return a partly filled object or null.
                throw e;
            } catch (IllegalAccessException e) {
                logger.warn(e.getMessage(), e.getCause());
            } catch (InstantiationException e) {
                logger.warn(resourceManager.getMessage("JsonConverter.commonObjectDecoder.InstantiationException", targetClass.getName()), e.getCause());
            } catch (InvocationTargetException e) {
                logger.warn(resourceManager.getMessage("JsonConverter.commonObjectDecoder.InvocationTargetException", e.getMessage()), e.getCause());
            }
        }
        return obj;
    }

    /**
     * 获取 targetClass class 的 field 属性域是否需要进行 remain 保存的设置
     *
     * @param targetClass
     * @param fieldName
     * @param fieldSettingMap
     * @return
     */
    private boolean isElementRemain(Class targetClass, String fieldName, Map<Class, List<CollectionFieldDecoderSetting>> fieldSettingMap) {
        // The first setting for this class whose fieldName matches decides; a missing map, class
        // entry or match gives false, and the class lookup is by exact class.
        if (fieldSettingMap == null) {
            return false;
        }
        List<CollectionFieldDecoderSetting> settingList = fieldSettingMap.get(targetClass);
        if (settingList == null) {
            return false;
        }
        for (CollectionFieldDecoderSetting setting : settingList) {
            if (setting != null && fieldName.equals(setting.fieldName)) {
                return setting.elementRemain;
            }
        }
        return false;
    }

    /**
     * Looks up a writable bean property named fieldName and wraps its setter. Read-only
     * properties, the class property and an introspection failure all yield null, which makes
     * commonObjectDecoder skip the key.
     */
    private JsonField findJsonField(Class<?> targetClass, String fieldName, Object obj) {
        JsonField result = null;
        BeanInfo beanInfo = null;
        try {
            beanInfo = Introspector.getBeanInfo(targetClass);
        } catch (IntrospectionException e) {
            logger.warn(e.getMessage(), e.getCause());
        }
        if (beanInfo != null) {
            PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
            for (int i = 0; i < descriptors.length; i++) {
                String propertyName = "";
                Method writeMethod = null;
                PropertyDescriptor descriptor = descriptors[i];
                propertyName = descriptor.getName();
                writeMethod = descriptor.getWriteMethod();
                if (propertyName == null || propertyName.equals("") || "class".equals(propertyName) || writeMethod == null) {
                    continue;
                }
                if (propertyName.equals(fieldName)) {
                    return new JsonField(writeMethod, obj);
                }
            }
        }
        return result;
    }

    /**
     * 查找匹配的编码器，只会用到 resolver 的 canEncoder() 方法。
     *
     * @param object
     * @return
     */
    private JsonEncoderResolver findEncoderResolver(Object object) {
        // Only the object's runtime class is tested, and a resolver whose canEncoder throws is
        // passed over as if it had answered false.
        JsonEncoderResolver resolver = null;
        Class queryClass = object.getClass();
        for (JsonEncoderResolver encoderResolver : encoderResolvers) {
            try {
                if (encoderResolver.canEncoder(queryClass)) {
                    resolver = encoderResolver;
                    break;
                }
            } catch (Exception e) {
                // 判断时出现异常的编码器直接跳过，继续查找
                continue;
            }
        }
        return resolver;
    }

    /**
     * 查找匹配的解码器，只会用到 resolver 的 canDecoder() 方法
     *
     * @param queryClass
     * @return
     */
    private JsonDecoderResolver findDecoderResolver(Class queryClass) {
        // Null entries and resolvers whose canDecoder throws are passed over; the first remaining
        // one that accepts queryClass is returned.
        JsonDecoderResolver resolver = null;
        if (decoderResolvers == null || decoderResolvers.size() == 0) {
            return resolver;
        }
        for (JsonDecoderResolver decoderResolver : decoderResolvers) {
            try {
                if (decoderResolver != null && decoderResolver.canDecoder(queryClass)) {
                    resolver = decoderResolver;
                    break;
                }
            } catch (Exception e) {
                continue;
            }
        }
        return resolver;
    }

    /**
     * 添加类型约束 对某个 Class 类中的某个字段设置约束类型 <br>
     * 对于集合类型变量，在 json 转对象过程中，会发生泛型擦拭现象，我们可以利用该方法
     * 对变量的类型进行约束,然后在解码过程中，查找该约束类型来实现集合类变量的解析。
     * <p> 例如 Class Parent{ public List<Child> list;} ,<br>list 变量会以 List而出现，
     * 所以对其进行必要的约束。<br>调用 addTypeRestrict(Parent.class, "list", new
     * FieldInfo(){elementTypes={Child.class}});</p>
     *
     * @param parentType      ：javabean 类型
     * @param fieldName       ：约束的字段名称
     * @param collectionRules :字段约束类型。 如果是自定义 Resolver 的 json 类型，可只设置 type 属性值；
     *                        如果字段类型的对象的数据仍是集合类型或Map类型，则需要依次设置集合类或Map。
     *                        注意，针对 Map类，其赋值时，是依先设置 key，再设置 value。
     */
    public void addTypeRestrict(Class parentType, String fieldName, FieldInfo collectionRules) {
        if (parentType == null) {
            throw new IllegalArgumentException(ResourceManager.getCommontypesResource().getMessage(NULL_ARG_MESSAGE_KEY, "type"));
        }
        if (fieldName == null) {
            throw new IllegalArgumentException(ResourceManager.getCommontypesResource().getMessage(NULL_ARG_MESSAGE_KEY, "fieldName"));
        }
        if (collectionRules == null) {
            throw new IllegalArgumentException(ResourceManager.getCommontypesResource().getMessage(NULL_ARG_MESSAGE_KEY, "restrict"));
        }
        // A second call for the same class and field replaces the earlier FieldInfo; other fields
        // of that class keep theirs.
        Map<String, FieldInfo> fieldMap = null;
        if (this.typeRestricts.containsKey(parentType)) {
            fieldMap = this.typeRestricts.get(parentType);
        } else {
            fieldMap = new ConcurrentHashMap<String, FieldInfo>();
            this.typeRestricts.put(parentType, fieldMap);
        }
        fieldMap.put(fieldName, collectionRules);
    }

    /**
     * commonObjectDecoder reads elementTypes[0] for List and Set fields and needs at least two
     * entries for Map fields.
     */
    public static class FieldInfo {
        public Class type;
        public Class[] elementTypes;
    }

    /**
     * Null when either the class or the field has no registration.
     */
    private FieldInfo getFieldInfo(Class<?> parentType, String fieldname) {
        if (!this.typeRestricts.containsKey(parentType)) {
            return null;
        }
        Map<String, FieldInfo> fieldMap = typeRestricts.get(parentType);
        return fieldMap.get(fieldname);
    }

    /**
     * 将string转换成对应的java基本类型或java对象,如果是数组对象，则按 json 数组逐项进行解析。
     *
     * @param jsonStr:json类型的string字符串
     * @param targetClass:需要
     *                      转换成的目标类型
     * @return 转换后的对象
     * @throws JSONException
     */
    public Object toObject(String jsonStr, Class targetClass, DecoderSetting decoderSetting) throws JSONException {
        // Checks run in this order: null text, simple types through getEncapsulation, the text
        // null, elementRemain without a reference, decoder resolvers, then arrays, enums, String
        // and the unsupported collection types, and finally commonObjectDecoder. Because simple
        // types come first, a decoder resolver registered for Integer or String is never consulted
        // by this method.
        Object obj = null;
        if (jsonStr == null) {
            return null;
        } else if (targetClass == null) {
            throw new IllegalArgumentException(ResourceManager.getCommontypesResource().getMessage(NULL_ARG_MESSAGE_KEY, "targetClass"));
        }
        // Entity and URL escapes are undone before any decoding, simple types included, so a
        // String target receives text in which &lt; has already become <.
        String json = specialCharConverter(jsonStr);
        // 判断是否为普通的基本数据类型
        if (isEncapsulation(targetClass) == true) {
            return getEncapsulation(json, targetClass);
        } else if (jsonStr.equals("null")) { // 特殊情况，以 ‘null’ 字符串赋值给其他类型，采用空指针赋值
            // The comparison uses the untrimmed original text, so " null" with a leading space is
            // not treated as null here.
            return null;
        }
        String jsonStrNoSpaceString = json.trim();
        // elementRemain requires a reference object; without one, an IllegalArgumentException with
        // no message is thrown.
        if (decoderSetting != null && decoderSetting.elementRemain && decoderSetting.reference == null) {
            throw new IllegalArgumentException();
        }
        //对象是否存在引用
        boolean isReference = (decoderSetting == null ? null : decoderSetting.reference) != null;
        // resolver 解码是优先的
        JsonDecoderResolver resolver = findDecoderResolver(targetClass);
        // With a reference, the setting is passed on to the resolver; otherwise the two-argument
        // form is called and any decoderSetting is dropped.
        if (resolver != null) {
            if (isReference) {
                return resolver.toObject(jsonStrNoSpaceString, targetClass, decoderSetting);
            } else {
                return resolver.toObject(jsonStrNoSpaceString, targetClass);
            }
        }
        // 集合类型在json化过程中，直接输出未以名称/值形式需要对象内部解析时，按对应的 List类型进行解析
        // 例如，Geometry 中的 part,按 List<XXX></XXX> 模式进行解析
        if (targetClass.isArray()) {
            // Arrays must arrive as JSON array text, because the JSONArray constructor throws
            // JSONException on anything else.
            Class componentType = targetClass.getComponentType();
            //对数组类型的数据进行解析
            obj = toArray(new JSONArray(jsonStrNoSpaceString), componentType);
        } else if (Enum.class.isAssignableFrom(targetClass)) {
            //对枚举类型的数据进行解析
            obj = Enum.valueOf(targetClass, jsonStrNoSpaceString);
        } else if (targetClass.equals(String.class)) {
            //对String类型的数据进行解析
            obj = jsonStrNoSpaceString;
        } else if (List.class.isAssignableFrom(targetClass)) {
            //目前不支持自定义解码List类型的数据
            String msg = resourceManager.getMessage("JsonConverter.commonObjectDecoder.decodeList.unsupported", targetClass.getClass().toString());
            // Top-level List, Set and Map targets are rejected because no element types are
            // available here; they are decoded only through toList, toSet and toMap, or as bean
            // fields with a type restriction.
            throw new JSONException(msg);
        } else if (Set.class.isAssignableFrom(targetClass)) {
            //目前不支持自定义解码Set类型的数据
            String msg = resourceManager.getMessage("JsonConverter.commonObjectDecoder.decodeSet.unsupported", targetClass.getClass().toString());
            throw new JSONException(msg);
        } else if (Map.class.isAssignableFrom(targetClass)) {
            // 目前不支持自定义解码 Map 类型的数据
            String msg = resourceManager.getMessage("JsonConverter.commonObjectDecoder.decodeMap.unsupported", targetClass.getClass().toString());
            throw new JSONException(msg);
        } else { //其他Java对象类型
            // 找寻其他通用解码器
            obj = decodeByResolver(jsonStrNoSpaceString, targetClass);
            // A null result sends the text to commonObjectDecoder together with decoderSetting, so
            // any reference reaches the bean builder.
            if (obj == null) { // 没有找到 resolver 直接对其进行默认的转换.
                obj = commonObjectDecoder(jsonStrNoSpaceString, targetClass, decoderSetting);
            }
        }
        return obj;
    }

    /**
     * 处理字符串中的各种转义字符，转义后再返回，目前支持尖括号、百分号
     *
     * @param json 含转义字符的字符串
     * @return 处理转义字符后的字符串
     */
    protected String specialCharConverter(String json) {
        // 还原 URL 编码及 HTML 实体形式的尖括号和百分号
        json = json.replace("%26gt;", ">").replace("%26lt;", "<").replace("%25", "%").replace("&gt;", ">").replace("&lt;", "<");
        // Each escape is undone only once and in this order, so "%2526gt;" is not touched by the
        // first pass, then its %25 becomes %, and the result is "%26gt;" rather than ">".
        return json;
    }

    /**
     * Returns the first JSONObject element whose name property equals the given name. Other
     * elements are skipped, a null name never matches, and a JSONException while reading ends the
     * search with null.
     */
    public static JSONObject getJsonObjectByName(String name, JSONArray jsonArray) {
        try {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                Object obj = jsonArray.get(i);
                if (obj instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) obj;
                    if (jsonObject.has(elementSignFieldName)) {
                        String resultName = jsonObject.getString(elementSignFieldName);
                        if (resultName != null && resultName.equals(name)) {
                            return jsonObject;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // 处理不是以名称-值对形式的json时，出现异常，捕捉后返回null
        }
        return null;
    }

    /**
     * 解码 json 字符串成一个映射。注意： json 数据需是一个键名 StringValue对象方式，而不支持对象类型的键
     *
     * @param jsonString
     * @param keyType
     * @param valueType
     * @return
     * @throws JSONException
     */
    private Map decodeMap(String jsonString, Class keyType, Class valueType) throws JSONException {
        // Returns null rather than an empty map for null, for the text null and for {}; otherwise
        // it returns a HashMap, so the JSON key order is not kept.
        Map resultMap = null;
        if (jsonString == null || jsonString.equals(NULL_STRING)) {
            return resultMap;
        }
        JSONObject jsonObj = new JSONObject(jsonString);
        if (jsonObj == null || jsonObj.length() <= 0) {
            return resultMap;
        }
        resultMap = new HashMap();
        Iterator itr = jsonObj.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            // Taken by its string form, as toList does, because getString refuses object and number
            // values.
            String value = jsonObj.get(key).toString();
            Object keyObj = null;
            Object valueObj = null;
            if (keyType.equals(String.class)) {
                keyObj = key;
            } else {
                // Non-String keys are decoded from the key text, so the key "7" with Integer.class
                // becomes 7.
                keyObj = toObject(key, keyType);
            }
            if (valueType.equals(String.class)) {
                valueObj = value;
            } else {
                // The value's text goes through toObject, so "[1,2]" with an int array class
                // decodes through toArray, and a JSON null arrives as the text null, which
                // toObject turns into null.
                valueObj = toObject(value, valueType);
            }
            resultMap.put(keyObj, valueObj);
        }
        return resultMap;
    }

    /**
     * 根据 resolver 集合返回 Json 字符串
     */
    public static String toJson(Object object) {
        // Uses the static instance, so only the shared resolver lists matter. Unless an encoder
        // resolver accepts the class, a String comes back unchanged without quotes, and null comes
        // back as the text null.
        return instance.toFormatedObject(object).toString();
    }
}
